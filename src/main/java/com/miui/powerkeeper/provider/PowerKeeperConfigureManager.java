/*
 * Keeps the device's power-saving controls in step with three provider tables: a global feature
 * table, a cloud app table and a per-user app table. Boot work runs on a background HandlerThread
 * under mLock. It prunes rows of users that no longer exist, syncs each running user's rows with
 * installed packages, registers observers and listeners, and then calls initLocked. initLocked
 * merges the running users' statuses into one level, switches each controller and rule checker on
 * or off, and rebuilds the per-user maps of PowerKeeperAppConfigure whose per-uid policies are
 * pushed through setUidPolicy. Uids of the current VPN, IME and widget hosts are kept in a core
 * set and an other set, and setUidPolicy swaps in an adjusted clone for them; all such shared
 * state is touched only while holding mLock.
 */
package com.miui.powerkeeper.provider;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.NetworkPolicy;
import android.net.NetworkPolicyManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.EventLog;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.android.internal.util.IndentingPrintWriter;
import com.google.android.collect.Lists;
import com.google.android.collect.Maps;
import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.DeviceIdlePolicyHelper;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.UserCheckManager;
import com.miui.powerkeeper.broadcastControl.BroadcastControl;
import com.miui.powerkeeper.cloudcontrol.CloudUpdateHideMode;
import com.miui.powerkeeper.compat.ContentObserverCompat;
import com.miui.powerkeeper.generalcontrol.GeneralControl;
import com.miui.powerkeeper.generalcontrol.VpnTracker;
import com.miui.powerkeeper.pushaligpolicy.PushAligProfileManager;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Construct once, call onBootCompleted to start work, and call onDestory last; no listener is
 * registered until onBootCompleted runs.
 */
public class PowerKeeperConfigureManager {
    static final String TAG = PowerKeeperConfigureManager.class.getSimpleName();
    /**
     * Left non-final and read from the build flag, so it only decides whether the verbose Log.d
     * lines are written.
     */
    static boolean DEBUG = Build.IS_DEBUGGABLE;

    /**
     * Maps the provider paths to the TYPE_ codes below; a uri that matches none returns NO_MATCH,
     * which hits no case in onContentChangeLocked and is ignored.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Codes 1 to 3 are whole-table changes that force a full rebuild, while TYPE_USER_APP_ID names
     * one row and is applied incrementally.
     */
    private static final int TYPE_GLOBAL = 1;
    private static final int TYPE_CLOUD_APP = 2;
    private static final int TYPE_USER_APP = 3;
    private static final int TYPE_USER_APP_ID = 4;
    /**
     * Values stored in mConfigureState; their order matters because initLocked allows device and
     * light idle only when the state is 2 or higher, that is enhance or ultimate.
     */
    private static final int DISABLE_STATE = 0x00;  // disable
    private static final int NORMAL_STATE = 0x01;   // normal
    private static final int ENHANCE_STATE = 0x02;   // enhance
    private static final int ULTIMATE_STATE = 0x03;   // ultimate

    static {
        sMatcher.addURI("com.miui.powerkeeper.configure", "GlobalFeatureTable", TYPE_GLOBAL);
        sMatcher.addURI("com.miui.powerkeeper.configure", "cloudAppTable", TYPE_CLOUD_APP);
        sMatcher.addURI("com.miui.powerkeeper.configure", "userTable", TYPE_USER_APP);
        // The "#" matches one numeric segment, so ".../userTable/5" gives TYPE_USER_APP_ID while a
        // bare ".../userTable" gives TYPE_USER_APP.
        sMatcher.addURI("com.miui.powerkeeper.configure", "userTable/#", TYPE_USER_APP_ID);
    }

    /**
     * isEnvReady is read once here and fixed for the object's life; it decides whether the
     * device-idle and app-idle checkers or the data and wifi checkers receive per-uid policy.
     */
    public PowerKeeperConfigureManager(Context context, PowerKeeperManager powerkeeperManager) {
        mContext = context;
        isEnvReady = DeviceIdlePolicyHelper.getInstance(mContext).isEnvReady();
        mPowerKeeperManager = powerkeeperManager;
        mUserCheckManager = mPowerKeeperManager.getUserCheckManager();
        mLock = new Object();
        // The thread runs at background priority and its looper is quit only by onDestory; posted
        // work and the callbacks bound to mHandler run on it.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // onMessageHandler handles no message, so the Handler serves only posted Runnables and as
        // the thread for the wrapped callbacks and the observer.
        mHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return onMessageHandler(msg);
            }
        });
        // Each listener is wrapped with mHandler before it is registered in onBootCompleted.
        mCloudUpdateCallback = new PowerKeeperInterface.CloudUpdateCallback(mHandler, mCloudUpdateListener);
        mIMEChangedCallback = new PowerKeeperInterface.IMEChangedCallback(mHandler, mIMEChangedListener);
        mWidgetChangedCallback = new PowerKeeperInterface.WidgetChangedCallback(mHandler, mWidgetChangedListener);
        mPackageManagerCallback = new PowerKeeperInterface.PackageManagerCallback(mHandler, mPackageReceiver);
        mUserStatusChangedCallback = new PowerKeeperInterface.UserStatusChangedCallback(mHandler, mUserStatusChangedListener);
        // The observer takes mLock because content changes rebuild mUserAppConfigure and the
        // exception sets, the same state the package, user and IME callbacks change.
        mContentObserver = new ContentObserverCompat(mHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (uri != null) {
                    synchronized (mLock) {
                        onContentChangeLocked(selfChange, uri);
                    }
                }
            }

        };
        // Both sets are keyed by uid; the stored value is always true and only the presence of a
        // key is checked.
        mSystemCoreArray = new SparseBooleanArray();
        mSystemOtherArray = new SparseBooleanArray();
    }

    /**
     * Everything is posted to the worker thread and done under one hold of mLock, so no callback
     * can see a half-built state while boot setup runs.
     */
    public void onBootCompleted() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (mLock) {
                    // Runs before the tables are read, so any network policy it removes is already
                    // gone when the controls are configured.
                    restoreToDefaultState();
                    // The tables are synced before the observers below are registered; initLocked
                    // at the end then reads the synced rows once.
                    initUserConfigure();
                    mPowerKeeperManager.registerPackageChangedListener(mPackageManagerCallback);
                    ContentResolver contentResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);
                    contentResolver.registerContentObserver(UserConfigure.CONTENT_URI, true, mContentObserver);
                    contentResolver.registerContentObserver(CloudAppConfigure.CONTENT_URI, true, mContentObserver);
                    contentResolver.registerContentObserver(GlobalFeatureConfigure.CONTENT_URI, true, mContentObserver);
                    mPowerKeeperManager.registerCloudUpdateListener(mCloudUpdateCallback);
                    mPowerKeeperManager.registerVpnStatusCallback(mVpnStatusCallback);
                    mPowerKeeperManager.registerIMEChangeListener(mIMEChangedCallback);
                    mPowerKeeperManager.registerWidgetChangeListener(mWidgetChangedCallback);
                    mUserCheckManager.registerUserStatusChangeListener(mUserStatusChangedCallback);

                    // The test addresses come from the shell, which holds DUMP; other senders are refused.
                    IntentFilter intentFilter = new IntentFilter("miui.intent.action.POWERKEEPER_CLOUD_TEST");
                    mContext.registerReceiverAsUser(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();
                            if (action != null && "miui.intent.action.POWERKEEPER_CLOUD_TEST".equals(action)) {
                                CloudUpdateHideMode.setTestFunc(mContext,intent);
                                BroadcastControl.getInstance(mContext).setTestFunc(mContext, intent);
                                PushAligProfileManager.setTestFunc(mContext, intent);
                            }
                        }
                    }, UserHandle.ALL, intentFilter, "android.permission.DUMP", mHandler);
                    // uid values of 0 or below are skipped; on a first boot mUserAppConfigure is
                    // still empty here, so the add only records the uid and initLocked later
                    // applies the core-exception policy through setUidPolicy.
                    mVpnUids = mPowerKeeperManager.getCurrentVpn();
                    for (int uid : mVpnUids) {
                        if (uid > 0) {
                            addToSystemCoreListLocked(uid);
                            Log.i(TAG, "VPN Uid is " + uid);
                        }
                    }
                    // Each running user's IME uid is remembered in mUserIMEUid so that onIMEChange
                    // or removeSpecialAppsLocked can later drop exactly that uid from the core
                    // set.
                    int[] users = mUserCheckManager.getRunningUsers();
                    for (int i = 0; i < users.length; ++i) {
                        int userId = users[i];
                        int imeUid = mPowerKeeperManager.getCurrentIME(userId);
                        if (imeUid > 0) {
                            mUserIMEUid.put(userId, imeUid);
                            addToSystemCoreListLocked(imeUid);
                            Log.i(TAG, "userId is " + userId + ", IME Uid is " + imeUid);
                        }
                        // Widget host uids go to the other set instead of the core set, and the
                        // per-user array is recorded in mUserWidgetUids for removal when the
                        // widgets change.
                        Integer[] widgetUids = mPowerKeeperManager.getCurrentWidgets(userId);
                        for (int widgetUid : widgetUids) {
                            mUserWidgetUids.put(userId, widgetUids);
                            addToSystemOtherListLocked(widgetUid);
                            Log.i(TAG, "userId is " + userId + ", widgetUids is " + widgetUids);
                        }

                    }

                    // Called last so that both exception sets are already filled when the per-uid
                    // policies are pushed.
                    initLocked();
                }
            }
        });
        return;
    }


    /**
     * Holds mLock so the printed state, the per-user maps and both uid sets come from one
     * consistent snapshot.
     */
    public void dump(final FileDescriptor fd, PrintWriter pw, final String[] args) {
        synchronized (mLock) {
            IndentingPrintWriter idr = new IndentingPrintWriter(pw, "  ");
            idr.println("#######dump Hide Mode Info#######");

            // Stays empty if mConfigureState holds a value outside 0 to 3, so the line then reads
            // "STATE is " alone.
            String state = "";
            if (mConfigureState == 0) {
                state = "Disable";
            } else if (mConfigureState == 1) {
                state = "Normal";
            } else if (mConfigureState == 2) {
                state = "Enhance";
            } else if (mConfigureState == 3) {
                state = "Ultimate";
            }
            idr.println("STATE is " + state);
            idr.println("All control apps:");
            idr.increaseIndent();
            if (mUserAppConfigure != null) {
                for (int i = 0; i < mUserAppConfigure.size(); i++) {
                    idr.println("userId: " + mUserAppConfigure.keyAt(i));
                    for (Map.Entry<String, PowerKeeperAppConfigure> entry : mUserAppConfigure.valueAt(i).entrySet()) {
                        idr.print("package:" + entry.getKey() + " ");
                        idr.print("scenario:" + entry.getValue().getScenario());
                        idr.println();
                    }
                }
            }
            idr.decreaseIndent();

            idr.println("White List apps:");
            idr.increaseIndent();
            // Both sets are printed as package names on one line with no separation between the
            // core and the other set; a shared uid prints every package in it.
            int N = mSystemCoreArray.size();
            for (int i = 0; i < N; i++) {
                int uid = mSystemCoreArray.keyAt(i);
                String[] pkgs = mContext.getPackageManager().getPackagesForUid(uid);
                // getPackagesForUid returns null for a uid with no installed package, for example
                // after an uninstall, and such a uid prints nothing.
                if (pkgs != null) {
                    for (String pkg : pkgs) {
                        idr.print("package:" + pkg + " ");
                    }
                }
            }
            int M = mSystemOtherArray.size();
            for (int i = 0; i < M; i++) {
                int uid = mSystemOtherArray.keyAt(i);
                String[] pkgs = mContext.getPackageManager().getPackagesForUid(uid);
                if (pkgs != null) {
                    for (String pkg : pkgs) {
                        idr.print("package:" + pkg + " ");
                    }
                }
            }
            idr.println();
            idr.decreaseIndent();
            // Written to the raw PrintWriter, so this section does not carry the indent added
            // above.
            CloudUpdateHideMode.dump(mContext, fd, pw, args);
            idr.println("end#######dump Hide Mode Info#######end");
        }
        return;
    }

    /**
     * Pending Runnables are dropped before the looper quits, and mHandler is cleared, so no call
     * that uses mHandler may follow this one.
     */
    public void onDestory() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.getLooper().quit();
        mHandler = null;
    }

    /**
     * Returning false means no message type is handled here; all work reaches the thread as posted
     * Runnables.
     */
    final boolean onMessageHandler(Message msg) {
        return false;
    }

    /**
     * Called only from the observer with mLock already held; the uri decides between a full
     * rebuild and a one-row update.
     */
    final void onContentChangeLocked(boolean selfChange, Uri uri) {
        if (DEBUG) {
            Log.d(TAG, "onContentChangeLocked, " + uri.toSafeString());
        }
        switch (sMatcher.match(uri)) {
            case TYPE_GLOBAL: {
                // The user's power mode is kept in this table; its listeners hear each change.
                EventsAggregator events = EventsAggregator.getInstance(mContext);
                String mode = GlobalFeatureConfigureHelper.getUserConfigure(mContext);
                // Listeners are notified only when the stored mode differs from the aggregator's
                // current mode, so a rewrite of the same value does not notify them again.
                if (events.toPowerMode(mode) != events.getPowerMode()) {
                    events.notifyPowerModeListeners(mode);
                }
            }
            // fall through: the table change also re-reads the whole configure
            case TYPE_CLOUD_APP:
            // A whole-table change re-runs initLocked, which releases and rebuilds every user's
            // map and resets each control.
            case TYPE_USER_APP: {
                Log.d(TAG, "onContentChangeLocked, Big Change, Reinit");
                initLocked();
            } break;
            case TYPE_USER_APP_ID: {
                //incremental change time costs is O(1)
                // for uri content://com.miui.powerkeeper.configure/userTable/#
                ContentResolver contentResolver =
                        ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);
                // The row uri returns only that row; a null or empty cursor, for example when the
                // row was deleted before the query, ends the update with nothing changed.
                Cursor cursor = contentResolver.query(uri, null, null, null, null);
                boolean isInvalidConfigure =  (cursor == null || cursor.getCount() == 0);
                if (isInvalidConfigure) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                // Only the first row of the cursor is used, which for a single-row uri is the
                // whole result.
                UserConfigureHelper helper = UserConfigureHelper.createFirstFromTable(cursor);
                String pkgName = helper.getPackageName();
                int userId = helper.getUserId();
                Map<String, PowerKeeperAppConfigure> map = mUserAppConfigure.get(userId);
                if (map == null) {
                    map = Maps.newHashMap();
                    mUserAppConfigure.put(userId, map);
                }
                // The previous entry's resources are released before it is replaced, so the
                // rebuilt configure does not leave the old one's resources held.
                if (map.containsKey(pkgName)) {
                    PowerKeeperAppConfigure configure = map.get(pkgName);
                    configure.clearResource();
                    map.remove(pkgName);
                }
                // createOne may return null; the package then stays out of the map and no policy
                // is pushed for it.
                PowerKeeperAppConfigure actualConfigure = PowerKeeperAppConfigure.createOne(mContext, userId, helper);
                if (actualConfigure != null) {
                    map.put(actualConfigure.getPackage(), actualConfigure);
                    // Goes through setUidPolicy, so a uid that is currently a VPN, IME or widget
                    // host still gets its adjusted clone and not the plain policy.
                    setUidPolicy(actualConfigure);
                }

                // The early-return path above closes the cursor itself, so the cursor is closed on
                // both exits.
                cursor.close();
                //for XSpace
                int mainUserId = mUserCheckManager.getMainUserId();
                // The XSpace copy is refreshed only when it already holds the package; the new
                // entry is a clone of the main user's updated configure.
                if (userId == mainUserId && mUserCheckManager.isXSpaceEnable()) {
                    int xspaceUserId = mUserCheckManager.getXSpaceUserId();
                    Map<String, PowerKeeperAppConfigure> xspaceMap =
                                        mUserAppConfigure.get(xspaceUserId, null);
                    if (xspaceMap != null && xspaceMap.containsKey(pkgName)) {
                        // The XSpace uid is saved before removal because the clone carries the
                        // main user's uid and must be given the XSpace uid back.
                        int oldUid = xspaceMap.get(pkgName).getUid();
                        PowerKeeperAppConfigure pkc = xspaceMap.get(pkgName);
                        pkc.clearResource();
                        xspaceMap.remove(pkgName);

                        PowerKeeperAppConfigure xspaceConfigure =
                                mUserAppConfigure.get(mainUserId).get(pkgName).clone();
                        xspaceConfigure.setUid(oldUid);
                        xspaceMap.put(pkgName, xspaceConfigure);
                        setUidPolicy(xspaceConfigure);
                    }
                }
            } break;
        }
    }

    /**
     * The core set is checked first, so a uid that is in both sets, such as an IME that also hosts
     * a widget, gets the core-exception policy.
     */
    final void setUidPolicy(PowerKeeperAppConfigure topPriorityConfigure) {
        // for system core app
        if (isInSystemCoreList(topPriorityConfigure.getUid())) {
            setSystemCoreApp(topPriorityConfigure);
            return;
        }
        // for system other app
        if (isInSystemOtherList(topPriorityConfigure.getUid())) {
            setSystemOtherApp(topPriorityConfigure);
            return;
        }
        setAppConfigureUidPolicy(topPriorityConfigure);
    }

    /**
     * Pushes the parameters each rule checker needs for this uid, all derived from the one
     * configure; isEnvReady picks the device-idle and app-idle checkers or the data and wifi
     * checkers, and the other checkers always receive their parameters.
     */
    private void setAppConfigureUidPolicy(PowerKeeperAppConfigure configure) {
        if (DEBUG) {
            Log.d(TAG, configure.toString());
        }
        int uid = configure.getUid();
        mPowerKeeperManager.getAppActiveChecker().setUidPolicy(uid, configure.toAppActiveCheckerParams());
        mPowerKeeperManager.getLocationAppRuleChecker().setUidPolicy(uid, configure.toLocationAppRuleCheckerParams());
        mPowerKeeperManager.getFrozenAppRuleChecker().setUidPolicy(uid, configure.toFrozenAppRuleCheckerParams());
        mPowerKeeperManager.getKillProcessAppRuleChecker().setUidPolicy(uid, configure.toKillProcessAppRuleCheckerParams());
        mPowerKeeperManager.getSensorAppRuleChecker().setUidPolicy(uid, configure.toSensorAppRuleCheckerParams());
        mPowerKeeperManager.getActiveStateController().setUidPolicy(uid, configure.toActiveStateControllerParams());
        mPowerKeeperManager.getBkGroundIdleRuleChecker().setUidPolicy(uid, configure.toBGIdleAppRuleCheckerParams());
        // The idle level is passed straight from the configure field and not through a params
        // conversion like the calls above.
        mPowerKeeperManager.getBkGroundIdleController().onSetUidIdleLevel(uid, configure.bgIdleLevel);
        if (isEnvReady) {
            mPowerKeeperManager.getDeviceIdleAppRuleChecker().setUidPolicy(uid, configure.toDeviceIdleAppRuleCheckerParams());
            mPowerKeeperManager.getAppIdleAppRuleChecker().setUidPolicy(uid, configure.toAppIdleAppRuleCheckerParams());
        }
        else {
            mPowerKeeperManager.getDataAppRuleChecker().setUidPolicy(uid, configure.toDataAppRuleCheckerParams());
            mPowerKeeperManager.getWifiAppRuleChecker().setUidPolicy(uid, configure.toWifiAppRuleCheckerParams());
        }
    }

    private void setActiveChecker(boolean enable) {
        if (enable) {
            mPowerKeeperManager.getAppActiveChecker().enable();
        } else {
            mPowerKeeperManager.getAppActiveChecker().disable();
        }
    }

    /**
     * With isEnvReady the network controller and the data and wifi checkers are left alone and
     * device-idle control is switched instead; the location, kill-process, active-state and
     * cluster parts follow the flag in both cases.
     */
    private void setNormalControl(boolean enable) {
        if (isEnvReady) {
            setDeviceIdleControl(enable);
        }
        else {
            if (enable) {
                mPowerKeeperManager.getNetworkController().enable();
                mPowerKeeperManager.getDataAppRuleChecker().enable();
                mPowerKeeperManager.getWifiAppRuleChecker().enable();
            } else {
                mPowerKeeperManager.getNetworkController().disable();
                mPowerKeeperManager.getDataAppRuleChecker().disable();
                mPowerKeeperManager.getWifiAppRuleChecker().disable();
            }
        }

        if (enable) {
            mPowerKeeperManager.getLocationAppRuleChecker().enable();
            mPowerKeeperManager.getKillProcessAppRuleChecker().enable();
            mPowerKeeperManager.getLocationController().enable();
            mPowerKeeperManager.getActiveStateController().enable();
            mPowerKeeperManager.getKillProcessController().enable();
            mPowerKeeperManager.getAppClusterController().enable();
        } else {
            mPowerKeeperManager.getLocationAppRuleChecker().disable();
            mPowerKeeperManager.getKillProcessAppRuleChecker().disable();
            mPowerKeeperManager.getLocationController().disable();
            mPowerKeeperManager.getActiveStateController().disable();
            mPowerKeeperManager.getKillProcessController().disable();
            mPowerKeeperManager.getAppClusterController().disable();
        }
    }

    private void setAlarmControl(boolean enable) {
        if (enable) {
            GeneralControl.getInstance(mContext).enableAlarmControl();
        } else {
            GeneralControl.getInstance(mContext).disableAlarmControl();
        }
    }

    /**
     * If the service is not registered the lookup gives null and nothing is sent, neither the
     * feature flag nor the parameters.
     */
    private void setBleScanBlockControl(boolean enable) {
        IWhetstoneActivityManager wam = IWhetstoneActivityManager.Stub.asInterface(
                ServiceManager.getService("whetstone.activity"));
        if (null != wam) {
            try {
                // A RemoteException here is logged and execution still goes on to send the
                // parameters below.
                wam.getPowerKeeperPolicy().setLeScanFeature(enable);
            } catch (RemoteException e) {
                Log.e(TAG, "IWhetstoneActivityManager work abnormal");
            }
            if (enable) {
                // A null or empty cloud parameter skips the parameter update and leaves only the
                // feature flag set.
                String param = GlobalFeatureConfigureHelper.getCloudBleScanBlockParam(mContext);
                if (null != param && !"".equals(param)) {
                    try {
                        JSONObject jo = new JSONObject(param);
                        // For example {"parolePeriodArray":[60000,120000]} becomes the long[]
                        // {60000, 120000}; an element that is not a number becomes 0 through
                        // optLong, and a missing key sends nothing.
                        JSONArray ja = jo.optJSONArray("parolePeriodArray");
                        if (null != ja) {
                            int len = ja.length();
                            long[] paroleArray = new long[len];
                            for (int i = 0; i < len; i++) {
                                paroleArray[i] = ja.optLong(i);
                            }
                            Bundle bundle = new Bundle();
                            bundle.putLongArray("parolePeriodArray", paroleArray);
                            if (DEBUG) {
                                Log.d(TAG, "setBleScanBlockControl, param = " + ja);
                            }
                            wam.getPowerKeeperPolicy().setLeScanParam(bundle);
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "IWhetstoneActivityManager work abnormal");
                    } catch (JSONException e) {
                        Log.e(TAG, "setBleScanBlockControl", e);
                    }
                }
            }
        }
    }

    /**
     * On enable the rule checker is switched on before the controller, and on disable the
     * controller is switched off first.
     */
    private void setFrozenControl(boolean enable) {
        if (enable) {
            mPowerKeeperManager.getFrozenAppRuleChecker().enable();
            mPowerKeeperManager.getFrozenAppController().enable();
        } else {
            mPowerKeeperManager.getFrozenAppController().disable();
            mPowerKeeperManager.getFrozenAppRuleChecker().disable();
        }
    }

    /**
     * Read-modify-write of the feedback feature mask that changes only bit 0x100 and writes only
     * when that bit actually changes.
     */
    private void setNetReachableControl(boolean enable) {
        try {
            if (mPowerKeeperManager == null
                    || mPowerKeeperManager.getFeedbackControlManager() == null) {
                Log.d(TAG, "invalid param mPowerKeeperManager = " + mPowerKeeperManager);
                return;
            }
            // 0x100 is the feature bit switched by this control
            int val = mPowerKeeperManager.getFeedbackControlManager().getControlFeature();
            if (enable) {
                // Since 0x100 is positive, the masked value is never negative, so "<= 0" holds
                // exactly when the bit is clear; for example val 0x3 becomes 0x103 on enable, and
                // 0x103 becomes 0x3 on disable.
                if ((val & 0x100) <= 0) {
                    val |= 0x100;
                    mPowerKeeperManager.getFeedbackControlManager().setControlFeature(val);
                }
            } else {
                if ((val & 0x100) != 0) {
                    val &= ~0x100;
                    mPowerKeeperManager.getFeedbackControlManager().setControlFeature(val);
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "setNetRechableControl", e);
        }
    }

    private void setSensorControl(boolean enable) {
        if (enable) {
            mPowerKeeperManager.getSensorAppRuleChecker().enable();
            mPowerKeeperManager.getSensorController().enable();
        } else {
            mPowerKeeperManager.getSensorAppRuleChecker().disable();
            mPowerKeeperManager.getSensorController().disable();
        }
    }

    /**
     * On enable the rule checker starts first, and on disable the BgIdle controller is stopped
     * first, before the checker and the BkGroundIdle controller.
     */
    private void setBGIdleControl(boolean enable) {
        if (enable) {
            mPowerKeeperManager.getBkGroundIdleRuleChecker().enable();
            mPowerKeeperManager.getBkGroundIdleController().enable();
            mPowerKeeperManager.getBgIdleController().enable();
        } else {
            mPowerKeeperManager.getBgIdleController().disable();
            mPowerKeeperManager.getBkGroundIdleRuleChecker().disable();
            mPowerKeeperManager.getBkGroundIdleController().disable();
        }
    }

    /**
     * Does nothing when isEnvReady is false; setNormalControl relies on this to route device-idle
     * control only on ready environments.
     */
    private void setDeviceIdleControl(boolean enable) {
        if (isEnvReady) {
            if (enable) {
                mPowerKeeperManager.getDeviceIdleAppRuleChecker().enable();
                mPowerKeeperManager.getDeviceIdleController().enable();
            } else {
                mPowerKeeperManager.getDeviceIdleController().disable();
                mPowerKeeperManager.getDeviceIdleAppRuleChecker().disable();
            }
        }
    }

    /**
     * Like setDeviceIdleControl, this does nothing when isEnvReady is false, so app idle and
     * standby are never switched on those devices.
     */
    private void setAppIdleControl(boolean enable) {
        if (isEnvReady) {
            if (enable) {
                mPowerKeeperManager.getAppIdleAppRuleChecker().enable();
                mPowerKeeperManager.getAppIdleController().enable();
                mPowerKeeperManager.getAppStandbyController().enable();
            } else {
                mPowerKeeperManager.getAppStandbyController().disable();
                mPowerKeeperManager.getAppIdleController().disable();
                mPowerKeeperManager.getAppIdleAppRuleChecker().disable();
            }
        }
    }

    /**
     * UserHandle.isApp accepts only uids whose app id is in the application range, so system uids
     * such as 1000 are never controlled.
     */
    private boolean isControlApp(int uid) {
        return UserHandle.isApp(uid);
    }

    private boolean isControlApp(ApplicationInfo applicationInfo) {
        return UserHandle.isApp(applicationInfo.uid);
    }

    /**
     * Presence of the key alone decides membership, since the stored value is always true.
     */
    private boolean isInSystemCoreList(int uid) {
        return mSystemCoreArray.indexOfKey(uid) >= 0;
    }

    private boolean isInSystemOtherList(int uid) {
        return mSystemOtherArray.indexOfKey(uid) >= 0;
    }

    /**
     * Works on a clone so the entry kept in mUserAppConfigure stays unmodified and can be pushed
     * again when the uid leaves the set; the user id comes from the uid and selects that user's
     * global status and the package's bgControl row.
     */
    private void setSystemCoreApp(PowerKeeperAppConfigure topPriorityConfigure) {
        PowerKeeperAppConfigure configure = topPriorityConfigure.clone();
        int userId = UserHandle.getUserId(topPriorityConfigure.getUid());
        String globalState = GlobalFeatureConfigureHelper.getUserConfigure(mContext,userId);
        String bgControl = UserConfigureHelper.getUserConfigureHelperByPkg(mContext,
                userId, topPriorityConfigure.getPackage()).getBgControl();
        configure.setScenarioAsSystemCoreException(bgControl, globalState);
        setAppConfigureUidPolicy(configure);
    }

    /**
     * Same steps as setSystemCoreApp except that the clone receives the other-exception scenario.
     */
    private void setSystemOtherApp(PowerKeeperAppConfigure topPriorityConfigure) {
        PowerKeeperAppConfigure configure = topPriorityConfigure.clone();
        int userId = UserHandle.getUserId(topPriorityConfigure.getUid());
        String globalState = GlobalFeatureConfigureHelper.getUserConfigure(mContext,userId);
        String bgControl = UserConfigureHelper.getUserConfigureHelperByPkg(mContext,
                userId, topPriorityConfigure.getPackage()).getBgControl();
        configure.setScenarioAsSystemOtherException(bgControl, globalState);
        setAppConfigureUidPolicy(configure);
    }

    /**
     * Negative uids and uids already in the set are ignored, so a repeated add does not re-push
     * policy; otherwise each user map is searched and the first entry with that uid gets the
     * core-exception policy.
     */
    final void addToSystemCoreListLocked(int uid) {
        if (uid >= 0 && mSystemCoreArray.indexOfKey(uid) < 0) {
            mSystemCoreArray.append(uid, true);
            for (int i = 0; i < mUserAppConfigure.size(); ++i) {
                Map<String, PowerKeeperAppConfigure> map = mUserAppConfigure.valueAt(i);
                for (Map.Entry<String, PowerKeeperAppConfigure> entry : map.entrySet()) {
                    PowerKeeperAppConfigure configure = entry.getValue();
                    if (uid == configure.getUid()) {
                        setSystemCoreApp(configure);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same as addToSystemCoreListLocked but for the other set; a uid already present here is left
     * untouched even if its policy changed since.
     */
    final void addToSystemOtherListLocked(int uid) {
        if (uid >= 0 && mSystemOtherArray.indexOfKey(uid) < 0) {
            mSystemOtherArray.append(uid, true);
            for (int i = 0; i < mUserAppConfigure.size(); ++i) {
                Map<String, PowerKeeperAppConfigure> map = mUserAppConfigure.valueAt(i);
                for (Map.Entry<String, PowerKeeperAppConfigure> entry : map.entrySet()) {
                    PowerKeeperAppConfigure configure = entry.getValue();
                    if (uid == configure.getUid()) {
                        setSystemOtherApp(configure);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only uids that were in the set are handled; the matching stored entry is pushed as it is
     * through setAppConfigureUidPolicy, without the exception adjustment.
     */
    final void removeFromSystemCoreListLocked(int uid) {
        if (uid >= 0 && mSystemCoreArray.indexOfKey(uid) >= 0) {
            mSystemCoreArray.delete(uid);
            for (int i = 0; i < mUserAppConfigure.size(); ++i) {
                Map<String, PowerKeeperAppConfigure> map = mUserAppConfigure.valueAt(i);
                for (Map.Entry<String, PowerKeeperAppConfigure> entry : map.entrySet()) {
                    PowerKeeperAppConfigure configure = entry.getValue();
                    if (uid == configure.getUid()) {
                        setAppConfigureUidPolicy(configure);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirror of removeFromSystemCoreListLocked for the other set; the stored, unadjusted configure
     * is pushed for the first matching entry in each user map.
     */
    final void removeFromSystemOtherListLocked(int uid) {
        if (uid >= 0 && mSystemOtherArray.indexOfKey(uid) >= 0) {
            mSystemOtherArray.delete(uid);
            for (int i = 0; i < mUserAppConfigure.size(); ++i) {
                Map<String, PowerKeeperAppConfigure> map = mUserAppConfigure.valueAt(i);
                for (Map.Entry<String, PowerKeeperAppConfigure> entry : map.entrySet()) {
                    PowerKeeperAppConfigure configure = entry.getValue();
                    if (uid == configure.getUid()) {
                        setAppConfigureUidPolicy(configure);
                        break;
                    }
                }
            }
        }
    }

    /**
     * On a cloud update only CloudUpdateHideMode.startUpdate is called; this class does not
     * rebuild anything here itself.
     */
    private final PowerKeeperInterface.ICloudUpdateListener mCloudUpdateListener =
        new PowerKeeperInterface.ICloudUpdateListener() {
            @Override
            public void onCloudUpdate() {
                CloudUpdateHideMode.startUpdate(mContext);
            }
        };

    private final PowerKeeperInterface.IUserStatusChangedListener mUserStatusChangedListener =
            new PowerKeeperInterface.IUserStatusChangedListener() {
                @Override
                public void onXSpaceStatusChange(int userId, boolean enable) {
                    synchronized (mLock) {
                        Log.i(TAG, "onXSpaceStatusChange, userId: " + userId + ", " + enable);
                        if (!enable) {
                            removeSpecialAppsLocked(userId);
                            removeUserAppConfigureLocked(userId);
                        }
                    }
                }
                @Override
                public void onUserForegroundStatusChange(int userId, boolean enable) {
                    Log.i(TAG, "onUserForegroundStatusChange, userId: " + userId + ", " + enable);
                }
                @Override
                public void onUserEnableStatusChange(int userId, boolean enable) {
                    synchronized (mLock) {
                        Log.i(TAG, "onUserEnableStatusChange, userId: " + userId + ", " + enable);
                        if (!enable) {
                            removeUserConfigure(userId);
                            if (mUserAppConfigure.indexOfKey(userId) >= 0) {
                                removeSpecialAppsLocked(userId);
                                removeUserAppConfigureLocked(userId);
                            }
                        }
                    }
                }
                @Override
                public void onUserRunningStatusChange(int userId, boolean isRunning) {
                    synchronized (mLock) {
                        Log.i(TAG, "onUserRunningStatusChange, userId: " + userId + ", " + isRunning);
                        if (!isRunning && mUserAppConfigure.indexOfKey(userId) >= 0) {
                            removeSpecialAppsLocked(userId);
                            removeUserAppConfigureLocked(userId);
                            Log.d(TAG, "onUserRunningStatusChange, Big Change, Reinit");
                            initLocked();
                        }
                    }
                }
            };

    private final PowerKeeperInterface.IPackageManagerListener mPackageReceiver =
            new PowerKeeperInterface.IPackageManagerListener() {
                @Override
                public void onRegistered() {

                }
                @Override
                public void onUserReadyPackageAdded(int userId, Map<String, Integer> map) {
                    synchronized (mLock) {
                        Log.i(TAG, "onUserReadyPackageAdded, userId: " + userId);
                        int xspaceUserId = mUserCheckManager.getXSpaceUserId();
                        if (DEBUG) {
                            Log.d(TAG, "onUserReadyPackageAdded, xspaceUserId: " + xspaceUserId);
                        }
                        if (userId == xspaceUserId) {
                            initXSpaceUserAppConfigureLocked();
                        } else {
                            initUserConfigure(userId);
                        }
                    }
                }

                @Override
                public void onPackageAdded(int userId, String pkgName, int uid) {
                    synchronized (mLock) {
                        if (DEBUG) {
                            Log.d(TAG, "onPackageAdded, userId: " + userId + " packageName: " + pkgName + " uid: " + uid);
                        }
                        if (isControlApp(uid)) {
                            int xspaceUserId = mUserCheckManager.getXSpaceUserId();
                            if (DEBUG) {
                                Log.d(TAG, "onPackageAdded, xspaceUserId: " + xspaceUserId);
                            }
                            if (userId == xspaceUserId) {
                                Map<String, PowerKeeperAppConfigure> map = mUserAppConfigure.get(userId);
                                if (map == null) {
                                    map = Maps.newHashMap();
                                    mUserAppConfigure.put(userId, map);
                                }
                                if (map.containsKey(pkgName)) {
                                    map.get(pkgName).clearResource();
                                    map.remove(pkgName);
                                }
                                int mainUserId = mUserCheckManager.getMainUserId();
                                Map<String, PowerKeeperAppConfigure> mainUserMap = mUserAppConfigure.get(mainUserId);
                                if (mainUserMap != null && mainUserMap.containsKey(pkgName)) {
                                    PowerKeeperAppConfigure configure = mainUserMap.get(pkgName);
                                    PowerKeeperAppConfigure xspaceConfigure = configure.clone();
                                    xspaceConfigure.setUid(uid);
                                    map.put(pkgName, xspaceConfigure);
                                    setUidPolicy(xspaceConfigure);
                                }
                            } else {
                                // For other users only a table row with the default
                                // background-control value is written here; mUserAppConfigure is
                                // left to the content-change path.
                                ContentValues values = new ContentValues();
                                values.put("userId", userId);
                                values.put("pkgName", pkgName);
                                values.put("bgControl", "miuiAuto");
                                ContentResolver resolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);
                                resolver.insert(UserConfigure.CONTENT_URI, values);
                            }
                        }
                    }
                }

                @Override
                public void onPackageRemoved(int userId, String pkgName, int uid) {
                    synchronized (mLock) {
                        if (DEBUG) {
                            Log.d(TAG, "onPackageRemoved, userId: " + userId + " packageName: " + pkgName + " uid: " + uid);
                        }
                        if (mUserAppConfigure.indexOfKey(userId) >= 0) {
                            Map<String, PowerKeeperAppConfigure> map = mUserAppConfigure.get(userId);
                            if (map.containsKey(pkgName)) {
                                map.get(pkgName).clearResource();
                                map.remove(pkgName);
                            }
                        }
                        if (userId != mUserCheckManager.getXSpaceUserId()) {
                            String[] selectionArgs = {String.valueOf(userId), pkgName};
                            ContentResolver resolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);
                            resolver.delete(UserConfigure.CONTENT_URI, "userId = ? AND pkgName = ?", selectionArgs);
                        }
                    }
                }

                @Override
                public void onUidRemoved(int uid, int framework) {

                }
            };

    /**
     * All fields below except the sets' contents are set in the constructor or at declaration;
     * maps and sets are read and changed only while mLock is held.
     */
    Context mContext;
    PowerKeeperManager mPowerKeeperManager;
    UserCheckManager mUserCheckManager;
    Object mLock;
    PowerKeeperInterface.CloudUpdateCallback mCloudUpdateCallback;
    PowerKeeperInterface.IMEChangedCallback mIMEChangedCallback;
    PowerKeeperInterface.WidgetChangedCallback mWidgetChangedCallback;
    PowerKeeperInterface.PackageManagerCallback mPackageManagerCallback;
    ContentObserver mContentObserver;
    protected PowerKeeperInterface.UserStatusChangedCallback mUserStatusChangedCallback;
    Handler mHandler;
    int[] mVpnUids;
    /**
     * userId to (package name to configure); XSpace maps hold clones of main-user entries that
     * carry XSpace uids.
     */
    SparseArray<Map<String, PowerKeeperAppConfigure>> mUserAppConfigure = new SparseArray<Map<String, PowerKeeperAppConfigure>>();
    /**
     * Holds one of the _STATE codes; written by initLocked and read by dump and the idle checks.
     */
    private int mConfigureState = 0;
    /**
     * userId to current IME uid; get(userId, -1) returns -1 when the user has no IME recorded.
     */
    SparseIntArray mUserIMEUid = new SparseIntArray();
    SparseArray<Integer[]> mUserWidgetUids = new SparseArray<Integer[]>();
    private SparseBooleanArray mSystemCoreArray;
    private SparseBooleanArray mSystemOtherArray;
    /**
     * null until the first initLocked, so the first call always pushes a state; after that
     * autoboxing yields the shared Boolean.TRUE and Boolean.FALSE, so != acts as a value
     * comparison and pushes only on a flip.
     */
    private Boolean mDeviceIdleEnabled = null;
    private Boolean mLightIdleEnabled = null;
    /**
     * Fixed in the constructor; chooses between the device-idle and the data and wifi control
     * paths everywhere below.
     */
    private boolean isEnvReady;

    /**
     * Both events are posted to the worker thread, so VPN changes run in order with the boot setup
     * and with other work posted to mHandler.
     */
    VpnTracker.StatusCallback mVpnStatusCallback = new VpnTracker.StatusCallback() {
        @Override
        public void onConnected(final int uid) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    synchronized (mLock) {
                        addToSystemCoreListLocked(uid);
                        Log.i(TAG, "Vpn connect, uid is " + uid);
                    }
                }
            });
        }
        @Override
        public void onDisconnected(final int uid) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    synchronized (mLock) {
                        Log.i(TAG, "Vpn disconnect, uid is " + uid);
                        removeFromSystemCoreListLocked(uid);
                    }
                }
            });
        }
    };

    /**
     * -1 on either side means no IME; for example user 0 switching from uid 10050 to 10077 removes
     * 10050 from the core set, which restores its plain policy, and then adds 10077.
     */
    private PowerKeeperInterface.IIMEChangedListener mIMEChangedListener = new PowerKeeperInterface.IIMEChangedListener() {

        @Override
        public void onIMEChange(int userId, int imeUid) {
            synchronized (mLock) {
                int oldIMEUid = mUserIMEUid.get(userId, -1);
                if (oldIMEUid != -1) {
                    Log.i(TAG, "userId is " + userId + ", Ime outdated, uid is " + oldIMEUid);
                    mUserIMEUid.delete(userId);
                    removeFromSystemCoreListLocked(oldIMEUid);
                }
                if (imeUid != -1) {
                    mUserIMEUid.put(userId, imeUid);
                    addToSystemCoreListLocked(imeUid);
                    Log.i(TAG, "userId is " + userId + ", Ime update, uid is " + imeUid);
                }
            }

        }
    };

    /**
     * The old widget uids are all removed from the other set before the new ones are added;
     * mUserWidgetUids is updated only when the new array is non-empty.
     */
    private PowerKeeperInterface.IWidgetChangedListener mWidgetChangedListener = new PowerKeeperInterface.IWidgetChangedListener() {

        @Override
        public void onWidgetChange(int userId, Integer[] widgetUids) {
            synchronized (mLock) {
                Integer[] oldWidgetUids = mUserWidgetUids.get(userId, null);
                if (oldWidgetUids != null && oldWidgetUids.length > 0) {
                    Log.i(TAG, "userId is " + userId + ", Widget outdated, uid is " + oldWidgetUids);
                    for (int uid : oldWidgetUids) {
                        removeFromSystemOtherListLocked(uid);
                    }
                }
                if (widgetUids != null && widgetUids.length > 0) {
                    mUserWidgetUids.put(userId, widgetUids);
                    for (int uid : widgetUids) {
                        addToSystemOtherListLocked(uid);
                    }
                    Log.i(TAG, "userId is " + userId + ", Widget update, uid is " + widgetUids);
                }
            }
        }
    };

    /**
     * Removes every network policy whose template match rule is 7, but only when at least one such
     * policy exists and hidden mode is off; a null policy list is logged and left as it is.
     */
    final void restoreToDefaultState() {
        if (DEBUG) {
            Log.d(TAG, "restoreToDefaultState");
        }
        final NetworkPolicy[] policies = NetworkPolicyManager.from(mContext).getNetworkPolicies();
        if (policies == null) {
            Log.e(TAG, "restoreToDefaultState: getNetworkPolicies is null");
            return;
        }
        boolean noRestricted = true;
        for (int i = 0; i < policies.length; i++) {
            if (policies[i].template.getMatchRule() == 7) {
                noRestricted = false;
            }
        }
        if (noRestricted) {
            Log.i(TAG, "restoreToDefaultState: No need wifi is no restricted");
            return;
        }
        boolean enableOldHiddenMode = GlobalFeatureConfigureHelper.getConfigureStatusBoolean(mContext);
        if (enableOldHiddenMode) {
            Log.i(TAG, "restoreToDefaultState: No need hidden mode is enabled");
            return;
        }

        ArrayList<NetworkPolicy> newPolicies = Lists.newArrayList();
        newPolicies.clear();
        for (int i = 0; i < policies.length; i++) {
            if (policies[i].template.getMatchRule() != 7) {
                newPolicies.add(policies[i]);
            }
        }
        Log.i(TAG, "" + newPolicies.size());
        // The filtered list replaces the whole policy set, so every policy whose rule is not 7 is
        // written back unchanged.
        NetworkPolicy[] newPolicyArray = newPolicies.toArray(new NetworkPolicy[newPolicies.size()]);
        NetworkPolicyManager.from(mContext).setNetworkPolicies(newPolicyArray);
    }

    /**
     * Builds one "userId <> ?" term per enabled user joined with AND; for enabled users {0, 10}
     * the selection is "userId <> ? AND userId <> ?" with args {"0","10"}, which deletes rows of
     * any other user.
     */
    final void initUserConfigure() {
        if (DEBUG) {
            Log.d(TAG, "initUserConfigure");
        }
        int[] enabledUsers = mUserCheckManager.getEnabledUsers();

        //delete all redundant users data
        String selection = "userId <> ?";
        String[] selectionArgs = new String[enabledUsers.length];
        for (int i = 0; i < enabledUsers.length; i++) {
            selectionArgs[i] = Integer.toString(enabledUsers[i]);
            Log.i(TAG, "selectionArgs is " + selectionArgs[i]);
            if ((i + 1) < enabledUsers.length) {
                selection += " AND userId <> ?";
            }
        }
        Log.i(TAG, "selection is " + selection);
        ContentResolver contentResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);
        contentResolver.delete(UserConfigure.CONTENT_URI, selection, selectionArgs);

        // The same selection is rebuilt for the global table because selection and selectionArgs
        // were reassigned above.
        selection = "userId <> ?";
        selectionArgs = new String[enabledUsers.length];
        for (int i = 0; i < enabledUsers.length; i++) {
            selectionArgs[i] = Integer.toString(enabledUsers[i]);
            Log.i(TAG, "selectionArgs is " + selectionArgs[i]);
            if ((i + 1) < enabledUsers.length) {
                selection += " AND userId <> ?";
            }
        }
        Log.i(TAG, "selection is " + selection);
        contentResolver.delete(GlobalFeatureConfigure.CONTENT_URI, selection, selectionArgs);

        //init configure of each running user
        int[] users = mUserCheckManager.getRunningUsers();
        // Only running users are resynced; enabled users that are not running keep their rows as
        // they are.
        for (int i = 0; i < users.length; ++i) {
            initUserConfigure(users[i]);
        }
    }

    /**
     * Makes this user's table rows match the installed controllable packages; a query failure
     * aborts the whole sync, including the global reset at the end.
     */
    final void initUserConfigure(int userId) {
        if (DEBUG) {
            Log.d(TAG, "initUserConfigure, userId = " + userId);
        }
        ContentResolver contentResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);

        // query pkgName of the user from user table
        String projection[] = new String[] { "pkgName" };
        String selectionArgs[] = new String[] { Integer.toString(userId) };
        Set<String> userTablePackageSet = new HashSet<String>();
        Cursor cursor = null;
        try {
            cursor = contentResolver
                    .query(UserConfigure.CONTENT_URI, projection,
                            "userId = ?",
                            selectionArgs, null);
        } catch (Exception e) {
            Log.e(TAG, "initUserConfigure", e);
            return;
        }
        // A null or empty cursor leaves the table package set empty, so every controllable package
        // is then inserted.
        if (cursor != null && cursor.getCount() > 0) {
            int columnIndex = cursor.getColumnIndex("pkgName");
            while (cursor != null && cursor.moveToNext()) {
                userTablePackageSet.add(cursor.getString(columnIndex));
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        //get package list of the user
        Map<String, Integer> packageUidMap = mPowerKeeperManager.getPackageUidsMap(userId);


        //get control package list
        Set<String> controlPackageSet = new HashSet<String>();
        // Group state is reset on every call, then each group head present for this user records
        // its uid, so the lookups below see only this user's uids.
        PreSetGroup.initGroup();
        for (String pkg : packageUidMap.keySet()) {
            if (PreSetGroup.isGroupHead(pkg)) {
                PreSetGroup.setGroupUid(pkg, packageUidMap.get(pkg));
            }
        }
        for (String pkg : packageUidMap.keySet()) {
            int uid = packageUidMap.get(pkg);
            if (!isControlApp(uid)) {
                continue;
            }
            // A package whose uid belongs to a group is represented by that group's head; for
            // example two packages sharing a group uid give one row, under the head's name.
            if (PreSetGroup.isGroupUid(uid)) {
                controlPackageSet.add(PreSetGroup.getGroupHead(uid));
            } else {
                controlPackageSet.add(pkg);
            }
        }

        //delete removed packages
        for (String pkg : userTablePackageSet) {
            if (!controlPackageSet.contains(pkg)) {
                String whereArgs[] = new String[2];
                whereArgs[0] = Integer.toString(userId);
                whereArgs[1] = pkg;
                if (DEBUG) {
                    Log.d(TAG, "delete " + pkg);
                }

                contentResolver.delete(
                        UserConfigure.CONTENT_URI,
                        "userId = ? AND pkgName = ?", whereArgs);
            }
        }

        //insert added packages
        ContentValues contentValues = new ContentValues();
        for (String pkg : controlPackageSet) {
            if (!userTablePackageSet.contains(pkg)) {
                if (DEBUG) {
                    Log.d(TAG, "insert " + pkg);
                }

                contentValues.put("userId", userId);
                contentValues.put("pkgName", pkg);
                contentValues.put("bgControl", "miuiAuto");
                contentResolver.insert(UserConfigure.CONTENT_URI, contentValues);
            }
        }

        // reset the user's global configure, keeping only its "userConfigureStatus"
        Bundle globalBundle = GlobalFeatureConfigureHelper.queryGlobalConfigure(mContext, userId);
        // A user with no stored status gets "enhance" by default; every other global key for the
        // user is dropped when the bundle is rewritten.
        String configureStatus = "enhance";
        if (globalBundle.containsKey("userConfigureStatus")) {
            configureStatus = globalBundle.getString("userConfigureStatus");
        }
        globalBundle.clear();
        globalBundle.putString("userConfigureStatus", configureStatus);
        GlobalFeatureConfigureHelper.insertGlobalConfigure(mContext, userId, globalBundle);
    }

    /**
     * Releases every entry's resources before the maps are emptied, then removes all users,
     * leaving mUserAppConfigure empty.
     */
    private void clearUserAppConfigureLocked() {
        for (int i = 0; i < mUserAppConfigure.size(); ++i) {
            Map<String, PowerKeeperAppConfigure> map = mUserAppConfigure.valueAt(i);
            for (Map.Entry<String, PowerKeeperAppConfigure> entry : map.entrySet()) {
                PowerKeeperAppConfigure configure = entry.getValue();
                configure.clearResource();
            }
            map.clear();
        }
        mUserAppConfigure.clear();
    }

    /**
     * Rebuilds everything from the tables: merged status, control switches, per-uid policies and
     * idle states; callers hold mLock.
     */
    final void initLocked() {
        boolean isHiddenControlEnable = GlobalFeatureConfigureHelper.getConfigureStatusBoolean(mContext);
        Bundle cloudFeatureBundle = GlobalFeatureConfigureHelper.queryGlobalConfigure(mContext);
        if (isHiddenControlEnable) {
            int[] runningUsers = mUserCheckManager.getRunningUsers();
            String configureStatus = null;
            // the strongest status among running users wins
            for (int i = 0; i < runningUsers.length; ++i) {
                int userId = runningUsers[i];
                String configureStatusTemp = GlobalFeatureConfigureHelper.getUserConfigure(mContext, userId);
                // A stored "normal" is rewritten to "enhance" both in the table and for this
                // merge, so the merged status is never "normal" coming from here.
                if (configureStatusTemp.equals("normal")) {
                    configureStatusTemp = "enhance";
                    GlobalFeatureConfigureHelper.setUserConfigure(mContext, userId, configureStatusTemp);
                }
                // Merge keeps the strongest status seen: "disable" and "enhance" give "enhance",
                // "enhance" and "ultimate" give "ultimate", and "ultimate" and "disable" give
                // "ultimate".
                if (configureStatus != null) {
                    if (configureStatus.equals("disable")) {
                        configureStatus = configureStatusTemp;
                    } else if (configureStatus.equals("normal")) {
                        if (configureStatusTemp.equals("disable"))  {
                            configureStatusTemp = configureStatus;
                        }
                    } else if (configureStatus.equals("enhance")) {
                        if (!configureStatusTemp.equals("ultimate"))  {
                            configureStatusTemp = configureStatus;
                        }
                    } else {
                        configureStatusTemp = configureStatus;
                    }
                }
                configureStatus = configureStatusTemp;
            }
            boolean frozenSupport = false;
            boolean normalCloudFeatureSupport = false;
            boolean broadcastAlarmSupport = false;
            boolean sensorSupport = false;
            boolean bleScanBlockSupport = false;
            boolean appIdleSupport = false;
            // Read in every state, so the net-reachable bit can be on even when the merged status
            // is "disable".
            boolean netRechableSupport = GlobalFeatureConfigureHelper.getCloudNetRechableConfigure(cloudFeatureBundle);
            boolean bgIdleSupport = false;
            // "disable" leaves every cloud feature false; any other value reads them from the
            // cloud bundle and starts at NORMAL_STATE, and only "enhance" or "ultimate" add frozen
            // control and raise the state.
            if (configureStatus.equals("disable")) {
                mConfigureState = DISABLE_STATE;
            } else {
                appIdleSupport = GlobalFeatureConfigureHelper.getCloudAppIdleConfigure(cloudFeatureBundle);
                normalCloudFeatureSupport = GlobalFeatureConfigureHelper.getCloudFeatureConfigure(cloudFeatureBundle);
                broadcastAlarmSupport = GlobalFeatureConfigureHelper.getCloudBroadcastAlarmConfigure(cloudFeatureBundle);
                sensorSupport = GlobalFeatureConfigureHelper.getCloudSensorConfigure(cloudFeatureBundle);
                bleScanBlockSupport = GlobalFeatureConfigureHelper.getCloudBleScanBlockConfigure(cloudFeatureBundle);
                bgIdleSupport = GlobalFeatureConfigureHelper.getCloudBGIdleConfigure(mContext);
                mConfigureState = NORMAL_STATE;
            }
            if (configureStatus.equals("enhance")) {
                frozenSupport = GlobalFeatureConfigureHelper.getCloudFrozenConfigure(cloudFeatureBundle);
                mConfigureState = ENHANCE_STATE;
            } else if (configureStatus.equals("ultimate")) {
                frozenSupport = GlobalFeatureConfigureHelper.getCloudFrozenConfigure(cloudFeatureBundle);
                mConfigureState = ULTIMATE_STATE;
            }
            // The active checker runs if any of normal, alarm, frozen or app-idle control is on;
            // sensor, BLE and background-idle support do not count toward it.
            if (!normalCloudFeatureSupport && !broadcastAlarmSupport
                    && !frozenSupport && !appIdleSupport) {
                setActiveChecker(false);
            } else {
                setActiveChecker(true);
            }
            setNormalControl(normalCloudFeatureSupport);
            setBleScanBlockControl(bleScanBlockSupport);
            setAlarmControl(broadcastAlarmSupport);
            setFrozenControl(frozenSupport);
            setSensorControl(sensorSupport);
            setAppIdleControl(appIdleSupport);
            setNetReachableControl(netRechableSupport);
            setBGIdleControl(bgIdleSupport);
            // Maps are rebuilt after the controls are switched, so the new per-uid policies reach
            // checkers already in their new state; the old entries' resources are released first.
            clearUserAppConfigureLocked();
            initRunningUserAppConfigureLocked();
            initXSpaceUserAppConfigureLocked();
        } else {
            // With hidden control off every control, including the net-reachable bit, is switched
            // off and the maps are released without being rebuilt.
            clearUserAppConfigureLocked();
            mConfigureState = DISABLE_STATE;
            setNormalControl(false);
            setBleScanBlockControl(false);
            setAlarmControl(false);
            setFrozenControl(false);
            setAppIdleControl(false);
            setSensorControl(false);
            setActiveChecker(false);
            setNetReachableControl(false);
            setBGIdleControl(false);
        }
        // Device idle needs the cloud flag, hidden control on and a state of 2 or more; for
        // example NORMAL_STATE (1) keeps it off even when the cloud enables it.
        Boolean enabled = GlobalFeatureConfigureHelper.getCloudDeviceIdleConfigure(cloudFeatureBundle)
                && isHiddenControlEnable && mConfigureState >= 2;
        if (mDeviceIdleEnabled != enabled) {
            mDeviceIdleEnabled = enabled;
            Log.d(TAG,"setDeviceidleState = " + mDeviceIdleEnabled);
            DeviceIdlePolicyHelper.getInstance(mContext).setDeviceidleState(mDeviceIdleEnabled);
        }

        enabled = GlobalFeatureConfigureHelper.getCloudLightIdleConfigure(cloudFeatureBundle)
                && isHiddenControlEnable && mConfigureState >= 2;
        if (mLightIdleEnabled != enabled) {
            mLightIdleEnabled = enabled;
            Log.d(TAG,"setLightidleState = " + mLightIdleEnabled);
            DeviceIdlePolicyHelper.getInstance(mContext).setDeviceLightIdleState(mLightIdleEnabled);
        }
        // Runs at the end of every initLocked, after both idle states have been updated.
        notifyProfile();
    }

    private void notifyProfile() {
        // Writes an event log entry carrying the profile file path.
        EventLog.writeEvent(1990201, "/data/data/com.miui.powerkeeper/files/profile.conf");
    }

    /**
     * Each running user's map is replaced with a fresh one from createMap, and every entry is
     * pushed through setUidPolicy so the exception sets still apply.
     */
    private void initRunningUserAppConfigureLocked() {
        int[] users = mUserCheckManager.getRunningUsers();
        for (int i = 0; i < users.length; ++i) {
            int userId = users[i];
            Map<String, PowerKeeperAppConfigure> map = PowerKeeperAppConfigure.createMap(mContext, userId);
            mUserAppConfigure.put(userId, map);
            for (Map.Entry<String, PowerKeeperAppConfigure> entry : map.entrySet()) {
                PowerKeeperAppConfigure configure = entry.getValue();
                setUidPolicy(configure);
            }
        }
    }

    /**
     * Does nothing unless XSpace is running; otherwise a new empty map always replaces the XSpace
     * entry, even if the main user has no map.
     */
    final void initXSpaceUserAppConfigureLocked() {
        boolean runningXUser = mUserCheckManager.isXSpaceRunning();
        if (!runningXUser) {
            return;
        }
        int xspaceUserId = mUserCheckManager.getXSpaceUserId();
        int mainUserId = mUserCheckManager.getMainUserId();
        Map<String, PowerKeeperAppConfigure> mainUserMap = mUserAppConfigure.get(mainUserId);
        Map<String, PowerKeeperAppConfigure> xspaceUserMap = Maps.newHashMap();
        mUserAppConfigure.put(xspaceUserId, xspaceUserMap);
        if (mainUserMap != null) {
            Map<String, Integer> xspaceUserPackageMap =
                    mPowerKeeperManager.getPackageUidsMap(xspaceUserId);
            for (String tempPackageName : xspaceUserPackageMap.keySet()) {
                int tempUid = xspaceUserPackageMap.get(tempPackageName);
                if (!isControlApp(tempUid)) {
                    continue;
                }
                // A package installed in XSpace but absent from the main user's map is logged and
                // gets no configure, since XSpace entries are built only as clones.
                if (!mainUserMap.containsKey(tempPackageName)) {
                    Log.e(TAG, "initXSpaceUserAppConfigureLocked, " + tempPackageName + " not existed in main space");
                } else {
                    PowerKeeperAppConfigure configure = mainUserMap.get(tempPackageName);
                    PowerKeeperAppConfigure xspaceConfigure = configure.clone();
                    xspaceConfigure.setUid(tempUid);
                    xspaceUserMap.put(tempPackageName, xspaceConfigure);
                }
            }

            // Policies are pushed only after the map is complete, so each uid is pushed once.
            for (Map.Entry<String, PowerKeeperAppConfigure> entry : xspaceUserMap.entrySet()) {
                PowerKeeperAppConfigure configure = entry.getValue();
                setUidPolicy(configure);
            }
        }
    }

    /**
     * Releases the user's entries and removes the user key; a user with no map only has the absent
     * key deleted.
     */
    final void removeUserAppConfigureLocked(int userId) {
        Map<String, PowerKeeperAppConfigure> map = mUserAppConfigure.get(userId);
        if (map != null) {
            for (Map.Entry<String, PowerKeeperAppConfigure> entry : map.entrySet()) {
                PowerKeeperAppConfigure configure = entry.getValue();
                configure.clearResource();
            }
            map.clear();
        }
        mUserAppConfigure.delete(userId);
    }

    /**
     * Deletes the user's rows from both tables but does not touch the in-memory maps, which
     * callers remove separately.
     */
    final void removeUserConfigure(int userId) {
        if (DEBUG) {
            Log.d(TAG, "removeUserConfigure, userId = " + userId);
        }
        ContentResolver contentResolver =
                ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);

        //delete records from user table
        String whereArgs[] = new String[1];
        whereArgs[0] = Integer.toString(userId);
        contentResolver.delete(
                UserConfigure.CONTENT_URI,
                "userId = ?", whereArgs);

        //delete records from globalControlTable
        String thereArgs[] = new String[1];
        thereArgs[0] = Integer.toString(userId);
        contentResolver.delete(
                GlobalFeatureConfigure.CONTENT_URI,
                "userId = ?", thereArgs);
    }

    /**
     * Drops the user's IME and widget uids from the exception sets so their stored policies are
     * pushed again unadjusted; only the IME record is deleted from its map here.
     */
    final void removeSpecialAppsLocked(int userId) {
        if (DEBUG) {
            Log.d(TAG, "removeSpecialAppsLocked, userId = " + userId);
        }
        // IME outdated
        int oldIMEUid = mUserIMEUid.get(userId, -1);
        if (oldIMEUid != -1) {
            Log.i(TAG, "userId is " + userId + ", Ime outdated, uid is " + oldIMEUid);
            mUserIMEUid.delete(userId);
            removeFromSystemCoreListLocked(oldIMEUid);
        }
        // Widget outdated
        Integer[] oldWidgetUids = mUserWidgetUids.get(userId, null);
        if (oldWidgetUids != null && oldWidgetUids.length > 0) {
            Log.i(TAG, "userId is " + userId + ", Widget outdated, uid is " + oldWidgetUids);
            for (int uid : oldWidgetUids) {
                removeFromSystemOtherListLocked(uid);
            }
        }
    }
}
