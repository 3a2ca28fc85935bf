/*
 * Plays a heads-up notification's sound and vibration on a QueuedWork thread, following the
 * settings of the target package's notification channel. play runs its gates on the calling
 * thread: missing input, suppressed effects, do-not-disturb mode and a missing channel. If all
 * pass, it posts one task that runs the sound player and then the vibration player. stop posts a
 * task that cancels both. The sound player keeps the last MediaPlayer and the audio manager that
 * holds focus across calls. Its own completion and error callbacks recycle through that same
 * state, so each new sound first tears down the previous one.
 */
package com.xiaomi.push.headsup;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;

import com.xiaomi.push.extension.QueuedWork;
import com.xiaomi.push.service.NotificationManagerHelper;
import com.xiaomi.push.service.NotificationUtils;

/**
 ** 用于在后台线程里播放Notification的声音和振动
 **/
@TargetApi(Build.VERSION_CODES.P)
class NotificationPlayer {

    // default vibration: off 0ms, on 250ms, off 250ms, on 250ms
    private static final long[] DEFAULT_VIBRATE_PATTERN = {0, 250, 250, 250};

    /**
     * Both players are created once and reused for every play and stop, so the sound player's
     * last-player and focus state carries over from one notification to the next.
     */
    private VibratePlayer mVibratePlayer;
    private SoundPlayer mSoundPlayer;

    NotificationPlayer() {
        mSoundPlayer = new SoundPlayer();
        mVibratePlayer = new VibratePlayer();
    }

    /**
     * Each failed gate logs and returns without posting anything. The channel is looked up once
     * here and captured by the posted task, so its settings at lookup time decide the effects.
     */
    void play(final Context context, final HeadsUpNotification n) {
        if (context == null || n == null || TextUtils.isEmpty(n.pkgName)) {
            HeadsUpLog.w("np play abandoned, because params are null");
            return;
        }

        if (n.suppressEffects) {
            HeadsUpLog.w("np play abandoned, because should suppress effects");
            return;
        }

        if (HeadsUpUtils.isDndMode(context)) {
            HeadsUpLog.w("np play abandoned, because DndMode");
            return;
        }

        // The posted task captures the application context in place of the context passed in.
        final Context appContext = context.getApplicationContext();
        final String targetPkg = n.pkgName;
        // The channel is resolved for the target package, not this app, using the channel id of
        // the wrapped notification.
        final NotificationChannel channel = NotificationManagerHelper.from(appContext, targetPkg)
                .getNotificationChannel(n.n.getChannelId());
        if (channel == null) {
            HeadsUpLog.w("np play abandoned, because no channel");
            return;
        }

        // 进行io操作和占用时间较长的任务移到QueuedWork的子线程
        QueuedWork.post(new Runnable() {
            // Sound runs before vibration in the same task. When a sound does play, playSound
            // blocks through its 500 ms focus wait before returning, so the vibration starts at
            // least that long after the sound is prepared.
            @Override
            public void run() {
                // 声音播放
                mSoundPlayer.tryPlaySound(appContext, targetPkg, channel);
                // 振动播放
                mVibratePlayer.tryPlayVibration(appContext, targetPkg, channel);
            }
        });
    }

    /**
     * The flag only labels the log line. Cancelling is posted to QueuedWork like playing, not done
     * inline.
     */
    void stop(final Context context, final String flag) {
        HeadsUpLog.d("np stop by " + flag);

        final Context appContext = context.getApplicationContext();
        // 进行io操作和占用时间较长的任务移到QueuedWork的子线程
        QueuedWork.post(new Runnable() {
            @Override
            public void run() {
                // 停止声音播放
                mSoundPlayer.cancelSound();
                // 停止振动
                mVibratePlayer.cancelVibration(appContext);
            }
        });
    }

    /**
     * Vibrate播放控制
     */
    private class VibratePlayer {

        /**
         * Any exception, including a missing vibrator service, is swallowed, so cancelling never
         * throws to its caller.
         */
        private void cancelVibration(Context context) {
            try {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.cancel();
                HeadsUpLog.d("np-vp cancel");
            } catch (Exception e) {
                // ignore
            }
        }

        /**
         * Three gates, in order: the channel has audio attributes, the channel allows vibration,
         * and the per-package vibrate setting equals exactly 1. Any other returned state blocks
         * vibration.
         */
        private boolean checkCanVibrate(Context context, String pkgName, NotificationChannel channel) {
            AudioAttributes audioAttr = channel.getAudioAttributes();
            // require a attribute to follow
            if (audioAttr == null) {
                HeadsUpLog.w("np-vp check no attr");
                return false;
            }

            // check channel setting
            if (!channel.shouldVibrate()) {
                HeadsUpLog.w("np-vp check not allow");
                return false;
            }

            int state = NotificationUtils.checkNotificationSetting(context, pkgName,
                    channel.getId(), NotificationUtils.SETTING_VIBRATE);
            if (state != 1) {
                HeadsUpLog.w("np-vp check no permission " + pkgName + " " + state);
                return false;
            }

            HeadsUpLog.d("np-vp check succ:" + channel.getId());
            return true;
        }

        /**
         * The running vibration is cancelled first so patterns never overlap. Repeat index -1
         * plays the waveform once. With the default pattern that is 0 ms off, 250 on, 250 off, 250
         * on: 750 ms in total.
         */
        private void playVibration(Context context, long []pattern,
                                   AudioAttributes audioAttr) {
            try {
                // 先停止正在进行的振动
                cancelVibration(context);

                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1), audioAttr);
                HeadsUpLog.d("np-vp play");
            } catch (Exception e) {
                // ignore
            }
        }

        /**
         * Only the audio attributes come from the channel. The waveform is always
         * DEFAULT_VIBRATE_PATTERN.
         */
        void tryPlayVibration(Context context, String pkgName, NotificationChannel channel) {
            if (checkCanVibrate(context, pkgName, channel)) {
                // 使用默认的振动([0, 250, 250, 250])
                playVibration(context, DEFAULT_VIBRATE_PATTERN, channel.getAudioAttributes());
            }
        }
    }

    /**
     * Sound播放控制
     */
    private class SoundPlayer implements MediaPlayer.OnCompletionListener,
                                         MediaPlayer.OnErrorListener {

        /**
         * This is the player currently prepared or playing, or null after recycle or a failed
         * start. cancelSound reads it, and playSound and recycle write it.
         */
        private volatile MediaPlayer mLastPlayer;
        /**
         * A non-null value means focus was requested on this manager and recycle must abandon it.
         */
        private AudioManager mLastAudioFocus;

        /**
         * Sound needs a channel sound URI and attributes, a per-package sound setting of exactly
         * 1, and a ringer in normal mode with a nonzero volume on the attributes' stream. For
         * example, normal ringer mode with that stream at volume 0 returns false. An exception
         * during the ringer and volume check is ignored and treated as a pass.
         */
        private boolean checkCanSound(Context context, String pkgName, NotificationChannel channel) {
            Uri sound = channel.getSound();
            AudioAttributes audioAttr = channel.getAudioAttributes();
            // require a uri and attribute to follow
            if (sound == null || audioAttr == null) {
                HeadsUpLog.w("np-sp check no uri");
                return false;
            }

            // check channel setting
            int state = NotificationUtils.checkNotificationSetting(context, pkgName,
                    channel.getId(), NotificationUtils.SETTING_SOUND);
            if (state != 1) {
                HeadsUpLog.w("np-sp check no permission " + pkgName + " " + state);
                return false;
            }

            // check audio and system status
            try {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
                        || audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                        || audioManager.getStreamVolume(audioAttr.getVolumeControlStream()) == 0) {
                    HeadsUpLog.w("np-sp check no volume");
                    return false;
                }
            } catch (Exception e) {
                // fall through, play
            }

            HeadsUpLog.d("np-sp check succ: " + channel.getId() + " " + channel.getSound());
            return true;
        }

        /**
         * must call in QueuedWork thread
         */
        private void playSound(Context context, Uri uri, AudioAttributes audioAttr) {
            // The flow is: recycle the previous player and focus, configure a new one-shot player,
            // prepare it synchronously, request transient focus, wait 500 ms, then start. On any
            // exception the new player is released, and mLastPlayer ends up null instead of
            // pointing at a dead player.
            MediaPlayer player = null;
            try {
                // cancel last player and audio focus first
                recycle(mLastPlayer);

                // create a new player
                player = new MediaPlayer();
                // If no attributes are passed, the player falls back to notification usage with
                // sonification content.
                if (audioAttr == null) {
                    audioAttr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                }
                player.setAudioAttributes(audioAttr);
                player.setDataSource(context, uri);
                player.setLooping(false);

                // set player listener
                player.setOnCompletionListener(this);
                // Both listeners are this SoundPlayer, so finishing or failing playback recycles
                // the player and abandons focus. The blocking prepare() that follows is part of
                // why this runs on the QueuedWork thread.
                player.setOnErrorListener(this);

                // prepare
                player.prepare();
                HeadsUpLog.d("np-sp prepare");

                // request audio focus
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Transient may-duck focus asks other audio to lower its volume rather than stop
                // while the short sound plays.
                AudioFocusRequest request = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).
                        setAudioAttributes(audioAttr).build();
                // Playback goes ahead whatever requestAudioFocus returns. The manager is stored so
                // that recycle knows focus must be abandoned.
                audioManager.requestAudioFocus(request);
                mLastAudioFocus = audioManager;

                // Interruption of the wait is ignored and playback starts at once.
                try {
                    // wait for audio focus
                    Thread.sleep(500);
                } catch (Exception e) {
                    // ignore
                }
                // start play
                player.start();
                HeadsUpLog.w("np-sp start " + player);
            } catch (Exception e) {
                // player may still be null here if the constructor itself threw. recycle accepts
                // null and still abandons any focus requested in this call.
                HeadsUpLog.w("np-sp start error " + e);
                // release current player
                recycle(player);
                // set player null, saving situation of recycle out of context
                player = null;
            }
            mLastPlayer = player;
        }

        /**
         * Any held focus is abandoned whichever player is passed. mLastPlayer is cleared only when
         * it is this same instance, and release is skipped for null.
         */
        private void recycle(MediaPlayer player) {
            if (mLastAudioFocus != null) {
                HeadsUpLog.d("np-sp abandoning focus");
                mLastAudioFocus.abandonAudioFocus(null);
                mLastAudioFocus = null;
            } else {
                HeadsUpLog.d("np-sp no need to abandon focus");
            }
            if (player == mLastPlayer) {
                mLastPlayer = null;
            }
            if (player != null) {
                player.release();
            }
            HeadsUpLog.w("np-sp recycle " + player);
        }

        void cancelSound() {
            // The volatile field is read once into a local, so a concurrent recycle that nulls it
            // cannot change which player this call stops.
            MediaPlayer player = mLastPlayer;
            HeadsUpLog.d("np-sp stop:" + player);

            if (player == null) {
                return;
            }
            // A stop failure, such as on a player in an illegal state, is only logged. The player
            // is still recycled afterwards.
            try {
                player.stop();
            } catch (Exception e) {
                HeadsUpLog.w("np-sp stop error " + e);
            }
            // release after stop
            recycle(player);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            HeadsUpLog.d("np-sp complete");
            recycle(mp);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            HeadsUpLog.d("np-sp error:" + what + " " + extra);
            recycle(mp);
            return true;
        }

        void tryPlaySound(Context context, String pkgName, NotificationChannel channel) {
            if (checkCanSound(context, pkgName, channel)) {
                playSound(context, channel.getSound(), channel.getAudioAttributes());
            }
        }
    }
}
