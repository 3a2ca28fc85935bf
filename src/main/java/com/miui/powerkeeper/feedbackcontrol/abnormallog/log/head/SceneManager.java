/*
 * Tracks which package is in the foreground, treating screen-off as its own scene, and totals how
 * long each scene lasts between startWork and stopWork. As a Handler on the given looper, it
 * receives foreground-change messages from the events aggregator and is also handed to the
 * screen-change callback; both paths lead into onForegroundChange. The duration map and
 * timestamped foreground list are created once in init and shared by reference with PublicSpace,
 * so readers see them fill in place. destroy unregisters both sources and quits the looper.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.log.head;

import android.annotation.NonNull;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.utils.LogPrinter;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.utils.PublicSpace;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import miui.process.ForegroundInfo;

public class SceneManager extends Handler {

    private final String TAG = "SceneManager";
    private final String SCREEN_OFF = "screen.off";

    /**
     * Start of the scene being timed. startWork sets it, every change while working resets it, and
     * stopWork reads it, so startWork must run first.
     */
    private Long mForegroundStartTime;
    private String mCurrentForeground;
    /**
     * While the screen is off, this holds the package to restore when the screen turns on again.
     */
    private String mLastForeground;

    private Map<String, Long> mSceneMap;
    private List<String> mForegroundList;

    private boolean mWorking = false;

    private final PublicSpace mPublicSpace;
    private final LogPrinter mLog;
    private final PowerKeeperManager mPowerKeeperManager;
    private PowerKeeperInterface.ScreenChangedCallback mScreenChangedCallback;

    public SceneManager(@NonNull Looper looper) {
        super(looper);

        mLog = LogPrinter.getLogPrinter();
        mPublicSpace = PublicSpace.getInstance();
        mPowerKeeperManager = PowerKeeperManager.getInstance();

        init();
    }

    private PowerKeeperInterface.ScreenStateListener mScreenReceiver =
            new PowerKeeperInterface.ScreenStateListener() {
        @Override
        public void onRegistered(boolean isScreenOn) {
            // Starting with the screen off makes the first scene screen.off instead of null.
            if (!isScreenOn) {
                mCurrentForeground = SCREEN_OFF;
            }
        }

        @Override
        public void onScreenChanged(boolean isScreenOn) {
            if (isScreenOn) {
                // Restores the package that was foreground before screen-off, or the newest one
                // reported while it was off.
                onForegroundChange(mLastForeground);
            } else {
                onForegroundChange(SCREEN_OFF);
            }
        }
    };

    private void init() {
        mLog.d(TAG, "init");

        mPowerKeeperManager.getEventsAggregator().registerForForegroundInfo(this);
        mScreenChangedCallback = new PowerKeeperInterface.ScreenChangedCallback(this, mScreenReceiver);
        mPowerKeeperManager.registerScreenChangedListener(mScreenChangedCallback);

        mSceneMap = new ArrayMap<>();
        mForegroundList = new ArrayList<>();

        mPublicSpace.setSceneMap(mSceneMap);
        mPublicSpace.setForegroundList(mForegroundList);
    }

    private void onForegroundChange(String foreground) {

        mLog.d(TAG, "on foreground change: " + foreground);


        mLastForeground = mCurrentForeground;
        mCurrentForeground = foreground;

        mPublicSpace.setCurrentForeground(mCurrentForeground);

        // Outside startWork and stopWork only the current scene is tracked, and no time or history
        // is recorded. Time is credited to the scene being left.
        if (mWorking) {
            Long pastTime = mSceneMap.get(mLastForeground);
            // The map holds accumulated milliseconds per scene, so adding now and subtracting the
            // start gives the old total plus the elapsed time. For example, stored 5000, start
            // 10000 and now 13000 give 8000; an unseen scene gets just the elapsed 3000.
            pastTime = pastTime == null ? System.currentTimeMillis() : pastTime + System.currentTimeMillis();

            final Long foregroundTime = pastTime - mForegroundStartTime;
            mForegroundStartTime = System.currentTimeMillis();

            mSceneMap.put(mLastForeground, foregroundTime);
            mForegroundList.add(Tools.getTimestamp() + ": " + mCurrentForeground);
        }
    }

    public void destroy() {
        mLog.d(TAG, "destroy");

        PowerKeeperManager.getInstance().getEventsAggregator().unregisterForForegroundInfo(this);
        mPowerKeeperManager.unregisterScreenChangedListener(mScreenChangedCallback);

        getLooper().quitSafely();
    }

    public String getCurrentForeground() {
        return mCurrentForeground;
    }

    public List<String> getForegroundList() {
        return mForegroundList;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        // foreground info update delivered by the events aggregator
        if (msg.what == EventsAggregator.COMMON_MSG_FOREGROUND_INFO_CHANGE) {
            ForegroundInfo info = (ForegroundInfo) msg.obj;
            // While the screen is off, a package change is only remembered, so foreground updates
            // neither split nor end the screen-off scene.
            if (SCREEN_OFF.equals(mCurrentForeground)) {
                mLastForeground = info.mForegroundPackageName;
            } else {
                onForegroundChange(info.mForegroundPackageName);
            }
        }
    }

    public void startWork() {
        mLog.d(TAG, "start");

        mWorking = true;

        mForegroundStartTime = System.currentTimeMillis();
        // Seeds the history with the scene current at start, which is null if nothing has set it
        // yet.
        mForegroundList.add(Tools.getTimestamp() + ": " + mCurrentForeground);
    }

    public void stopWork() {
        mLog.d(TAG, "stop");

        // Closes the running scene with the same accumulation as onForegroundChange, so stopping
        // without any change still credits the current scene.
        Long pastTime = mSceneMap.get(mCurrentForeground);
        pastTime = pastTime == null ? System.currentTimeMillis() : pastTime + System.currentTimeMillis();

        final Long foregroundTime = pastTime - mForegroundStartTime;

        mSceneMap.put(mCurrentForeground, foregroundTime);

        mWorking = false;
    }
}
