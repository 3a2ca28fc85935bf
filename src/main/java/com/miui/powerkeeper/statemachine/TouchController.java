/*
 * Adjusts the touch panel's active time (touch mode 13) according to the current power state,
 * using two cloud settings. Initialization and settings changes run on this handler's looper. The
 * constructor posts the init message, init registers an observer on both settings, and each change
 * reloads them. One setting is a comma-separated device list and the other a JSON array of time
 * and power-group pairs. setOrResetTPActiveTime applies the time whose group matches the given
 * power state, clamped to the hardware range. If no group matches, it restores the saved default,
 * with -1 in mLastTPActiveTime meaning no override is in effect.
 */
package com.miui.powerkeeper.statemachine;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.util.ArraySet;
import android.util.Log;

import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Constant;

import java.util.ArrayList;

import miui.util.ITouchFeature;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouchController extends Handler {

    public static final String TAG = "TouchController";

    private static final int EVENT_ID_INIT = 0;
    private static final int EVENT_ID_TP_ACTIVE_TIME_UPDATE = 1;
    private static final int TOUCH_MODE_TP_ACTIVE = 13;
    private ContentObserver mContentObserver;
    /**
     * Default touch-mode value saved before the first override so it can be written back; -1 means
     * nothing is overridden.
     */
    private int mLastTPActiveTime = -1;
    private Context mContext;
    private ArrayList<TPActiveTime> mTPActiveTimeList = new ArrayList<>();
    private boolean mTPActiveSettingEnabled = false;

    static ITouchFeature mTouchFeature = ITouchFeature.getInstance();

    /**
     * Packages whose touch the satellite telephony mode restricts, and whether that mode is on;
     * both come from SatelliteTelephonyController.
     */
    private static final ArraySet<String> sCloudTouchCtrlPkgs = new ArraySet<>();
    private static volatile boolean sSatelliteTelephonyEnabled;

    /**
     * Replaces the whole set under its own lock, so readers that also lock it never see a
     * half-copied set.
     */
    static void updateCloudTouchCtrlPkgs(ArraySet<String> pkgs) {
        synchronized (sCloudTouchCtrlPkgs) {
            sCloudTouchCtrlPkgs.clear();
            sCloudTouchCtrlPkgs.addAll(pkgs);
        }
    }

    static void notifySatelliteTelephonyStatusChanged(boolean enabled) {
        sSatelliteTelephonyEnabled = enabled;
        Log.d(TAG, "satellite telephony " + enabled + ", touch restricted pkgs=" + sCloudTouchCtrlPkgs);
    }

    /**
     * The no-argument Handler constructor binds to the calling thread's looper, so init runs there
     * once the message is handled.
     */
    TouchController(Context context) {
        if (Constant.DEBUG) {
            Log.d(TAG, "TouchController created");
        }
        mContext = context;
        sendEmptyMessage(EVENT_ID_INIT);
    }

    /**
     * Below SDK 28 nothing is read or observed, which leaves the feature disabled, and
     * setOrResetTPActiveTime checks the same bound.
     */
    private void init() {
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        updateCloudData();
        ContentResolver resolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);
        // Passing this handler makes onChange run on its looper, and posting a message keeps the
        // reload in the same queue as other events.
        mContentObserver = new ContentObserver(this) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                String uriString = uri.toString();
                if (Constant.DEBUG) {
                    Log.i(TAG, "onChange uri=" + uriString);
                }
                if (uriString.contains("group_tp_active_device_list")
                        || uriString.contains("group_tp_active_time")) {
                    sendEmptyMessage(EVENT_ID_TP_ACTIVE_TIME_UPDATE);
                }
            }
        };
        resolver.registerContentObserver(SimpleSettings.Misc.getUriFor("group_tp_active_device_list"),
                false, mContentObserver);
        resolver.registerContentObserver(SimpleSettings.Misc.getUriFor("group_tp_active_time"),
                false, mContentObserver);
    }

    /**
     * Writes back the saved default, then clears it so a second call does nothing.
     */
    private void resetTPActiveTime() {
        if (mLastTPActiveTime != -1) {
            mTouchFeature.setTouchMode(TOUCH_MODE_TP_ACTIVE, mLastTPActiveTime);
            mLastTPActiveTime = -1;
            if (Constant.DEBUG) {
                Log.d(TAG, "after reset currentTime=" + mTouchFeature.getTouchModeCurValue(TOUCH_MODE_TP_ACTIVE));
            }
        }
    }

    /**
     * Only saves the default on the first override, so switching between groups never replaces the
     * default with an overridden value.
     */
    private void setTPActiveTime(TPActiveTime tpActiveTime) {
        if (mLastTPActiveTime == -1) {
            mLastTPActiveTime = mTouchFeature.getTouchModeDefValue(TOUCH_MODE_TP_ACTIVE);
        }
        int maxTime = mTouchFeature.getTouchModeMaxValue(TOUCH_MODE_TP_ACTIVE);
        int minTime = mTouchFeature.getTouchModeMinValue(TOUCH_MODE_TP_ACTIVE);
        int currentTime = tpActiveTime.mActiveTime;
        // Example: max 100, min 10 and a configured 150 give 100, while a configured 5 gives 10.
        if (currentTime > maxTime) {
            currentTime = maxTime;
        } else if (currentTime < minTime) {
            currentTime = minTime;
        }
        // If the write fails, the saved default is dropped so a later reset does not write over a
        // value that was never changed.
        if (!mTouchFeature.setTouchMode(TOUCH_MODE_TP_ACTIVE, currentTime)) {
            mLastTPActiveTime = -1;
        }
        if (Constant.DEBUG) {
            Log.d(TAG, "defaultTime=" + mLastTPActiveTime + ", maxTime=" + maxTime + ", minTime=" + minTime + ", after set currentTime="
                    + mTouchFeature.getTouchModeCurValue(TOUCH_MODE_TP_ACTIVE));
        }
    }

    /**
     * Rebuilds the enabled flag and the group list from scratch on each call, and restores the
     * default when the feature turns off.
     */
    private void updateCloudData() {
        String supportedDevice = SimpleSettings.Misc.getString(mContext, "group_tp_active_device_list", null);
        if (Constant.DEBUG) {
            Log.d(TAG, "updateCloudData device=" + supportedDevice);
        }
        mTPActiveSettingEnabled = false;
        mTPActiveTimeList.clear();
        if (supportedDevice == null || supportedDevice.length() == 0) {
            resetTPActiveTime();
            return;
        }
        // Entries are compared to Build.DEVICE exactly, so surrounding spaces stop a match.
        String[] devices = supportedDevice.split(",");
        for (String device : devices) {
            if (device.equals(Build.DEVICE)) {
                // Cleared before each read and set to true only when this device is listed.
                mTPActiveSettingEnabled = true;
                if (Constant.DEBUG) {
                    Log.d(TAG, "updateCloudData device "+device+" is supported.");
                }
            }
        }
        if (!mTPActiveSettingEnabled) {
            resetTPActiveTime();
            return;
        }

        String value = SimpleSettings.Misc.getString(mContext, "group_tp_active_time", null);
        if (Constant.DEBUG) {
            Log.d(TAG, "updateCloudData value=" + value);
        }

        mTPActiveTimeList.clear();
        // An empty value leaves the feature enabled with no groups, so every
        // setOrResetTPActiveTime call resets.
        if (value == null || value.length() == 0) {
            return;
        }

        // A parse error is logged and handled like an empty value.
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(value);
        } catch (JSONException e) {
            Log.e(TAG, "updateCloudData", e);
        }
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }
        // Expected form: [{"time":50,"power_group_id":2}]. Entries missing either key, or with a
        // negative value, fall to -1 and are skipped.
        for (int i = 0; i < jsonArray.length(); i++) {
            TPActiveTime tpActiveTime = new TPActiveTime();
            try {
                JSONObject curJsonObject = jsonArray.getJSONObject(i);
                tpActiveTime.mActiveTime = curJsonObject.optInt("time", -1);
                if (tpActiveTime.mActiveTime < 0) {
                    Log.e(TAG, "JSON config incorrect time");
                    continue;
                }
                tpActiveTime.mGroupId = curJsonObject.optInt("power_group_id", -1);
                if (tpActiveTime.mGroupId < 0) {
                    Log.e(TAG, "JSON config incorrect group id");
                    continue;
                }
                mTPActiveTimeList.add(tpActiveTime);
            } catch (JSONException e) {
                Log.e(TAG, "updateCloudData exception", e);
            }
        }
    }

    /**
     * Removing pending messages stops a queued init or reload from running after teardown.
     */
    void destroy() {
        if (mContentObserver != null) {
            ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER).unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
        removeCallbacksAndMessages(null);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case EVENT_ID_INIT:
                init();
                break;
            case EVENT_ID_TP_ACTIVE_TIME_UPDATE:
                updateCloudData();
                break;
        }
    }

    public class TPActiveTime {
        int mGroupId;
        int mActiveTime;
    }

    /**
     * The first entry whose group equals the state's id wins. When the feature is disabled nothing
     * happens here, because updateCloudData already reset on disabling.
     */
    void setOrResetTPActiveTime(PowerStateMachine.PowerState powerState) {
        if (mTPActiveSettingEnabled && Build.VERSION.SDK_INT >= 28) {
            for (TPActiveTime tpActiveTime : mTPActiveTimeList) {
                if (tpActiveTime.mGroupId == powerState.mId) {
                    setTPActiveTime(tpActiveTime);
                    return;
                }
            }
            resetTPActiveTime();
        }
    }
}
