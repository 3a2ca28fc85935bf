/*
 * Switches a display effect on while an app from a cloud-supplied package group is in the
 * foreground, and off otherwise. It also counts how often and for how long the effect is on. The
 * group comes in through onCloudFunctionUpdated, is stored in settings and posted to the handler.
 * Foreground and docked-stack changes from the events aggregator also arrive as messages, so all
 * state changes on this handler's looper. onForegroundChanged compares the wanted state with the
 * last one and calls DisplayFeatureManager only on a change, and it forces the effect off during
 * split screen.
 */
package com.miui.powerkeeper.statemachine;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.ArraySet;
import android.util.LocalLog;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.SimpleSettings;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import miui.hardware.display.DisplayFeatureManager;
import miui.process.ForegroundInfo;
import miui.process.ProcessManager;

import org.json.JSONObject;

public class DisplayBcbcHandler extends Handler{
    private final String TAG = "DisplayBcbcHandler";
    private final boolean DBG_DISPLAY = Log.isLoggable("power.display", Log.DEBUG);

    private Context mContext;
    private static DisplayBcbcHandler sInstance;
    private static final String CLOUD_BCBC_GROUP = "bcbc_group";

    /**
     * Screen effect id passed to setScreenEffect together with DISPALY_BCBC_ON or
     * DISPALY_BCBC_OFF.
     */
    private static final int BCBC_CUST_STATE = 18;
    private static final int DISPALY_BCBC_OFF = 0;
    private static final int DISPALY_BCBC_ON = 1;

    private static final int MSG_CLOUD_UPDATE = 1;
    private static final int MSG_SPLIT_SCREEN_CHANGED = 2;

    private ArraySet<String> mBcbcPkgSet = new ArraySet<String>(16);
    private LocalLog mLocalLog = new LocalLog(64);

    /**
     * Starts off and nothing is set at construction, so the first setScreenEffect call happens
     * when the state first changes to on.
     */
    private int mLastState = DISPALY_BCBC_OFF;
    private boolean mIsSplitScreen = false;

    /**
     * mEnableTimes counts off-to-on switches and mEnableTotalTime sums on time in whole seconds of
     * elapsedRealtime. mEnableBeginTime marks the start of the current on period.
     */
    private int mEnableTimes = 0;
    private int mEnableTotalTime = 0;
    private int mEnableBeginTime = 0;

    private DisplayBcbcHandler(Context context, Looper looper) {
        super(looper);
        mContext = context;
        // The stored group is loaded before registering, so the first foreground message already
        // sees it.
        updateBcbcGroup(SimpleSettings.Misc.getString(context, CLOUD_BCBC_GROUP, ""));
        // foreground changes arrive as -9 messages
        EventsAggregator eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        if (eventsAggregator != null) {
            eventsAggregator.registerForDockedStack(this, MSG_SPLIT_SCREEN_CHANGED);
            eventsAggregator.registerForForegroundInfo(this);
        }
    }

    /**
     * Synchronized singleton. Returns null when ro.vendor.bcbc.enable is false, and in that case
     * nothing is registered.
     */
    static synchronized DisplayBcbcHandler init(Context context, Looper looper) {
        if (!isFeatureOn()) {
            return null;
        }
        if (sInstance == null) {
            sInstance = new DisplayBcbcHandler(context, looper);
        }
        return sInstance;
    }

    private static boolean isFeatureOn() {
        boolean isFeatureOn = SystemProperties.getBoolean("ro.vendor.bcbc.enable", false);
        return isFeatureOn;
    }

    /**
     * Stores the group only when it changed, and posts it to the running instance if there is one.
     * Before init, the constructor reads the stored value instead.
     */
    public static void onCloudFunctionUpdated(Context context, JSONObject jsonObject) {
        if (!isFeatureOn()) {
            return;
        }
        String cloudMessage = jsonObject.optString(CLOUD_BCBC_GROUP, "");
        String currentData = SimpleSettings.Misc.getString(context,
                CLOUD_BCBC_GROUP, "");
        if (!cloudMessage.equals(currentData)) {
            SimpleSettings.Misc.putString(context, CLOUD_BCBC_GROUP,
                    cloudMessage);
            if (sInstance != null)
                sInstance.sendMessage(sInstance.obtainMessage(MSG_CLOUD_UPDATE, cloudMessage));
        }
    }

    /**
     * The set is cleared first, so an empty or null string turns the effect off for every app.
     * Empty entries are skipped; for example "a,,b" gives {a, b}. The current state is not
     * re-evaluated until the next foreground change.
     */
    private void updateBcbcGroup(String cloudString) {
        mBcbcPkgSet.clear();
        if (cloudString == null || cloudString.isEmpty()) {
            return;
        }
        //content format: pkg0,pkg1,pkg2 ...
        String[] pkgArray = cloudString.split(",");

        for (int i = 0; i < pkgArray.length; i++) {
            if (pkgArray[i] == null || pkgArray[i].isEmpty()) {
                continue;
            }
            mBcbcPkgSet.add(pkgArray[i]);
        }
    }

    /**
     * The totals leave out an on period that is still in progress.
     */
    void dump(FileDescriptor fd, final PrintWriter pw, String[] args) {
        mLocalLog.dump(fd, pw, args);
        StringBuilder sb = new StringBuilder();
        sb.append("mBcbcPkgSet=");
        sb.append(mBcbcPkgSet);
        pw.println(sb.toString());
        sb = new StringBuilder(64);
        sb.append(" mEnableTimes=");
        sb.append(mEnableTimes);
        sb.append(" mEnableTotalTime=");
        sb.append(mEnableTotalTime);
        pw.println(sb.toString());

    }


    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CLOUD_UPDATE:
                updateBcbcGroup((String)msg.obj);
                break;
            case -9: // foreground info changed
                onForegroundChanged((ForegroundInfo) msg.obj);
                break;
            case MSG_SPLIT_SCREEN_CHANGED:
                // The result is read as a boolean. The foreground is fetched again so that leaving
                // split screen restores the effect for the app now shown.
                AsyncResult ar = (AsyncResult) msg.obj;
                mIsSplitScreen = (boolean)ar.result;
                ForegroundInfo fgInfo = ProcessManager.getForegroundInfo();
                if (fgInfo != null) {
                    if (DBG_DISPLAY) {
                        Log.d(TAG, "MSG_SPLIT_SCREEN_CHANGED mIsSplitScreen=" + mIsSplitScreen
                                + " fgInfo=" + fgInfo);
                    }
                    onForegroundChanged(fgInfo);
                }

                break;

        }
    }

    void onForegroundChanged(ForegroundInfo appInfo) {

        // Split screen forces the effect off and adds the elapsed on time; for example, on at 100
        // s and split at 130 s adds 30.
        if (mIsSplitScreen) {
            if (DBG_DISPLAY) {
                Log.d(TAG, "onForegroundChanged for splitScreen mLastState=" + mLastState
                        + " appInfo=" + appInfo);
            }
            if (mLastState != DISPALY_BCBC_OFF) {
                mLocalLog.log("platform_set_bcbc_cust_state disable for splitScreen");
                mLastState = DISPALY_BCBC_OFF;
                mEnableTotalTime += (int)(SystemClock.elapsedRealtime() / 1000) - mEnableBeginTime;
                DisplayFeatureManager.getInstance().setScreenEffect(BCBC_CUST_STATE, mLastState);
            }
            return;
        } else if (appInfo == null || appInfo.mForegroundPackageName == null
                || appInfo.mForegroundPackageName.isEmpty()) {
            // A missing package keeps the current state instead of turning the effect off.
            if (DBG_DISPLAY) {
                Log.d(TAG, "onForegroundChanged null appInfo=" + appInfo);
            }
            return;
        }
        int currentState = mBcbcPkgSet.contains(appInfo.mForegroundPackageName)
                ? DISPALY_BCBC_ON : DISPALY_BCBC_OFF;
        // Only a change reaches DisplayFeatureManager, so repeated messages for the same app do
        // nothing.
        if (mLastState != currentState) {
            mLastState = currentState;
            String msg;
            if (currentState == DISPALY_BCBC_ON) {
                mEnableTimes += 1;
                // Second-resolution timestamp. The subtraction made when the effect turns off
                // gives the length of the period.
                mEnableBeginTime = (int)(SystemClock.elapsedRealtime() / 1000);
                msg = "platform_set_bcbc_cust_state enable";
            } else {
                mEnableTotalTime += (int)(SystemClock.elapsedRealtime() / 1000) - mEnableBeginTime;
                msg = "platform_set_bcbc_cust_state disable";
            }
            Log.d(TAG, msg);
            mLocalLog.log(msg);
            DisplayFeatureManager.getInstance().setScreenEffect(BCBC_CUST_STATE, currentState);
        }
    }
}
