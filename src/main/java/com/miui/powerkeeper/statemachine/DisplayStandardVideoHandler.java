/*
 * Sends a per-package standard-video value for the foreground app through DisplayFeatureManager
 * screen effect 28, and only when the value changes. The cloud config is a comma-separated list of
 * package:value pairs, stored in SimpleSettings and reparsed on this handler's looper by message.
 * Besides foreground-change messages, a second aggregator message makes the handler query the
 * current foreground info itself, and the constructor also registers for user-present events.
 * Unlisted packages map to 0.
 */
package com.miui.powerkeeper.statemachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.ArrayMap;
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
 * manage display standard video strategy
 */
public class DisplayStandardVideoHandler extends Handler {
    private static final String TAG = "DisplayStandardVideoHandler";
    private static final boolean DBG_DISPLAY = Log.isLoggable("power.display", Log.DEBUG);
    private Context mContext;
    private final int MODE_STANDARD_VIDEO = 28;
    private final int VALUE_OFF = 0;
    private static final String CLOUD_STANDARD_VIDEO_GROUP = "standard_video_group";
    private static final int MSG_CLOUD_UPDATE = 3;
    private LocalLog mLocalLog = new LocalLog(32);
    private ArrayMap<String, Integer> mVideoPkgMap = new ArrayMap<>(10);
    /**
     * Last value sent. It starts at 0, so nothing is sent until a listed package with a non-zero
     * value comes to the foreground.
     */
    private int mCurrentValue = 0;

    private DisplayStandardVideoHandler(Context context, Looper looper) {
        super(looper);
        mContext = context;
        // sync config
        updateConfig(SimpleSettings.Misc.getString(mContext, CLOUD_STANDARD_VIDEO_GROUP, ""));
        // register for foreground and user present messages
        EventsAggregator mEventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        if (mEventsAggregator != null) {
            mEventsAggregator.registerForForegroundInfo(this);
            mEventsAggregator.registerForUserPresent(this, null);
        }
    }

    private static DisplayStandardVideoHandler sInstance = null;

    /**
     * Creates a single shared instance when the feature property is true and returns null
     * otherwise. It is synchronized so concurrent callers share one handler.
     */
    synchronized static DisplayStandardVideoHandler init(Context context, Looper looper) {
        if (isFeatureOn()) {
            if (sInstance == null) {
                sInstance = new DisplayStandardVideoHandler(context, looper);
            }
            return sInstance;
        }
        return null;
    }

    /**
     * feature control
     * @return is feature enable or not
     */
    private static boolean isFeatureOn() {
        // default false
        return SystemProperties.getBoolean("ro.vendor.standard.video.enable", false);
    }

    /**
     * store the cloud video group and forward changes to the handler
     */
    public static void onCloudFunctionUpdated(Context context, JSONObject jsonObject) {
        if (!isFeatureOn()) {
            return;
        }
        String videoGroup = jsonObject.optString(CLOUD_STANDARD_VIDEO_GROUP, null);
        if (videoGroup == null) {// key absent, just return
            return;
        }
        // An absent key keeps the stored group. Only an explicit, different string replaces it,
        // and an explicit empty string clears it.
        String oldVideoGroup = SimpleSettings.Misc.getString(context, CLOUD_STANDARD_VIDEO_GROUP, "");
        if (!videoGroup.equals(oldVideoGroup)) {
            SimpleSettings.Misc.putString(context, CLOUD_STANDARD_VIDEO_GROUP, videoGroup);
            if (sInstance != null) {
                sInstance.sendMessage(sInstance.obtainMessage(MSG_CLOUD_UPDATE, videoGroup));
            }
        }
    }

    /**
     * Example: "p.a:2,p.b:x,p.c" yields {p.a=2}, because p.b fails to parse and is dropped and p.c
     * has no colon. A later pair for the same package overwrites an earlier one.
     */
    private void updateConfig(String videoGroup) {
        mVideoPkgMap.clear();
        if (DBG_DISPLAY) Log.i(TAG, "updateConfig videoGroup=" + videoGroup);
        if (videoGroup == null || videoGroup.isEmpty()) {
            return;
        }
        String[] entrys = videoGroup.split(",");
        for (int i = 0; i < entrys.length; i++) {
            if (entrys[i] == null || entrys[i].isEmpty()) {
                continue;
            }
            String[] entry = entrys[i].split(":");
            if (entry != null && entry.length == 2) {
                try {
                    mVideoPkgMap.put(entry[0], Integer.parseInt(entry[1], 10));
                } catch (Exception n) {//ignore
                }
            }
        }
    }

    /**
     * state moudle control
     */
    private void updateStandardVideo(ForegroundInfo appInfo) {
        // A null app or package leaves the current value in place.
        if (appInfo == null || appInfo.mForegroundPackageName == null) {
            return;
        }
        Integer value = mVideoPkgMap.get(appInfo.mForegroundPackageName);
        value = value == null ? VALUE_OFF : value;
        // value unboxes against the int field here, so the comparison is by number.
        if (value == mCurrentValue) {
            return;
        }
        mCurrentValue = value;
        String str = "platform_set_standard_video_state value=" + mCurrentValue;
        Log.i(TAG, str);
        mLocalLog.log(str);
        DisplayFeatureManager.getInstance().setScreenEffect(MODE_STANDARD_VIDEO, value);
    }

    void dump(FileDescriptor fd, final PrintWriter pw, String[] args) {
        mLocalLog.dump(fd, pw, args);
        pw.println("mVideoPkgMap=" + mVideoPkgMap);
    }

    /**
     * handle all message for standard video strategy here
     */
    @Override
    public void handleMessage(Message msg) {
        ForegroundInfo foregroundInfo;
        EventsAggregator mEventsAggregator;
        switch (msg.what) {
            case -9:
                // foreground info carried in the message
                foregroundInfo = (ForegroundInfo) msg.obj;
                updateStandardVideo(foregroundInfo);
                break;
            case -7:
                // re-check the current foreground app
                mEventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
                // With no aggregator there is nothing to query, so the message is dropped.
                if (mEventsAggregator == null) {
                    return;
                }
                foregroundInfo = mEventsAggregator.getForegroundInfo();
                updateStandardVideo(foregroundInfo);
                break;
            case MSG_CLOUD_UPDATE:
                updateConfig((String)msg.obj);
                break;
            default:
                Log.w(TAG, "warning for access here");
                break;
        }
    }
}
