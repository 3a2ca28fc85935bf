/*
 * Maintains per-uid alarm restriction policies and pushes them to the whetstone activity service.
 * It keeps two maps of uid to alarm tags: cloud restrictions parsed from the "alarm_control" cloud
 * parameter JSON, and per-app restrictions supplied through setAppsAlarmState. All work is
 * funneled onto the PowerKeeperManager thread through mHandler. onCreate posts init, which builds
 * the maps, reads the enable switch, parses the cloud list, registers a settings observer and
 * pushes state; onDestroy posts teardown. A full push sends the cloud set with flag true and then,
 * only while enabled, the per-app set with flag false. Because both are posted to the same
 * handler, calls made after onCreate run after init.
 */
package com.miui.powerkeeper.controller;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Slog;
import android.util.SparseArray;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.PackageUtil;
import com.miui.whetstone.AlarmPolicy;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmController {
    private static final String TAG = "PowerKeeper.Alarm";
    private final int MSG_INIT = 1;
    private final int MSG_DESTROY = 2;
    private final boolean DEBUG = Build.IS_DEBUGGABLE;

    private final Object mLock = new Object();
    /**
     * Per-app tags keyed by uid, maintained by updateAppsAlarmStateLocked; created in init and
     * guarded by mLock.
     */
    private SparseArray<String[]> mAlarmRestricts;
    /**
     * Cloud tags keyed by uid, rebuilt from the cloud parameter JSON; created in init and guarded
     * by mLock.
     */
    private SparseArray<String[]> mAlarmCloudRestricts;
    private boolean mIsEnable;
    private AlarmControlObserver mAlarmControlObserver;
    private Context mContext;
    private Handler mHandler;
    private final Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean isHandled = false;
            switch (msg.what) {
                case MSG_INIT: {
                    init();
                    isHandled = true;
                    break;
                }
                case MSG_DESTROY: {
                    destroyInternal();
                    isHandled = true;
                    break;
                }
            }
            return isHandled;
        }
    };

    /**
     * The observer is unregistered first so no setting change re-parses the lists after they are
     * cleared. The final push then sends an empty cloud array, plus an empty app array if still
     * enabled.
     */
    private void destroyInternal() {
        unregisterContentObserver();
        mAlarmCloudRestricts.clear();
        mAlarmRestricts.clear();
        resetAlarmState();
    }

    public AlarmController(Context context) {
        mContext = context;
        // Binding to the manager thread's looper makes messages, posted runnables and observer
        // callbacks run serially on one thread.
        mHandler = new Handler(PowerKeeperManager.getThread().getLooper(), mCallback);
    }

    private void init() {
        mAlarmRestricts = new SparseArray<>();
        mAlarmCloudRestricts = new SparseArray<>();

        // The switch and cloud list are loaded before resetAlarmState, whose posted runnable reads
        // them when it runs.
        mIsEnable = isAlarmControlEnabled();
        updateAlarmRestrictListLocked();
        registerContentObserver();
        resetAlarmState();
    }

    private boolean isAlarmControlEnabled() {
        // Alarm control counts as enabled when the setting has never been written.
        return SimpleSettings.Misc.getBoolean(mContext, "alarm_control", true);
    }

    private void registerContentObserver() {
        // The guard prevents double registration. One observer serves both settings URIs, and
        // onChange tells them apart by URI.
        if (mAlarmControlObserver != null) {
            return;
        }
        ContentResolver resolver = mContext.getContentResolver();
        mAlarmControlObserver = new AlarmControlObserver(mHandler);
        resolver.registerContentObserver(SimpleSettings.Misc.getUriFor("alarm_control"), false, mAlarmControlObserver);
        resolver.registerContentObserver(SimpleSettings.Misc.getUriFor("alarm_control_params"), false, mAlarmControlObserver);
    }

    private void resetAlarmState() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    // When disabled, an empty array with flag true is sent and the per-app set is
                    // not pushed. Example: enabled, with cloud map {10123: ["a","b"]} and an empty
                    // app map, the first call sends one policy with true and the second sends an
                    // empty array with false.
                    AlarmPolicy[] apmArray = new AlarmPolicy[0];
                    if (mIsEnable) {
                        final int cloudPoliciesLen = mAlarmCloudRestricts.size();
                        apmArray = new AlarmPolicy[cloudPoliciesLen];
                        for (int i = 0; i < cloudPoliciesLen; i++) {
                            apmArray[i] = new AlarmPolicy(mAlarmCloudRestricts.keyAt(i), mAlarmCloudRestricts.valueAt(i));
                        }
                    }
                    updateAlarmStateLocked(apmArray, true);
                    if (mIsEnable) {
                        final int policiesLen = mAlarmRestricts.size();
                        apmArray = new AlarmPolicy[policiesLen];
                        for (int i = 0; i < policiesLen; i++) {
                            apmArray[i] = new AlarmPolicy(mAlarmRestricts.keyAt(i), mAlarmRestricts.valueAt(i));
                        }
                        updateAlarmStateLocked(apmArray, false);
                    }
                }
            }
        });
    }

    private void unregisterContentObserver() {
        if (mAlarmControlObserver == null) {
            return;
        }
        mContext.getContentResolver().unregisterContentObserver(mAlarmControlObserver);
        mAlarmControlObserver = null;
    }

    private void updateAlarmRestrictListLocked() {
        // An empty parameter still clears the cloud map before returning, so removing the cloud
        // config empties the cloud set.
        String alarmRestrictStr = CloudFunctionConfig.getFunctionParameters(mContext, "alarm_control", "");
        synchronized (mLock) {
            try {
                mAlarmCloudRestricts.clear();
                if (TextUtils.isEmpty(alarmRestrictStr)) {
                    return;
                }
                JSONArray policiesArray = new JSONArray(alarmRestrictStr);
                final int len = policiesArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = policiesArray.getJSONObject(i);
                    String pkg = jsonObject.optString("pkg");
                    String tagsStr = jsonObject.optString("tags");
                    // Tags are split on commas, so "a,b" becomes ["a","b"]; an empty string gives
                    // a zero-length array, never null.
                    String[] tagsArray = TextUtils.isEmpty(tagsStr) ? new String[0] : tagsStr.split(",");

                    // Entries whose package has no uid (-1), including a missing "pkg", are
                    // skipped. A later entry for the same uid overwrites an earlier one.
                    int uid = PackageUtil.getUidByPackageName(mContext, pkg);
                    if (uid == -1) {
                        continue;
                    }
                    mAlarmCloudRestricts.put(uid, tagsArray);
                }
            } catch (Exception e) {
                if (DEBUG) {
                    Log.d(TAG, "parse json error", e);
                }
            }
        }
    }

    private void updateAlarmStateLocked(AlarmPolicy[] apmArray, boolean flag) {
        try {
            // The service is looked up on every call; if it is unavailable, the update is logged
            // and dropped without retry.
            IWhetstoneActivityManager iWhetstoneActivityManager = IWhetstoneActivityManager.Stub.asInterface(ServiceManager.getService("whetstone.activity"));
            if (iWhetstoneActivityManager != null) {
                iWhetstoneActivityManager.getPowerKeeperPolicy().setAlarmPolicy(apmArray, flag);
                return;
            } else {
                Log.d(TAG, "ws is null");
                return;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "IWhetstoneActivityManager work abnormal");
        }
    }

    /**
     * A policy with null tags removes its uid from the map but is still sent to the service in the
     * array. While disabled, nothing is stored or sent, so a later enable does not replay those
     * updates.
     */
    private void updateAppsAlarmStateLocked(ArrayList<AlarmPolicy> appList) {
        synchronized (mLock) {
            if (!mIsEnable) {
                return;
            }
            final int len = appList.size();
            final AlarmPolicy[] apmArray = new AlarmPolicy[len];
            for (int i = 0; i < len; i++) {
                AlarmPolicy alarmPolicy = appList.get(i);
                if (alarmPolicy.mTags == null) {
                    mAlarmRestricts.delete(alarmPolicy.mUid);
                } else {
                    mAlarmRestricts.put(alarmPolicy.mUid, alarmPolicy.mTags);
                }
                apmArray[i] = alarmPolicy;
            }
            updateAlarmStateLocked(apmArray, false);
        }
    }

    public void onCreate() {
        mHandler.sendEmptyMessage(MSG_INIT);
    }

    public void onDestroy() {
        mHandler.sendEmptyMessage(MSG_DESTROY);
    }

    /**
     * Elements are read as AlarmPolicy on the handler thread; posting keeps the update ordered
     * after a pending init.
     */
    public void setAppsAlarmState(ArrayList apps) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateAppsAlarmStateLocked(apps);
            }
        });
    }

    private class AlarmControlObserver extends ContentObserver {
        public AlarmControlObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri.equals(SimpleSettings.Misc.getUriFor("alarm_control"))) {
                boolean isAlarmControlEnable = isAlarmControlEnabled();
                if (isAlarmControlEnable != mIsEnable) {
                    mIsEnable = isAlarmControlEnable;
                    resetAlarmState();
                }
                if (!DEBUG) {
                    return;
                }
                Slog.d(TAG, "onchange, alarmcontrol enable " + isAlarmControlEnable);
                return;
            } else if (uri.equals(SimpleSettings.Misc.getUriFor("alarm_control_params"))) {
                updateAlarmRestrictListLocked();
                resetAlarmState();
                if (!DEBUG) {
                    return;
                }
                Slog.d(TAG, "onchange, alarm restrict list changed");
                return;
            }
        }
    }
}
