/*
 * Listens for system broadcasts about music-volume changes, headset plugging and Bluetooth A2DP
 * connection changes, and hands each received Intent unchanged to one optional listener. Delivery
 * starts with registerReceiver and stops with unregisterReceiver. The listener is looked up on
 * every broadcast, so it can be set or replaced at any time. The volume getters query the music
 * stream through the AudioManager fetched in the constructor.
 */
package com.miui.powerkeeper.batterylife.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

/**
 * audio changed observer
 *
 */
public class AudioChangeObserver {

    private Context mContext;

    /**
     * Guards unregisterReceiver so the context is asked to unregister only after a registration.
     */
    private boolean mRegistered = false;

    private AudioManager mAudioManager;

    private AudioBroadcastReceiver mAudioBroadcastReceiver;

    private AudioChangeListener mAudioChangeListener;

    public AudioChangeObserver(Context context) {
        mContext = context;

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
        }
    }

    public AudioChangeListener getAudioChangeListener() {
        return mAudioChangeListener;
    }

    public int getCurrentMusicVolume() {

        if (mAudioManager != null) {
            return mAudioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        // -1 signals that no AudioManager was obtained, so callers can tell it from a real volume.
        return -1;
    }

    /**
     * 获取系统最大音量
     */
    public int getMaxMusicVolume() {

        if (mAudioManager != null) {
            return mAudioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        // Fallback maximum used when the AudioManager is unavailable.
        return 15;
    }

    public void registerReceiver() {
        mAudioBroadcastReceiver = new AudioBroadcastReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        mContext.registerReceiver(mAudioBroadcastReceiver, filter);

        mRegistered = true;
    }

    public void setAudioChangeListener(AudioChangeListener listener) {
        this.mAudioChangeListener = listener;
    }

    public void unregisterReceiver() {
        // If unregistering throws, the error is logged and the receiver and flag are kept as they
        // were.
        if (mRegistered) {
            try {
                mContext.unregisterReceiver(mAudioBroadcastReceiver);
                mAudioBroadcastReceiver = null;
                mRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static and holding only a weak reference, so a registered receiver does not keep the
     * observer from being collected.
     */
    private static class AudioBroadcastReceiver extends
            BroadcastReceiver {

        private WeakReference<AudioChangeObserver> mObserverWeakReference;

        public AudioBroadcastReceiver(
                AudioChangeObserver observer) {
            mObserverWeakReference = new WeakReference<AudioChangeObserver>(
                    observer);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioChangeObserver observer = mObserverWeakReference.get();

            // A collected observer or an unset listener makes the broadcast a silent no-op.
            if (observer != null) {
                AudioChangeListener listener = observer.getAudioChangeListener();
                if (listener != null) {
                    listener.onAudioChanged(intent);
                }
            }
        }
    }

    public interface AudioChangeListener {
        void onAudioChanged(Intent intent);
    }

}
