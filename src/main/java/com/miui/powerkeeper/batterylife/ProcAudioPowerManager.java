/*
 * Measures, per uid, how long audio plays through the phone's own output route while the device is
 * on battery, split into buckets by music volume divided by 10. noteStartAudioInNeed and
 * noteStopAudioInNeed keep a per-uid count of active sessions in mUidState. When the count rises
 * from 0, a start time is stored in mUidStartTime at the current volume bucket. When it falls back
 * to 0, stopTheTimer adds the elapsed time to that uid's bucket in mUidTimer. onAudioChanged moves
 * open intervals on volume changes, and closes or reopens them on wired headset and Bluetooth A2DP
 * events. onBatteryChanged closes intervals and drops the receiver while charging.
 */
package com.miui.powerkeeper.batterylife;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.miui.powerkeeper.batterylife.data.AppAudioData;
import com.miui.powerkeeper.batterylife.observer.AudioChangeObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProcAudioPowerManager implements AudioChangeObserver.AudioChangeListener {

    public static final String TAG = "ProcAudioPowerManager";
    public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

    private static final int VOLUME_UNKNOWN = -1;

    private Context mContext;
    /**
     * uid to long[] of accumulated milliseconds, indexed by volume bucket.
     */
    private SparseArray mUidTimer;
    /**
     * uid to an Integer count of started but not yet stopped sessions. It is never decremented
     * below 0.
     */
    private SparseArray mUidState;
    /**
     * Music stream max volume divided by 10, so every bucket array has mMaxVolume + 1 slots. For
     * example, a max of 150 gives 15, which gives 16 slots indexed 0 to 15.
     */
    private int mMaxVolume;
    // uid -> long array to save start time at every volume
    private SparseArray mUidStartTime;
    /**
     * The bucket used by the latest start. It is shared by all uids, and stopTheTimer closes
     * whatever interval sits at this index.
     */
    private int mLastVolume = -1;
    private AudioChangeObserver mAudioChangeObserver;
    /**
     * Mirrors whether AudioChangeObserver's receiver is registered, so destroy and
     * onBatteryChanged know whether to unregister it.
     */
    private boolean mOnBattery;
    private AudioManager mAudioManager;

    public ProcAudioPowerManager(Context context) {
        mUidState = new SparseArray();
        mUidStartTime = new SparseArray();
        mUidTimer = new SparseArray();
        mContext = context;
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        // Without an AudioManager the fallback 150 gives 15 buckets plus slot 0.
        mMaxVolume = (mAudioManager != null ? mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 150) / 10;
        mAudioChangeObserver = new AudioChangeObserver(context);
        mAudioChangeObserver.setAudioChangeListener(this);
        // With a null receiver, registerReceiver returns the last sticky battery intent. Any
        // status other than charging or full is treated as on battery.
        Intent batteryStatus = context.registerReceiver(
                null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        mOnBattery = status != BatteryManager.BATTERY_STATUS_CHARGING &&
                status != BatteryManager.BATTERY_STATUS_FULL;
        if (mOnBattery) {
            mAudioChangeObserver.registerReceiver();
        }
    }

    /**
     * Logs every route, then returns the name of the selected live-audio route. Callers treat
     * either "Phone" or "手机" as the built-in output.
     */
    public static String getCurrAudioMode(Context context) {
        MediaRouter mediaRouter =
                (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        int routeCount = mediaRouter.getRouteCount();
        for (int i = 0; i < routeCount; i++) {
            MediaRouter.RouteInfo route = mediaRouter.getRouteAt(i);
            Log.e("RouteInfo", route.toString());
        }
        MediaRouter.RouteInfo selectedRoute = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        CharSequence name = selectedRoute.getName();
        return name.toString();//手机//蓝牙
    }


    /**
     * Reopens intervals for every uid that still has active sessions. It does so only while music
     * is active and the route is the phone. It is used after headset unplug, A2DP disconnect and
     * return to battery.
     */
    private void startTheTimer() {
        if (mAudioManager.isMusicActive()) {
            for (int index = 0; index < mUidState.size(); index++) {
                int uid = mUidState.keyAt(index);
                if ((int) mUidState.get(uid) > 0) {
                    String ret = getCurrAudioMode(mContext);
                    if (ret.equals("手机") || ret.equals("Phone")) {
                        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / 10;
                        mLastVolume = volume;
                        long startTime = SystemClock.elapsedRealtime();
                        long[] eachVolumeTime =
                                mUidStartTime.contains(uid) ?
                                        (long[]) mUidStartTime.get(uid) : new long[mMaxVolume + 1];
                        // Clearing the array leaves only one nonzero slot. stopTheTimer depends on
                        // this, because it reads the start time at mLastVolume alone.
                        Arrays.fill(eachVolumeTime, 0L);
                        eachVolumeTime[volume] = startTime;
                        mUidStartTime.put(uid, eachVolumeTime);
                        Log.i(TAG, "uid is" + uid
                                + ", startTime is " + Arrays.toString(eachVolumeTime));
                    }
                }
            }
        }
    }

    /**
     * Closes one uid's open interval at bucket mLastVolume. For example, a start of 10000 and a
     * stop of 25000 at bucket 8 add 15000 ms to mUidTimer bucket 8. If that slot is 0 there is no
     * open interval, so it only logs.
     */
    private void stopTheTimer(int uid) {
        long startTime;
        long[] eachVolumeTime;
        long stopTime = SystemClock.elapsedRealtime();
        if (!mUidStartTime.contains(uid)) {
            Log.i(TAG, "时长计算数据不匹配");
            return;
        }
        long[] volumeStartTime = (long[]) mUidStartTime.get(uid);
        if ((startTime = volumeStartTime[mLastVolume]) == 0L) {
            Log.i(TAG, "时长计算数据不匹配");
        } else {
            eachVolumeTime = mUidTimer.contains(uid) ? (long[]) mUidTimer.get(uid) : new long[mMaxVolume + 1];
            eachVolumeTime[mLastVolume] += stopTime - startTime;
            mUidTimer.put(uid, eachVolumeTime);
            Log.i(TAG, "mUidTimer is " + Arrays.toString(eachVolumeTime));
            // Zeroing the start slot means a second stop without a new start is reported as a
            // mismatch instead of counting the same time twice.
            volumeStartTime[mLastVolume] = 0L;
            mUidStartTime.put(uid, volumeStartTime);
            return;
        }
    }

    public void destroy() {
        // Unregisters only when the constructor or onBatteryChanged registered the receiver.
        if (mOnBattery) {
            mAudioChangeObserver.unregisterReceiver();
        }
        if (mUidTimer != null) {
            mUidTimer.clear();
            mUidTimer = null;
        }
        if (mUidStartTime != null) {
            mUidStartTime.clear();
            mUidStartTime = null;
        }
        if (mUidState != null) {
            mUidState.clear();
            mUidState = null;
        }
    }

    /**
     * Builds one AppAudioData per uid that has accumulated time. It resolves the package name at
     * call time and passes the array held in mUidTimer.
     */
    public List<AppAudioData> doUploadAppAudioData() {
        List<AppAudioData> pkgTimeDataList = new ArrayList<>();
        for (int i = 0; i < mUidTimer.size(); i++) {
            int uid = mUidTimer.keyAt(i);
            long[] times = (long[]) mUidTimer.get(uid);
            String packageName = BLUtils.getPackageForUid(mContext, uid);
            pkgTimeDataList.add(new AppAudioData(packageName, times));
        }
        return pkgTimeDataList;
    }

    public String dump() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mUidTimer.size(); i++) {
            int uid = mUidTimer.keyAt(i);
            long[] times = (long[]) mUidTimer.get(uid);
            builder.append(BLUtils.getPackageForUid(mContext, uid) + ", ");
            builder.append(Arrays.toString(times));
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * The session count always rises. Timing starts only on the first session (count 0 to 1), and
     * only while music is active, on battery and on the phone route. A second concurrent session
     * just raises the count to 2.
     */
    public void noteStartAudioInNeed(int uid, int pid, int sessionId, int clientIndex, int port) {
        int state;
        Log.i(TAG, "noteStartAudioInNeed uid is " + uid
                + ", pid is " + pid + ", sessionid is " + sessionId
                + ", port is " + clientIndex + ", type is " + port);
        String ret = getCurrAudioMode(mContext);//手机//蓝牙
        if (mUidState.contains(uid)) {
            state = (int) mUidState.get(uid);
        } else {
            state = 0;
        }
        // The route check is skipped for later sessions, so a uid already counted as active is
        // reopened later only through startTheTimer.
        if (state == 0 && mAudioManager.isMusicActive() && mOnBattery &&
                (ret.equals("手机") || ret.equals("Phone"))) {
            int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / 10;
            mLastVolume = volume;
            long startTime = SystemClock.elapsedRealtime();
            long[] eachVolumeTime = mUidStartTime.contains(uid) ?
                    (long[]) mUidStartTime.get(uid) : new long[mMaxVolume + 1];
            Arrays.fill(eachVolumeTime, 0L);
            eachVolumeTime[volume] = startTime;
            mUidStartTime.put(uid, eachVolumeTime);
            Log.i(TAG, "volume is " + volume + ", startTime is " + Arrays.toString(eachVolumeTime));
        }
        int count = state + 1;
        mUidState.put(uid, count);
    }

    /**
     * Stopping a uid with no recorded sessions stores 0 rather than going negative. The interval
     * closes only when the last session ends, while on the phone route and on battery.
     */
    public void noteStopAudioInNeed(int uid, int pid, int sessionId, int clientIndex, int port) {
        int state;
        Log.i(TAG, "noteStopAudioInNeed uid is " + uid
                + ", pid is " + pid + ", sessionid is " + sessionId + ", port is " + clientIndex +
                ", type is " + port);
        String ret = getCurrAudioMode(mContext);//手机//蓝牙
        if (mUidState.contains(uid)) {
            state = (int) mUidState.get(uid);
        } else {
            state = 0;
        }
        if (state > 0) {
            --state;
            if (state == 0 &&
                    (ret.equals("手机") || ret.equals("Phone")) && mOnBattery) {
                stopTheTimer(uid);
            }
        }
        mUidState.put(uid, state);
    }

    @Override
    public void onAudioChanged(Intent intent) {
        int audioMode, i;
        String action = intent.getAction();
        Log.d(TAG, "action is " + action);
        int case_value = -1;
        // Maps each action to a case: 0 for volume change, 1 for wired headset plug, 2 for A2DP
        // connection state. Any other action returns without effect.
        if (VOLUME_CHANGED_ACTION.equals(action)) {
            case_value = 0;
        } else if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
            case_value = 2;
        } else if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
            case_value = 1;
        }
        switch (case_value) {
            case 0:
                audioMode = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1);
                if (audioMode == AudioManager.STREAM_MUSIC) {
                    if (mAudioManager == null) {
                        break;
                    }
                    boolean active = mAudioManager.isMusicActive();
                    if (active) {
                        audioMode = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / 10;
                        // Only a change of bucket matters. For example, volume 84 to 87 stays in
                        // bucket 8 and is ignored, while 84 to 91 moves active uids from bucket 8
                        // to 9.
                        if (audioMode < 0 || mLastVolume == audioMode) {
                            Log.i(TAG, "volume don't changed");
                            break;
                        }
                        String audioRoute = getCurrAudioMode(mContext);//手机/蓝牙
                        if (audioRoute.equals("Phone") || audioRoute.equals("手机")) {
                            for (i = 0; i < mUidState.size(); i++) {
                                int uid = mUidState.keyAt(i);
                                if ((int) mUidState.get(uid) > 0) {
                                    // Closing before mLastVolume is updated makes the elapsed time
                                    // land in the old bucket. The new interval then opens at the
                                    // new bucket.
                                    stopTheTimer(uid);
                                    long startTime = SystemClock.elapsedRealtime();
                                    long[] eachVolumeTime =
                                            mUidStartTime.contains(uid) ?
                                                    (long[]) mUidStartTime.get(uid) :
                                                    new long[mMaxVolume + 1];
                                    Arrays.fill(eachVolumeTime, 0L);
                                    eachVolumeTime[audioMode] = startTime;
                                    mUidStartTime.put(uid, eachVolumeTime);
                                    Log.i(TAG, "uid is" + uid + ", startTime is " + Arrays
                                            .toString(eachVolumeTime));
                                }
                            }
                            mLastVolume = audioMode;
                            break;
                        }
                    }
                }
                break;
            case 1:
                // State 0 (unplugged) sends sound back to the phone route, so intervals reopen.
                // State 1 (plugged) closes every open interval.
                audioMode = intent.getIntExtra("state", -1);
                Log.d(TAG, "state = " + audioMode);
                if (audioMode == 0) {
                    startTheTimer();
                    break;
                }
                if (audioMode == 1) {
                    for (i = 0; i < mUidState.size(); i++) {
                        audioMode = mUidState.keyAt(i);
                        if ((int) mUidState.get(audioMode) > 0) {
                            stopTheTimer(audioMode);
                        }
                    }
                    break;
                }
                break;
            case 2:
                // Connected closes the intervals and disconnected reopens them. Connecting and
                // disconnecting states fall through and change nothing.
                audioMode = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                Log.d(TAG, "stateBl = " + audioMode);
                if (audioMode == BluetoothProfile.STATE_CONNECTED) {
                    for (i = 0; i < mUidState.size(); i++) {
                        audioMode = mUidState.keyAt(i);
                        if ((int) mUidState.get(audioMode) > 0) {
                            stopTheTimer(audioMode);
                        }
                    }
                    return;
                } else if (audioMode == BluetoothProfile.STATE_DISCONNECTED) {
                    startTheTimer();
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Repeated reports of the same state are ignored. Going to charging closes every open interval
     * before the receiver is dropped. Returning to battery re-registers it and reopens intervals
     * for uids still playing.
     */
    public void onBatteryChanged(boolean onBattery) {
        Log.i(TAG, "onBatteryChanged, onBattery is " + onBattery);
        if (mOnBattery == onBattery) {
            return;
        } else {
            mOnBattery = onBattery;
        }
        if (!mOnBattery) {
            for (int index = 0; index < mUidState.size(); index++) {
                int uid = mUidState.keyAt(index);
                if ((int) mUidState.get(uid) > 0) {
                    stopTheTimer(uid);
                }
            }
            mAudioChangeObserver.unregisterReceiver();
        } else {
            mAudioChangeObserver.registerReceiver();
            startTheTimer();
        }
    }

    /**
     * Session counts are cleared along with the times. A later noteStopAudioInNeed for a uid that
     * was playing finds a count of 0 and closes nothing.
     */
    public void resetAllData() {
        mUidState.clear();
        mUidStartTime.clear();
        mUidTimer.clear();
    }
}
