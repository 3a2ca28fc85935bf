/*
 * Tracks which app uid is in the foreground while a measurement window is open, and reports the
 * package that dominated that window. Foreground-change messages come in through handleMessage,
 * and screen on/off events come in through the screen listener. Both feed updateForegroundApps,
 * which keeps one AppStates entry per uid and pauses the previously timed entry before it starts
 * the next one. startWorking clears the entries and seeds them with the current uid.
 * getForegroundPkgName stops the running timer and returns the longest-timed package, but only
 * when that package clearly dominates.
 */
package com.miui.powerkeeper.logsystem.policy;

import android.annotation.NonNull;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.logsystem.utils.LSUtils;

import java.util.ArrayList;

import miui.process.ForegroundInfo;

public class ForegroundStatusManager extends Handler implements IWork {
    public static final String TAG = "LS-ForegroundStatusManager";
    private static final String SCREEN_OFF_NAME = "screen_off";
    /**
     * Pseudo-uid that is timed as its own entry, named screen_off, while the screen is off. It is
     * negative, which puts it outside the range of Android app uids.
     */
    private static final int SCREEN_OFF_UID = -10101;
    private Context mContext;

    private ArrayList<AppStates> mForegroundApps = new ArrayList<>();
    private AppStates mLastAppStates;
    private int mCurrentForegroundUid;
    /**
     * Last uid reported by foreground events. Unlike mCurrentForegroundUid, it is never set to
     * SCREEN_OFF_UID, so a screen-on event can resume the app that was in front before.
     */
    private int mLastForegroundUid;
    private PowerKeeperInterface.ScreenChangedCallback mScreenChangedCallback;

    private PowerKeeperManager mPowerKeeperManager;
    private volatile boolean mWorking;

    ForegroundStatusManager(Context ctx) {
        mContext = ctx;

        mPowerKeeperManager = PowerKeeperManager.getInstance();
        init();
    }

    private String getPkgNameByUid(int uid) {
        String[] packages = mContext.getPackageManager().getPackagesForUid(uid);
        // A shared uid can map to several packages, and only the first is used. The method returns
        // null when the uid has none.
        return (packages != null && packages.length > 0) ? packages[0] : null;
    }

    private void init() {
        PowerKeeperManager.getInstance().getEventsAggregator().registerForForegroundInfo(this);

        mScreenChangedCallback = new PowerKeeperInterface
                .ScreenChangedCallback(null, mScreenReceiver);
        mPowerKeeperManager.registerScreenChangedListener(mScreenChangedCallback);
    }

    private boolean isValidScene() {
        long total = 0, max = 0;
        for (AppStates cur : mForegroundApps) {
            long time = cur.timer.totleTime;
            total += time;

            if (time > max) {
                max = time;
            }
        }
        Log.d(TAG, "isValidScene totalTime = " + total + ", maxTime = " + max);

        // True only when the longest-timed entry holds more than 95% of all recorded time. With
        // 100 ms in total, a max of 96 gives 100 > 80 (valid), while a max of 90 gives 100 > 200
        // (not valid). An empty list gives 0 > 0, which is false.
        return total > (total - max) * 20;
    }

    private void onForegroundChanged(int uid) {
        mCurrentForegroundUid = uid;
        mLastForegroundUid = uid;
        if (mWorking) {
            updateForegroundApps(uid);
        }
    }

    private void resetData() {
        mForegroundApps.clear();
        mLastAppStates = null;
        mWorking = false;
    }

    private void stopCurrentAppTimer() {
        for (AppStates cur : mForegroundApps) {
            if (cur.uid == mCurrentForegroundUid) {
                cur.timer.stopRunning();
                break;
            }
        }
    }

    private void updateForegroundApps(int uid) {
        // This is set before the mWorking check, so the field stays current even while no window
        // is open and startWorking can seed from it.
        mCurrentForegroundUid = uid;

        if (!mWorking) {
            return;
        }

        // Pause the entry timed until now. If the same uid arrives again, startRunning resumes it,
        // or does nothing if it is already running.
        if (mLastAppStates != null) {
            if (mLastAppStates.uid == uid) {
                mLastAppStates.timer.startRunning();
                return;
            } else {
                mLastAppStates.timer.stopRunning();
            }
        }

        for (AppStates cur : mForegroundApps) {
            if (cur.uid == uid) {
                cur.timer.startRunning();
                mLastAppStates = cur;
                return;
            }
        }

        AppStates newItem = new AppStates();
        newItem.uid = uid;

        if (uid == SCREEN_OFF_UID) {
            newItem.pkgName = SCREEN_OFF_NAME;
        } else {
            newItem.pkgName = getPkgNameByUid(uid);

            // A uid with no package gets no entry. The previous timer stays stopped, and
            // mLastAppStates still refers to it.
            if (LSUtils.isEmptyString(newItem.pkgName)) {
                return;
            }
        }

        newItem.timer = new WatchTimer();
        newItem.timer.startRunning();
        mForegroundApps.add(newItem);
        mLastAppStates = newItem;
    }

    @Override
    public void destroy() {
        PowerKeeperManager.getInstance().getEventsAggregator().unregisterForForegroundInfo(this);
        mPowerKeeperManager.unregisterScreenChangedListener(mScreenChangedCallback);
        mScreenChangedCallback.clearStatus();
        mScreenChangedCallback = null;
    }

    String getForegroundPkgName() {
        if (!mWorking) {
            return null;
        }

        // Adds the running interval into totleTime, so the comparison covers time up to now.
        stopCurrentAppTimer();
        long max = 0;
        String pkg = null;

        if (!isValidScene()) {
            return pkg;
        }

        for (AppStates cur : mForegroundApps) {
            Log.d(TAG, "getForegroundPkgName mForegroundApps = " + cur.pkgName + ", timer = " + cur.timer);
            // The comparison is strictly greater, so on equal times the earlier entry wins.
            if (cur.timer.totleTime > max) {
                max = cur.timer.totleTime;
                pkg = cur.pkgName;
            }
        }
        Log.d(TAG, "getForegroundPkgName pkg = " + pkg);

        return pkg;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        // foreground info update
        if (msg.what == EventsAggregator.COMMON_MSG_FOREGROUND_INFO_CHANGE) {
            int uid = ((ForegroundInfo) msg.obj).mForegroundUid;

            // Repeated reports of the current uid are ignored. After screen-off,
            // mCurrentForegroundUid is SCREEN_OFF_UID, so the same app reported again is still
            // processed.
            if (uid != mCurrentForegroundUid) {
                onForegroundChanged(uid);
            }
        }
    }

    @Override
    public void startWorking() {
        resetData();

        // This must come after resetData, which clears mWorking. It must also come before
        // updateForegroundApps, which returns early without it.
        mWorking = true;

        // use current uid to init status
        updateForegroundApps(mCurrentForegroundUid);
    }

    @Override
    public void stopWorking() {
        mWorking = false;
    }

    /**
     * Adds up wall-clock running time across start/stop pairs. nest only ever moves between 0 and
     * 1, so a second start and an unmatched stop are both ignored.
     */
    class WatchTimer {
        int nest = 0;
        long totleTime;
        long startTime;

        void startRunning() {
            if (nest > 0) {
                return;
            }

            startTime = System.currentTimeMillis();
            nest++;
        }

        void stopRunning() {
            if (nest <= 0) {
                return;
            }

            totleTime += (System.currentTimeMillis() - startTime);

            startTime = 0;

            nest--;
        }
    }

    class AppStates {
        int uid;
        String pkgName;
        WatchTimer timer;
    }

    private PowerKeeperInterface.ScreenStateListener mScreenReceiver = new PowerKeeperInterface.ScreenStateListener() {
        @Override
        public void onScreenChanged(boolean on) {
            if (!on) {
                // screen off, use one special id to apply log policy
                updateForegroundApps(SCREEN_OFF_UID);
            } else {
                // No foreground uid has been seen yet, so the window is dropped: resetData clears
                // the entries and sets mWorking to false.
                if (mLastForegroundUid == 0) {
                    resetData();
                } else {
                    updateForegroundApps(mLastForegroundUid);
                }
            }
        }

        @Override
        public void onRegistered(boolean on) {

        }
    };
}
