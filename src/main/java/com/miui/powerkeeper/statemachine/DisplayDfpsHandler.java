/*
 * Turns dynamic frame rate on while a listed package is in the foreground and off otherwise. It
 * sends screen effect 21 through DisplayFeatureManager only when that state flips. The package
 * list is a comma-separated cloud string, stored in SimpleSettings and reloaded on this handler's
 * looper through a message, and foreground events arrive on the same handler. Enable counts and
 * total enabled seconds are kept for dump.
 */
package com.miui.powerkeeper.statemachine;

import android.content.Context;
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

import org.json.JSONObject;

/**
 * manage display dynamic fps for video apps
 */
public class DisplayDfpsHandler extends Handler {
    private static final String TAG = "DisplayDfpsHandler";
    private static final boolean DBG_DISPLAY = Log.isLoggable("power.display", Log.DEBUG);
    private Context mContext;
    private final int DFPS_STATE = 21;
    private final int DISPALY_DFPS_OFF = 0;
    private final int DISPALY_DFPS_ON = 1;
    private static final String CLOUD_FPS_VIDEO = "dfps_group";
    private static final int MSG_CLOUD_UPDATE = 1;
    /**
     * Package names that get dynamic fps; empty entries from the cloud string are dropped.
     */
    private ArraySet<String> mVideoDfpsPkgSet = new ArraySet<>(128);
    private LocalLog mLocalLog = new LocalLog(64);
    /**
     * 0 means off. It starts off, so the first listed package to reach the foreground triggers an
     * enable.
     */
    private int mLastState = 0;
    private int mEnableTimes = 0;
    /**
     * Seconds of finished enable periods. A period still running is not counted until the next
     * disable.
     */
    private int mEnableTotalTime = 0;
    private int mEnableBeginTime = 0;

    private DisplayDfpsHandler(Context context, Looper looper) {
        super(looper);
        mContext = context;
        updateDfpsGroup(SimpleSettings.Misc.getString(mContext, CLOUD_FPS_VIDEO, ""));
        // foreground changes arrive as -9 messages
        EventsAggregator eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        if (eventsAggregator != null) {
            eventsAggregator.registerForForegroundInfo(this);
        }
    }

    private static DisplayDfpsHandler sInstance = null;

    /**
     * Creates a single shared instance when ro.vendor.dfps.enable is true and returns null
     * otherwise. It is synchronized so concurrent callers share one handler.
     */
    synchronized static DisplayDfpsHandler init(Context context, Looper looper) {
        if (isFeatureOn()) {
            if (sInstance == null) {
                sInstance = new DisplayDfpsHandler(context, looper);
            }
            return sInstance;
        }
        return null;
    }

    private static boolean isFeatureOn() {
        return SystemProperties.getBoolean("ro.vendor.dfps.enable", false);
    }

    /**
     * Stores a changed list and forwards it to the handler. Because the default is the empty
     * string, a missing key clears the stored list.
     */
    public static void onCloudFunctionUpdated(Context context, JSONObject jsonObject) {
        if (!isFeatureOn()) {
            return;
        }
        String dfpsGroup = jsonObject.optString(CLOUD_FPS_VIDEO, "");
        String oldDfpsGroup = SimpleSettings.Misc.getString(context, CLOUD_FPS_VIDEO, "");
        if (!dfpsGroup.equals(oldDfpsGroup)) {
            SimpleSettings.Misc.putString(context, CLOUD_FPS_VIDEO, dfpsGroup);
            if (sInstance != null) {
                sInstance.sendMessage(sInstance.obtainMessage(MSG_CLOUD_UPDATE, dfpsGroup));
            }
        }
    }

    /**
     * Example: "a,,b" gives the set {a, b}, since the empty middle entry is skipped. Null or empty
     * input leaves the set empty.
     */
    private void updateDfpsGroup(String dfpsGroup) {
        mVideoDfpsPkgSet.clear();
        if (dfpsGroup != null && !dfpsGroup.isEmpty()) {
            String[] entry = dfpsGroup.split(",");
            for (int i = 0; i < entry.length; i++) {
                if (entry[i] != null && !entry[i].isEmpty()) {
                    mVideoDfpsPkgSet.add(entry[i]);
                }
            }
        }
    }

    void dump(FileDescriptor fd, final PrintWriter pw, String[] args) {
        mLocalLog.dump(fd, pw, args);
        pw.println("mVideoDfpsPkgSet=" + mVideoDfpsPkgSet);
        StringBuilder strBuilder = new StringBuilder(64);
        strBuilder.append(" mEnableTimes=").append(mEnableTimes)
                .append(" mEnableTotalTime=").append(mEnableTotalTime);
        pw.println(strBuilder.toString());
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CLOUD_UPDATE:
                updateDfpsGroup((String)msg.obj);
                break;
            case -9: // foreground info changed
                onForegroundChanged((ForegroundInfo) msg.obj);
                break;
            default:
                break;
        }
    }

    void onForegroundChanged(ForegroundInfo appInfo) {
        // Events with no package leave the current state as it is rather than turning dfps off.
        if (appInfo == null || appInfo.mForegroundPackageName == null || appInfo.mForegroundPackageName.isEmpty()) {
            if (DBG_DISPLAY) {
                Log.d(TAG, "onForegroundChanged null appInfo=" + appInfo);
            }
            return;
        }
        int state = mVideoDfpsPkgSet.contains(appInfo.mForegroundPackageName) ? DISPALY_DFPS_ON : DISPALY_DFPS_OFF;
        if (mLastState != state) {
            mLastState = state;
            String str;
            if (state == DISPALY_DFPS_ON) {
              str = "platform_set_dfps_cust_state enable";
              mEnableTimes ++;
              // Marks the start of an enabled period, which the matching disable closes.
              mEnableBeginTime = (int)(SystemClock.elapsedRealtime()/1000L);
            } else {
                str = "platform_set_dfps_cust_state disable";
                int nowTime = (int)(SystemClock.elapsedRealtime()/1000L);
                // Example: enabled at 100 s and disabled at 160 s adds 60 to mEnableTotalTime.
                mEnableTotalTime += (nowTime - mEnableBeginTime);
            }
            Log.d(TAG, str);
            mLocalLog.log(str);
            DisplayFeatureManager.getInstance().setScreenEffect(DFPS_STATE, state);
        }
    }
}
