/*
 * Tracks, for each app uid, whether it is in the foreground, in a background grace period ("in
 * timer") or timed out, and publishes a property bitmask plus an active flag per uid to the app
 * active provider table. enable() starts a background HandlerThread and registers listeners for
 * screen, foreground activity, alarm, app-active, user, package, VPN, IME and navigation events.
 * It then seeds the bitmask from the current VPN, IME, navigation, system-app and user noRestrict
 * data and publishes each uid. Event handlers check isEnabled, update the AppState kept in
 * mUidAppState and call updateRuleForUidLocked, which writes to the table only when the bitmask
 * changed. Delay timers run through MessageHandler, and disable() undoes enable() by unregistering
 * and nulling the callbacks that enable() created.
 */
package com.miui.powerkeeper.controller;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.android.internal.util.IndentingPrintWriter;
import com.miui.powerkeeper.AppActiveChecker;
import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.PowerKeeperInterface.AlarmHappenCallback;
import com.miui.powerkeeper.PowerKeeperInterface.AppActiveChangedCallback;
import com.miui.powerkeeper.PowerKeeperInterface.ForegroundActivitiesChangedCallback;
import com.miui.powerkeeper.PowerKeeperInterface.IAlarmHappenListener;
import com.miui.powerkeeper.PowerKeeperInterface.IAppActiveChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.IForegroundActivitiesChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.IIMEChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.IMEChangedCallback;
import com.miui.powerkeeper.PowerKeeperInterface.INavigatingChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.IPackageManagerListener;
import com.miui.powerkeeper.PowerKeeperInterface.IScreenChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.IUserStatusChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.NavigatingChangedCallback;
import com.miui.powerkeeper.PowerKeeperInterface.PackageManagerCallback;
import com.miui.powerkeeper.PowerKeeperInterface.ScreenChangedCallback;
import com.miui.powerkeeper.PowerKeeperInterface.UserStatusChangedCallback;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.UserCheckManager;
import com.miui.powerkeeper.compat.ContentObserverCompat;
import com.miui.powerkeeper.generalcontrol.VpnTracker;
import com.miui.powerkeeper.provider.AppActiveConfigure;
import com.miui.powerkeeper.provider.UserConfigure;
import com.miui.powerkeeper.provider.UserConfigureHelper;
import com.miui.powerkeeper.utils.PackageUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

public class ActiveStateController {
    /**
     * Set by the constructor, either to the class's simple name or to a caller-chosen name. It is
     * also the name of the handler thread and is read by MessageHandler for its log lines.
     */
    protected String TAG;
    protected static final boolean DEBUG = Build.IS_DEBUGGABLE;
    /**
     * Values of AppState.appRunningState. A new AppState starts at STATE_BACKGROUND_TIMEOUT, and
     * only STATE_BACKGROUND_IN_TIMER sets bit 0x20 in updateRuleForUidLocked.
     */
    protected static final int STATE_FOREGROUND = 0;
    protected static final int STATE_BACKGROUND_IN_TIMER = 1;
    protected static final int STATE_BACKGROUND_TIMEOUT = 2;

    /**
     * Policies come from the KEY_POLICY bundle entry. The state updates in this class treat
     * ENABLE_ALWAYS and DISABLE_ALWAYS the same way: leaving the foreground times out at once.
     * WITH_DELAY waits periodMsAfterBackground, and WITH_APP_ACTIVE follows AppActiveChecker.
     */
    public static final int POLICY_CONTROL_ENABLE_ALWAYS = 0;
    public static final int POLICY_CONTROL_DISABLE_ALWAYS = 1;
    public static final int POLICY_CONTROL_WITH_DELAY = 2;
    public static final int POLICY_CONTROL_WITH_APP_ACTIVE = 3;
    public static final String KEY_POLICY = "POLICY";
    /**
     * The bundle holds the delay in whole minutes, and AppState turns it into milliseconds. A
     * negative value means an open-ended timer for which no timeout message is posted while the
     * screen is on.
     */
    public static final String KEY_DELAY_PERIOD_MINUTE = "DELAY_PERIOD_MINUTE";

    public static final int RULE_ALLOW_APP = 0;
    public static final int RULE_RESTRICT_APP = 1;

    /**
     * Has the same value as MessageHandler's private constant, because MessageHandler posts these
     * messages and onMessageHandler dispatches them.
     */
    private static final int MSG_DELAY_TIMER_OUT = 1;

    private static final int TYPE_USER_APP_ID = 1;

    static final UriMatcher sMatcher;

    static {
        // Only single rows of the user configure table, such as userTable/42, give
        // TYPE_USER_APP_ID. Any other changed URI gives NO_MATCH, and onContentChange ignores it.
        sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sMatcher.addURI("com.miui.powerkeeper.configure", "userTable/#", TYPE_USER_APP_ID);
    }

    /*
     * AppState.property bits: 0x1 system app, 0x2 user no-restrict, 0x4 VPN,
     * 0x8 IME, 0x10 navigating, 0x20 background in timer
     */
    final Object mLock = new Object();
    private UserCheckManager mUserCheckManager;
    private AppActiveChecker mAppActiveChecker;
    /**
     * Set and cleared under mLock by enable() and disable(). The event handlers read it first and
     * drop events that arrive while the controller is disabled.
     */
    boolean isEnabled = false;
    /**
     * Screen state last read by updateForScreenChangedLocked. The screen listeners compare it with
     * the manager's current value, so repeated reports of the same state cause no rescan of all
     * uids.
     */
    volatile boolean mScreenOn; /* isScreenOn flag */
    /**
     * Keyed by uid and filled lazily by getAppStateLocked. It is cleared on enable and disable,
     * and entries go away when a uid is removed or its user stops.
     */
    private SparseArray<AppState> mUidAppState = new SparseArray<AppState>();
    /**
     * Maps a user id to the uid of that user's current input method, so that bit 0x8 can be taken
     * off the old uid when the input method changes.
     */
    SparseIntArray mUserIMEUid = new SparseIntArray();
    /**
     * Set of uids reported as navigating. Membership decides whether a start or stop report is
     * new; enable() replaces it with the array the manager returns.
     */
    SparseBooleanArray mNavigatingUids = new SparseBooleanArray();
    /**
     * Uids whose user configure row has bgControl equal to noRestrict. It mirrors bit 0x2, so that
     * onContentChange only republishes a uid when its setting actually flips.
     */
    SparseBooleanArray mUserNoRestrictUids = new SparseBooleanArray();
    /**
     * Handler on the thread that enable() starts. Posted Runnables and timer messages run there,
     * and the field is null while disabled.
     */
    Handler mHandler;
    MessageHandler mMessageHandler;
    Context mContext;

    /**
     * Built with a null Handler. onContentChange therefore moves the actual work onto mHandler
     * before it touches any state.
     */
    private ContentObserver mContentObserver = new ContentObserverCompat(null) {
        public void onChange(boolean selfChange, Uri uri) {
            ActiveStateController.this.onContentChange(selfChange, uri);
        }
    };

    /* User status callback */
    private UserStatusChangedCallback mUserStatusChangedCallback;

    /**
     * A user that becomes disabled or stops running loses its uid states, provider rows and IME
     * entry. An XSpace status going off drops the uid states only, and foreground changes are
     * ignored.
     */
    private IUserStatusChangedListener mUserStatusChangedListener = new IUserStatusChangedListener() {
        public void onUserForegroundStatusChange(int userId, boolean foregroundStatus) {
            //nothing to do here.
        }

        public void onUserEnableStatusChange(int userId, boolean enableStatus) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) Log.v(TAG, "still disabled");
                    return;
                }

                if (!enableStatus) {
                    // Deleting the IME entry as well keeps a later IME change for this user from
                    // recreating a state for the removed uid through getAppStateLocked.
                    updateForUserRemovedLocked(userId);
                    mUserIMEUid.delete(userId);
                }
            }
        }

        public void onUserRunningStatusChange(int userId, boolean runningStatus) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) Log.v(TAG, "still disabled");
                    return;
                }

                if (!runningStatus) {
                    updateForUserRemovedLocked(userId);
                    mUserIMEUid.delete(userId);
                }
            }
        }

        public void onXSpaceStatusChange(int userId, boolean xSpaceStatus) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) Log.v(TAG, "still disabled");
                    return;
                }

                if (!xSpaceStatus) {
                    updateForUserRemovedLocked(userId);
                }
            }
        }
    };

    /* VpnStatusCallback */
    private VpnTracker.StatusCallback mVpnStatusCallback = new VpnTracker.StatusCallback() {
        @Override
        public void onConnected(final int uid) {
            // VPN events are moved onto mHandler before mLock is taken. If disable() runs in
            // between, the isEnabled check inside the Runnable drops the event.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLock) {
                        if (!isEnabled) {
                            if (DEBUG) Log.v(TAG, "still disabled");
                            return;
                        }

                        // getAppStateLocked creates a default state if this uid has none yet, so a
                        // VPN uid seen for the first time is still marked and published.
                        getAppStateLocked(uid).property |= 0x4;
                        updateRuleForUidLocked(getAppStateLocked(uid));
                        Log.i(TAG, "Vpn connect, uid is " + uid);
                    }
                }
            });
        }

        @Override
        public void onDisconnected(final int uid) {
            mHandler.post(new Runnable() {
                public void run() {
                    synchronized (mLock) {
                        if (!isEnabled) {
                            if (DEBUG) Log.v(TAG, "still disabled");
                            return;
                        }

                        Log.i(TAG, "Vpn disconnect, uid is " + uid);
                        getAppStateLocked(uid).property = getAppStateLocked(uid).property & ~0x4;
                        updateRuleForUidLocked(getAppStateLocked(uid));
                    }
                }
            });
        }

    };

    /* InputMethod Listener */
    private IIMEChangedListener mIMEChangedListener = new IIMEChangedListener() {
        public void onIMEChange(int userId, int imeId) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) Log.v(TAG, "still disabled");
                    return;
                }

                // A value of -1 means no input method has been recorded for this user.
                int mOldIMEUid = mUserIMEUid.get(userId, -1);
                if (mOldIMEUid != -1) {
                    Log.i(TAG, "Ime outdated, uid is " + mOldIMEUid);
                    // The old uid loses bit 0x8 before the new one gains it. If imeId equals the
                    // old uid, the bit is cleared, published, then set and published again.
                    getAppStateLocked(mOldIMEUid).property = getAppStateLocked(mOldIMEUid).property & ~0x8;
                    updateRuleForUidLocked(getAppStateLocked(mOldIMEUid));
                }
                // imeId is used as a uid key for getAppStateLocked, and -1 means there is no input
                // method to mark.
                if (imeId != -1) {
                    mUserIMEUid.put(userId, imeId);
                    getAppStateLocked(imeId).property |= 0x8;
                    updateRuleForUidLocked(getAppStateLocked(imeId));
                    Log.i(TAG, "Ime update, uid is " + imeId);
                }
            }
        }
    };

    /* Navigating Callback */
    private INavigatingChangedListener mNavigatingChangedListener = new INavigatingChangedListener() {
        @Override
        public void onNavigatingChange(int uid, boolean isNavigating) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) Log.v(TAG, "still disabled");
                    return;
                }

                if (isNavigating) {
                    // A uid is only marked when it is not already in mNavigatingUids, so duplicate
                    // start reports do not republish.
                    if (mNavigatingUids.indexOfKey(uid) < 0) {
                        Log.i(TAG, "Navigating start, uid is " + uid);
                        mNavigatingUids.put(uid, true);
                        getAppStateLocked(uid).property |= 0x10;
                        updateRuleForUidLocked(getAppStateLocked(uid));
                    }
                } else {
                    // A stop report for a uid that was never recorded as navigating is ignored.
                    if (mNavigatingUids.indexOfKey(uid) >= 0) {
                        Log.i(TAG, "Navigating stop, uid is " + uid);
                        mNavigatingUids.delete(uid);
                        getAppStateLocked(uid).property = getAppStateLocked(uid).property & ~0x10;
                        updateRuleForUidLocked(getAppStateLocked(uid));
                    }
                }
            }
        }
    };

    /* Foreground activities listener */
    private IForegroundActivitiesChangedListener mProcessObserver = new IForegroundActivitiesChangedListener() {
        @Override
        public void onForegroundActivitiesChanged(int uid, boolean foregroundActivities) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) Log.v(TAG, "still disabled");
                    return;
                }
                // All of the policy logic lives in updateStateForFgUidChangedLocked; this listener
                // only adds the enabled check under mLock.
                updateStateForFgUidChangedLocked(uid, foregroundActivities);
            }
        }
    };

    /* ScreenChangedCallback */
    private IScreenChangedListener mScreenReceiver = new IScreenChangedListener() {
        @Override
        public void onScreenChanged(boolean isOn) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) Log.v(TAG, "still disabled");
                    return;
                }

                // Compares the cached mScreenOn with the manager's current screen state. Only a
                // real change rescans every known uid.
                if (mScreenOn != mPowerKeeperManager.isScreenOn()) {
                    updateForScreenChangedLocked();
                }
            }
        }

        @Override
        public void onRegistered(boolean isOn) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) Log.v(TAG, "still disabled");
                    return;
                }

                // Applies the same check as onScreenChanged, so a screen change that happened
                // after enable() read the state is still picked up.
                if (mScreenOn != mPowerKeeperManager.isScreenOn()) {
                    updateForScreenChangedLocked();
                }
            }
        }
    };

    private IPackageManagerListener mPackageReceiver = new IPackageManagerListener() {
        @Override
        public void onUidRemoved(int action, int uid) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) Log.v(TAG, "still disabled");
                    return;
                }

                // Uid removal is the only package event that matters here. It cancels the uid's
                // timer, drops its state and deletes its provider row.
                updateForUidRemovedLocked(uid);
            }
        }

        @Override
        public void onPackageRemoved(int action, String packageName, int uid) {
            //nothing to do on this.
        }

        @Override
        public void onPackageAdded(int action, String packageName, int uid) {
            //nothing to do on this.
        }

        @Override
        public void onUserReadyPackageAdded(int action, Map packageInfoMap) {
            //nothing to do on this.
        }

        @Override
        public void onRegistered() {
            //nothing to do on this.
        }
    };

    /* Alarm Callback */
    private IAlarmHappenListener mAlarmHappenListener = new IAlarmHappenListener() {
        @Override
        public void onAlarmHappen(long elapsedRealtime_ms) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) Log.v(TAG, "still disabled");
                    return;
                }

                if (DEBUG) Log.d(TAG, "onAlarmHappen, elapsedRealtime = " + elapsedRealtime_ms + "ms");
                // Handler delays count uptime, which stops in deep sleep, while MessageHandler
                // keeps deadlines in elapsed realtime. This alarm path fires every timer whose
                // deadline is at or before the alarm time.
                mMessageHandler.onAlarm(elapsedRealtime_ms);
            }
        }
    };

    /* app active listener */
    private IAppActiveChangedListener mAppActiveChangedListener = new IAppActiveChangedListener() {
        @Override
        public void onAppActiveChange(int uid, boolean activeStatus) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) Log.v(TAG, "still disabled");
                    return;
                }
                // Only uids under WITH_APP_ACTIVE that are not in the foreground react to this
                // change; see updateStateForUidActiveChangedLocked.
                updateStateForUidActiveChangedLocked(uid, activeStatus);
            }
        }
    };

    /**
     * These wrappers pair mHandler with a listener. enable() creates them, and disable()
     * unregisters them, calls clearStatus and sets them to null.
     */
    private AlarmHappenCallback mAlarmHappenCallback;
    private AppActiveChangedCallback mAppActiveChangedCallback;
    private IMEChangedCallback mIMEChangedCallback;
    private NavigatingChangedCallback mNavigatingChangedCallback;
    private PackageManagerCallback mPackageManagerCallback;
    private ScreenChangedCallback mScreenChangedCallback;
    private ForegroundActivitiesChangedCallback mForegroundActivitiesChangedCallback;
    PowerKeeperManager mPowerKeeperManager;
    /**
     * Snapshot of the VPN uids taken at enable(). Only entries greater than zero get bit 0x4.
     */
    private int[] mVpnUids;

    /**
     * Fetches the user check manager now. The app active checker is fetched later, in enable().
     */
    public ActiveStateController(Context context, PowerKeeperManager powerKeeperManager) {
        TAG = ActiveStateController.class.getSimpleName();
        mContext = context;
        mPowerKeeperManager = powerKeeperManager;
        mUserCheckManager = mPowerKeeperManager.getUserCheckManager();
    }

    /**
     * Works like the first constructor but takes the log tag from the caller; the same name also
     * labels the handler thread.
     */
    public ActiveStateController(Context context, PowerKeeperManager powerKeeperManager, String name) {
        mContext = context;
        mPowerKeeperManager = powerKeeperManager;
        mUserCheckManager = mPowerKeeperManager.getUserCheckManager();
        TAG = name;
    }

    /**
     * A second call only logs. All of the seeding runs under mLock, so listener callbacks that
     * take the lock wait until every seeded uid has been published.
     */
    public void enable() {
        synchronized (mLock) {
            if (isEnabled) {
                if (DEBUG) Log.v(TAG, "already enabled");
                return;
            } else {
                Log.i(TAG, "enable");
                isEnabled = true;
            }

            // Starts with an empty map and an empty provider table, so rows left from an earlier
            // enabled period do not linger.
            mUidAppState.clear();
            clearAppActiveTable();

            mAppActiveChecker = mPowerKeeperManager.getAppActiveChecker();

            /* new Handler */
            HandlerThread handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            // Only plain messages reach this callback, while posted Runnables run directly.
            // onMessageHandler handles just MSG_DELAY_TIMER_OUT.
            mHandler = new Handler(looper, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    return onMessageHandler(msg);
                }
            });
            mMessageHandler = new MessageHandler(this,mHandler);

            /* initialize Screen state */
            updateForScreenChangedLocked();

            // Every provider call in this class uses the owner user's resolver, so one table holds
            // the rows for uids of all users.
            ContentResolver contentResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);

            /* Callback init */
            mPackageManagerCallback = new PackageManagerCallback(mHandler, mPackageReceiver);
            mScreenChangedCallback = new ScreenChangedCallback(mHandler,mScreenReceiver);
            mForegroundActivitiesChangedCallback = new ForegroundActivitiesChangedCallback(mHandler, mProcessObserver);
            mAlarmHappenCallback = new AlarmHappenCallback(mHandler, mAlarmHappenListener);
            mAppActiveChangedCallback  = new AppActiveChangedCallback(mHandler, mAppActiveChangedListener);
            mUserStatusChangedCallback = new UserStatusChangedCallback(mHandler, mUserStatusChangedListener);

            mPowerKeeperManager.registerPackageChangedListener(mPackageManagerCallback);
            mPowerKeeperManager.registerScreenChangedListener(mScreenChangedCallback);
            mPowerKeeperManager.registerForegroundActivitiesChangedListener(mForegroundActivitiesChangedCallback);
            mPowerKeeperManager.registerAlarmListener(mAlarmHappenCallback);
            mAppActiveChecker.registerAppActiveChangeListener(mAppActiveChangedCallback);
            mUserCheckManager.registerUserStatusChangeListener(mUserStatusChangedCallback);

            mIMEChangedCallback = new IMEChangedCallback(mHandler, mIMEChangedListener);
            mNavigatingChangedCallback = new NavigatingChangedCallback(mHandler, mNavigatingChangedListener);

            // The VPN callback is registered without a Handler wrapper, which is why its methods
            // post to mHandler themselves.
            mPowerKeeperManager.registerVpnStatusCallback(mVpnStatusCallback);
            mPowerKeeperManager.registerIMEChangeListener(mIMEChangedCallback);
            mPowerKeeperManager.registerNavigatingChangedListener(mNavigatingChangedCallback);
            /* Content Observer */
            contentResolver.registerContentObserver(UserConfigure.CONTENT_URI, true,
                    mContentObserver);

            /* init mVpn */
            mVpnUids = mPowerKeeperManager.getCurrentVpn();
            // Uids of zero or below returned by the manager are skipped.
            for (int uid : mVpnUids) {
                if (uid > 0) getAppStateLocked(uid).property |= 0x4;
            }

            /* init mIME */
            int[] userIds = mUserCheckManager.getRunningUsers();
            for (int i = 0; i < userIds.length; i++) {
                int userId = userIds[i];
                // Only running users are seeded. A current IME value of zero or below is treated
                // as none and leaves the map without an entry for that user.
                int currentIME = mPowerKeeperManager.getCurrentIME(userId);
                if (currentIME > 0) {
                    mUserIMEUid.put(userId, currentIME);
                    getAppStateLocked(currentIME).property |= 0x8;
                }
            }

            /* init navigating uids */
            mNavigatingUids = mPowerKeeperManager.getNavigatingUids();
            // From here on the field refers to the array the manager returned, and the navigation
            // listener updates that same instance.
            if (mNavigatingUids.size() > 0) {
                for (int i = 0, size = mNavigatingUids.size(); i < size; i++) {
                    getAppStateLocked(mNavigatingUids.keyAt(i)).property |= 0x10;
                }
            }

            /* init system app */
            List<ApplicationInfo> applicationInfos = PackageUtil.getAllApps(mContext);
            for (ApplicationInfo appInfo : applicationInfos) {
                // Bit 0x1 only goes into the published property; it never feeds the active flag
                // computed in updateRuleForUidLocked.
                if (PackageUtil.isSystemApp(appInfo)) {
                    getAppStateLocked(appInfo.uid).property |= 0x1;
                }
            }

            /* init user nocontrol list */
            mUserNoRestrictUids.clear();
            // Reads every user configure row. A row whose bgControl is noRestrict adds its
            // package's uid to mUserNoRestrictUids and sets bit 0x2, while a null or any other
            // value leaves the uid untouched.
            Cursor cursor = contentResolver.query(UserConfigure.CONTENT_URI, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                int pkgNameIndex = cursor.getColumnIndex("pkgName");
                int bgControlIndex = cursor.getColumnIndex("bgControl");
                String pkgName = cursor.getString(pkgNameIndex);
                int uid = PackageUtil.getUidByPackageName(mContext, pkgName);

                boolean isRestrict = false;

                // The null check must come first, because getString on a null column gives null
                // and calling equals on it would throw.
                if (!cursor.isNull(bgControlIndex) && cursor.getString(bgControlIndex).equals("noRestrict")) {
                    isRestrict = true;
                }

                if (isRestrict) {
                    mUserNoRestrictUids.put(uid, true);
                    getAppStateLocked(uid).property |= 0x2;
                }
            }
            if (cursor != null) cursor.close();

            /* update status */
            for (int i = 0, N = mUidAppState.size(); i < N; i++) {
                updateRuleForUidLocked(mUidAppState.valueAt(i));
            }
        }
    }

    /**
     * Mirror of enable(): it drops all state and the provider table, unregisters every listener
     * and the observer, then stops the handler thread. It relies on enable() having created the
     * callback fields and runs under mLock, so no locked handler runs halfway through the
     * teardown.
     */
    public void disable() {
        synchronized (mLock) {
            if (!isEnabled) {
                if (DEBUG) Log.v(TAG, "still disabled");
                return;
            } else {
                Log.i(TAG, "disable");
                isEnabled = false;
            }

            mUidAppState.clear();
            clearAppActiveTable();
            ContentResolver contentResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);

            mNavigatingUids.clear();
            mUserIMEUid.clear();
            mUserNoRestrictUids.clear();

            /* UnRegisterCallback */
            mPowerKeeperManager.unregisterVpnStatusCallback(mVpnStatusCallback);
            mPowerKeeperManager.unregisterIMEChangeListener(mIMEChangedCallback);
            mPowerKeeperManager.unregisterNavigatingChangedListener(mNavigatingChangedCallback);
            contentResolver.unregisterContentObserver(mContentObserver);
            mIMEChangedCallback.clearStatus();
            mIMEChangedCallback = null;

            mNavigatingChangedCallback.clearStatus();
            mNavigatingChangedCallback = null;

            mUserCheckManager.unregisterUserStatusChangeListener(mUserStatusChangedCallback);
            mAppActiveChecker.unregisterAppActiveChangeListener(mAppActiveChangedCallback);
            mPowerKeeperManager.unregisterAlarmListener(mAlarmHappenCallback);
            mPowerKeeperManager.unregisterForegroundActivitiesChangedListener(mForegroundActivitiesChangedCallback);
            mPowerKeeperManager.unregisterScreenChangedListener(mScreenChangedCallback);
            mPowerKeeperManager.unregisterPackageChangedListener(mPackageManagerCallback);

            mPackageManagerCallback.clearStatus();
            mPackageManagerCallback = null;
            mScreenChangedCallback.clearStatus();
            mScreenChangedCallback = null;
            mForegroundActivitiesChangedCallback.clearStatus();
            mForegroundActivitiesChangedCallback = null;
            mAlarmHappenCallback.clearStatus();
            mAlarmHappenCallback = null;
            mAppActiveChangedCallback.clearStatus();
            mAppActiveChangedCallback = null;
            mUserStatusChangedCallback.clearStatus();
            mUserStatusChangedCallback = null;
            mAppActiveChecker = null;

            /* release Handler */
            mMessageHandler.onDestory();
            mMessageHandler = null;
            // Drops any queued work, including Runnables posted by setUidPolicy and
            // onContentChange. Quitting the Looper then ends the thread started in enable(), and
            // mHandler stays null until the next enable().
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quit();
            mHandler = null;
        }
    }

    public void setUidPolicy(final int uid, final Bundle policyBundle) {
        // Uids outside the application range are refused at once. An accepted policy is applied
        // later on mHandler, and updateUidPolicyUnchecked checks isEnabled again because disable()
        // may run before the Runnable does.
        if (!UserHandle.isApp(uid)) {
            if (DEBUG) Log.e(TAG, "cannot apply policy to UID " + uid);
            return;
        }
        synchronized (mLock) {
            if (!isEnabled) {
                if (DEBUG) Log.v(TAG, "still disabled");
                return;
            }

            mHandler.post(new Runnable() {
                public void run() {
                    updateUidPolicyUnchecked(uid, policyBundle);
                }
            });
        }
    }

    public Bundle getUidPolicy(int uid) {
        synchronized (mLock) {
            // For a uid with no state yet, this creates a default one, so the answer is
            // DISABLE_ALWAYS with a delay of 0.
            return getAppStateLocked(uid).getParam();
        }
    }

    /**
     * Prints the provider's rows rather than the in-memory map, with property in binary. For
     * example, property 0x28 (IME plus in timer) prints as 0b101000, next to the stored active
     * string.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] dargs) {
        IndentingPrintWriter ipw = new IndentingPrintWriter(pw, "  ");
        ipw.println("#######dump Active State Info#######");
        String[] projection = new String[]{
                "uid",
                "property",
                "active"
        };
        ContentResolver contentResolver = ContextHelper.getContentResolverForUser(mContext,UserHandle.OWNER);
        Cursor cursor = contentResolver.query(AppActiveConfigure.CONTENT_URI,projection,null,null,null);

        while (cursor != null && cursor.moveToNext()) {
            int uidIndex = cursor.getColumnIndex("uid");
            int propertyIndex = cursor.getColumnIndex("property");
            int activeIndex = cursor.getColumnIndex("active");

            int uid = cursor.getInt(uidIndex);
            int property = cursor.getInt(propertyIndex);
            String active = cursor.getString(activeIndex);

            ipw.print("uid: " + uid);
            ipw.print(" property: 0b" + Integer.toBinaryString(property));
            ipw.print(" active: " + active);
            ipw.println();
        }
        if (cursor != null) cursor.close();

        ipw.println("end#######dump Active State Info#######end");
    }

    final void onContentChange(boolean selfChange, final Uri uri) {
        // The work runs on mHandler. For a single user configure row it reloads that row and flips
        // bit 0x2 and mUserNoRestrictUids only when the noRestrict state has really changed.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isEnabled) {
                    if (DEBUG) Log.v(TAG, "still disabled");
                    return;
                }
                switch (sMatcher.match(uri)) {
                    case TYPE_USER_APP_ID:
                        synchronized (mLock) {
                            Cursor cursor = ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER).query(uri, null, null, null, null);
                            // A null or empty cursor leaves all state untouched.
                            boolean fetchEnd = cursor == null || cursor.getCount() == 0;
                            if (!fetchEnd) {
                                UserConfigureHelper configure = UserConfigureHelper.createFirstFromTable(cursor);
                                String pkgName = configure.getPackageName();
                                int userId = configure.getUserId();

                                int bgControlIndex = cursor.getColumnIndex("bgControl");

                                // Uses the row's own user id, so the uid resolves to the package
                                // in that user.
                                int uid = PackageUtil.getUidByPackageName(mContext, pkgName, userId);

                                boolean isRestrict = configure.getBgControl().equals("noRestrict");

                                AppState appState;
                                // Example: when a row changes to noRestrict for a uid not in the
                                // set, the uid is added, gets 0x2 and is republished. The same
                                // noRestrict row reported again finds the uid already present and
                                // does nothing.
                                if (isRestrict && mUserNoRestrictUids.indexOfKey(uid) < 0) {
                                    mUserNoRestrictUids.put(uid, true);
                                    appState = getAppStateLocked(uid);
                                    appState.property |= 0x2;
                                    updateRuleForUidLocked(appState);
                                } else if (!isRestrict && mUserNoRestrictUids.indexOfKey(uid) >= 0) {
                                    appState = getAppStateLocked(uid);
                                    appState.property = appState.property & ~0x2;
                                    updateRuleForUidLocked(appState);
                                    mUserNoRestrictUids.delete(uid);
                                }
                            }
                            if (cursor != null) cursor.close();
                        }
                        break;
                }
            }
        });
    }

    /**
     * The uid comes from the AppState carried in msg.obj. Returning true consumes the timer
     * message, even when disabled, while false for any other what lets Handler fall back to its
     * own handleMessage.
     */
    final boolean onMessageHandler(Message msg){
        switch (msg.what) {
            case MSG_DELAY_TIMER_OUT:
                int uid = ((AppState) msg.obj).uid;
                synchronized (mLock) {
                    if (!isEnabled) {
                        if (DEBUG) Log.v(TAG, "still disabled");
                        return true;
                    }
                    updateStateForTimeOutLocked(uid);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * The bundle is applied, and the uid is re-evaluated only when the policy or delay differ from
     * before. Resending the same bundle, for example WITH_DELAY with 5 minutes twice, keeps any
     * running timer. backupParam copies just those two fields for the comparison.
     */
    final void updateUidPolicyUnchecked(int uid, Bundle bundle) {
        if (DEBUG) Log.d(TAG, "updateUidPolicyUnchecked, uid: " + uid + " bundle: " + bundle);
        synchronized (mLock) {
            if (!isEnabled) {
                if (DEBUG) Log.v(TAG, "updateUidPolicyUnchecked, still disabled");
                return;
            }

            AppState appState = getAppStateLocked(uid);
            AppState backupState = appState.backupParam();
            appState.setParam(bundle);
            if (!appState.compareParam(backupState)) {
                updateStateForUidResetPolicyLocked(uid);
            }
        }
    }

    final void updateForScreenChangedLocked() {
        // Reads the screen state once, then re-evaluates each known uid. The loop only looks up
        // uids already in the map, so the map size fixed in N does not change during the loop.
        mScreenOn = mPowerKeeperManager.isScreenOn();
        if (DEBUG) Log.d(TAG, "updateForScreenChangedLocked, mScreenOn = " + mScreenOn);
        for (int i = 0, N = mUidAppState.size(); i < N; i++) {
            updateStateForScreenChangedLocked(mUidAppState.keyAt(i));
        }
    }

    final void updateForUserRemovedLocked(int userId) {
        if (DEBUG) Log.v(TAG, "updateForUserRemovedLocked, userId=" + userId);
        // The matching uids are collected into a separate array first, because
        // updateForUidRemovedLocked removes entries from mUidAppState and would shift the indexes
        // of a live scan.
        SparseBooleanArray uids = new SparseBooleanArray();
        for (int i = 0, N = mUidAppState.size(); i < N; i++) {
            if (UserHandle.getUserId(mUidAppState.keyAt(i)) == userId) {
                uids.put(mUidAppState.keyAt(i), true);
            }
        }
        for (int i = 0, N = uids.size(); i < N; i++) {
            updateForUidRemovedLocked(uids.keyAt(i));
        }
    }

    final void updateForUidRemovedLocked(int uid) {
        if (DEBUG) Log.v(TAG, "updateForUidRemovedLocked, uid=" + uid);
        // Has to run before the state is removed. Messages are matched by the AppState instance,
        // and after removal getAppStateLocked would create a fresh state, leaving the old message
        // queued.
        mMessageHandler.removeMessages(uid);
        mUidAppState.remove(uid);
        removeUidState(uid);
    }

    // for foreground activities changes
    final void updateStateForFgUidChangedLocked(int uid, boolean foreground) {
        // With the screen on, a foreground report cancels any timer and sets FOREGROUND. A uid
        // leaving FOREGROUND is handled by policy: WITH_DELAY with a positive period starts a
        // timer (5 minutes posts a message in 300000 ms), a period of 0 times out at once, and a
        // negative period stays in timer with no message. WITH_APP_ACTIVE stays in timer while the
        // checker reports active, and both ALWAYS policies time out.
        if (!isUidValidForRules(uid)) return;
        if (DEBUG) Log.d(TAG, "updateStateForFgUidChangedLocked: uid = " + uid + " foreground = " + foreground);
        AppState appState = this.getAppStateLocked(uid);

        if (mScreenOn) {
            if (foreground) {
                this.mMessageHandler.removeMessages(uid);
                appState.setStateToFOREGROUND();
            } else {
                if (appState.appRunningState == STATE_FOREGROUND) {
                    this.mMessageHandler.removeMessages(uid);
                    if (appState.policy == POLICY_CONTROL_WITH_DELAY) {
                        if (appState.periodMsAfterBackground > 0) {
                            appState.resetStateToBACKGROUNDINTIMER();
                            this.mMessageHandler.sendMessageDelayed(uid,appState.periodMsAfterBackground);
                        } else if (appState.periodMsAfterBackground == 0) {
                            appState.setStateToBACKGROUNDTIMEOUT();
                        } else { /* appState.periodMsAfterBackground < 0 */
                            appState.resetStateToBACKGROUNDINTIMER();
                        }
                    } else if (appState.policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                        if (isUidActive(uid)) {
                            appState.resetStateToBACKGROUNDINTIMER();
                        } else {
                            appState.setStateToBACKGROUNDTIMEOUT();
                        }
                    } else { /* POLICY_CONTROL_ENABLE_ALWAYS & POLICY_CONTROL_DISABLE_ALWAYS */
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.appRunningState == STATE_BACKGROUND_IN_TIMER) {
                    // A uid already in timer changes only under WITH_APP_ACTIVE, where it times
                    // out once it is no longer active; a running WITH_DELAY timer keeps going.
                    if (appState.policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                        if (!isUidActive(uid)) {
                            appState.setStateToBACKGROUNDTIMEOUT();
                        }
                    }
                } else if (appState.appRunningState == STATE_BACKGROUND_TIMEOUT) {
                    /* appState.appRunningState == STATE_BACKGROUND_TIMEOUT, do nothing */
                }
            }
        } else {
            // With the screen off, the foreground flag is not consulted and a FOREGROUND uid is
            // handled as if it had left the foreground. Unlike the screen-on path, a zero or
            // negative delay times out at once.
            if (appState.appRunningState == STATE_FOREGROUND) {
                this.mMessageHandler.removeMessages(uid);
                if (appState.policy == POLICY_CONTROL_WITH_DELAY) {
                    if (appState.periodMsAfterBackground > 0) {
                        appState.resetStateToBACKGROUNDINTIMER();
                        this.mMessageHandler.sendMessageDelayed(uid,appState.periodMsAfterBackground);
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                    if (isUidActive(uid)) {
                        appState.resetStateToBACKGROUNDINTIMER();
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else { /* POLICY_CONTROL_ENABLE_ALWAYS & POLICY_CONTROL_DISABLE_ALWAYS */
                    appState.setStateToBACKGROUNDTIMEOUT();
                }
            } else if (appState.appRunningState == STATE_BACKGROUND_IN_TIMER) {
                // Turning the screen off ends an open-ended WITH_DELAY timer (negative period),
                // but leaves a positive one to its message or alarm.
                if (appState.policy == POLICY_CONTROL_WITH_DELAY) {
                    if (appState.periodMsAfterBackground < 0) {
                        this.mMessageHandler.removeMessages(uid);
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                    if (!isUidActive(uid)) {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else {  /* POLICY_CONTROL_ENABLE_ALWAYS & POLICY_CONTROL_DISABLE_ALWAYS */
                    // ENABLE_ALWAYS and DISABLE_ALWAYS uids still in timer time out while the
                    // screen is off.
                    appState.setStateToBACKGROUNDTIMEOUT();
                }
            } else if (appState.appRunningState == STATE_BACKGROUND_TIMEOUT) {
                /* appState.appRunningState == STATE_BACKGROUND_TIMEOUT, do nothing */
            }
        }
        // Called even when no state moved; updateRuleForUidLocked skips the write if the property
        // is unchanged.
        updateRuleForUidLocked(appState);
    }

    private void updateStateForScreenChangedLocked(int uid) {
        // When the screen turns on, only uids the manager reports as foreground return to
        // FOREGROUND, and the others keep their state and timers. When it turns off, the same
        // choices apply as in the screen-off half of updateStateForFgUidChangedLocked.
        if (!isUidValidForRules(uid)) return;
        AppState appState = this.getAppStateLocked(uid);
        if (mScreenOn) {
            if (isUidForegroundLocked(uid)) {
                this.mMessageHandler.removeMessages(uid);
                appState.setStateToFOREGROUND();
            }
        } else {
            if (appState.appRunningState == STATE_FOREGROUND) {
                this.mMessageHandler.removeMessages(uid);
                if (appState.policy == POLICY_CONTROL_WITH_DELAY) {
                    if (appState.periodMsAfterBackground > 0) {
                        appState.resetStateToBACKGROUNDINTIMER();
                        this.mMessageHandler.sendMessageDelayed(uid, appState.periodMsAfterBackground);
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                    if (isUidActive(uid)) {
                        appState.resetStateToBACKGROUNDINTIMER();
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else { /* POLICY_CONTROL_ENABLE_ALWAYS & POLICY_CONTROL_DISABLE_ALWAYS */
                    appState.setStateToBACKGROUNDTIMEOUT();
                }
            } else if (appState.appRunningState == STATE_BACKGROUND_IN_TIMER) {
                if (appState.policy == POLICY_CONTROL_WITH_DELAY) {
                    if (appState.periodMsAfterBackground < 0) {
                        this.mMessageHandler.removeMessages(uid);
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                    if (!isUidActive(uid)) {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else {  /* POLICY_CONTROL_ENABLE_ALWAYS & POLICY_CONTROL_DISABLE_ALWAYS */
                    appState.setStateToBACKGROUNDTIMEOUT();
                }
            } else if (appState.appRunningState == STATE_BACKGROUND_TIMEOUT) {
                /* appState.appRunningState == STATE_BACKGROUND_TIMEOUT, do nothing */
            }
        }
        updateRuleForUidLocked(appState);
    }

    private void updateStateForUidResetPolicyLocked(int uid) {
        // Cancels any timer first, then re-enters the state the new policy gives to a uid that has
        // just left the foreground. Both FOREGROUND and in-timer uids are re-evaluated, so a
        // WITH_DELAY timer restarts from the full period.
        if (!isUidValidForRules(uid)) return;
        if (DEBUG) Log.d(TAG, "updateStateForUidResetPolicyLocked, uid = " + uid);
        boolean isFg = isUidForegroundLocked(uid);
        AppState appState = getAppStateLocked(uid);
        this.mMessageHandler.removeMessages(uid);
        if (mScreenOn) {
            if (isFg) {
                appState.setStateToFOREGROUND();
            } else {
                // Example: switching an in-timer uid to WITH_DELAY with 10 minutes posts a new
                // 600000 ms timer, whatever time was left on the old one.
                if (appState.appRunningState == STATE_FOREGROUND || appState.appRunningState == STATE_BACKGROUND_IN_TIMER) {
                    if (appState.policy == POLICY_CONTROL_WITH_DELAY) {
                        if (appState.periodMsAfterBackground > 0) {
                            appState.resetStateToBACKGROUNDINTIMER();
                            this.mMessageHandler.sendMessageDelayed(uid,appState.periodMsAfterBackground);
                        } else if (appState.periodMsAfterBackground == 0) {
                            appState.setStateToBACKGROUNDTIMEOUT();
                        } else { /* appState.periodMsAfterBackground < 0 */
                            appState.resetStateToBACKGROUNDINTIMER();
                        }
                    } else if (appState.policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                        if (isUidActive(uid)) {
                            appState.resetStateToBACKGROUNDINTIMER();
                        } else {
                            appState.setStateToBACKGROUNDTIMEOUT();
                        }
                    } else { /* POLICY_CONTROL_ENABLE_ALWAYS & POLICY_CONTROL_DISABLE_ALWAYS */
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.appRunningState == STATE_BACKGROUND_TIMEOUT) {
                    // A timed-out uid stays timed out, and the new policy takes effect the next
                    // time the uid leaves the foreground.
                    appState.setStateToBACKGROUNDTIMEOUT();
                }
            }
        } else {
            // With the screen off, a zero or negative WITH_DELAY period times out at once instead
            // of staying in timer.
            if (appState.appRunningState == STATE_FOREGROUND || appState.appRunningState == STATE_BACKGROUND_IN_TIMER) {
                if (appState.policy == POLICY_CONTROL_WITH_DELAY) {
                    if (appState.periodMsAfterBackground > 0) {
                        appState.resetStateToBACKGROUNDINTIMER();
                        this.mMessageHandler.sendMessageDelayed(uid,appState.periodMsAfterBackground);
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.policy == POLICY_CONTROL_WITH_APP_ACTIVE) {
                    if (isUidActive(uid)) {
                        appState.resetStateToBACKGROUNDINTIMER();
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else { /* POLICY_CONTROL_ENABLE_ALWAYS & POLICY_CONTROL_DISABLE_ALWAYS */
                    appState.setStateToBACKGROUNDTIMEOUT();
                }

            } else if (appState.appRunningState == STATE_BACKGROUND_TIMEOUT) {
                appState.setStateToBACKGROUNDTIMEOUT();
            }
        }
        updateRuleForUidLocked(appState);
    }

    /**
     * Acts only on WITH_DELAY uids that are still in timer. A late message for a uid that returned
     * to the foreground or changed policy is ignored. removeMessages also clears the stored
     * deadline, so onAlarm will not fire it again.
     */
    private void updateStateForTimeOutLocked(int uid) {
        AppState appState = this.getAppStateLocked(uid);
        this.mMessageHandler.removeMessages(uid);
        if (appState.policy == POLICY_CONTROL_WITH_DELAY &&
                appState.appRunningState == STATE_BACKGROUND_IN_TIMER) {
            if (DEBUG) Log.d(TAG, "updateStateForTimeOutLocked, uid: " + uid);
            appState.setStateToBACKGROUNDTIMEOUT();
            updateRuleForUidLocked(appState);
        }
    }

    final void updateStateForUidActiveChangedLocked(int uid, boolean active) {
        // Only WITH_APP_ACTIVE uids outside the foreground follow the checker: active moves the
        // uid into timer (bit 0x20), and inactive times it out. Foreground uids are left to
        // foreground events.
        if (!isUidValidForRules(uid)) return;
        AppState appState = this.getAppStateLocked(uid);
        if (appState.policy == POLICY_CONTROL_WITH_APP_ACTIVE &&
                appState.appRunningState != STATE_FOREGROUND) {
            if (DEBUG) Log.d(TAG, "updateStateForUidActiveChangedLocked, uid: " + uid + " active: " + active);
            if (active) {
                appState.resetStateToBACKGROUNDINTIMER();
            } else {
                appState.setStateToBACKGROUNDTIMEOUT();
            }
            updateRuleForUidLocked(appState);
        }
    }

    final void updateRuleForUidLocked(AppState appState) {
        int uid = appState.uid;
        // Bit 0x20 is derived from the running state each time, so state changes reach the
        // published property only through this method.
        if (appState.appRunningState == STATE_BACKGROUND_IN_TIMER) {
            appState.property |= 0x20;
        } else {
            appState.property = appState.property & ~0x20;
        }

        // property_record holds the last value written. Equal values skip the provider write,
        // which makes repeated calls cheap.
        if (appState.property_record == appState.property) {
            return;
        }

        if (DEBUG) Log.d(TAG, "updateRuleForUidLocked, uid = " + uid + " property = " + appState.property);
        appState.property_record = appState.property;

        // Any of the IME, navigating, VPN or in-timer bits makes the uid active, while the system
        // and noRestrict bits alone do not. Example: 0x5 (VPN plus system) publishes true, and 0x3
        // publishes false.
        boolean active = (appState.property & 0x8) != 0
                || (appState.property & 0x10) != 0
                || (appState.property & 0x4) != 0
                || (appState.property & 0x20) != 0;
        setUidState(uid, appState.property, active);
    }

    /**
     * Stores active as the string true or false, which dump prints back unchanged.
     */
    private void setUidState(int uid, int property, boolean active) {
        ContentResolver contentResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("property", property);
        if (active) {
            values.put("active", "true");
        } else {
            values.put("active", "false");
        }
        contentResolver.insert(AppActiveConfigure.CONTENT_URI, values);
    }

    /**
     * Deletes every row of the app active table.
     */
    private void clearAppActiveTable() {
        ContentResolver contentResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);
        contentResolver.delete(AppActiveConfigure.CONTENT_URI, null, null);
    }

    /**
     * Deletes only the row addressed by the uid appended to the table URI.
     */
    private void removeUidState(int uid) {
        ContentResolver contentResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);
        contentResolver.delete(ContentUris.withAppendedId(
                AppActiveConfigure.CONTENT_URI, uid), null, null);
    }

    final AppState getAppStateLocked(int uid) {
        // Creates a default AppState on the first lookup, so callers never get null. This is also
        // how new uids enter mUidAppState, even when only reading.
        if (mUidAppState.get(uid) == null) {
            AppState mAppState = new AppState(this,uid);
            mUidAppState.put(uid,mAppState);
        }
        return mUidAppState.get(uid);
    }

    private boolean isUidValidForRules(int uid) {
        // Accepts only uids whose app id is in the application range.
        return UserHandle.isApp(uid);
    }

    private boolean isUidForegroundLocked(int uid) {
        // Asks the manager for the uid's current foreground state instead of reading
        // appRunningState.
        return mPowerKeeperManager.isUidForeground(uid);
    }

    private boolean isUidActive(int uid) {
        // mAppActiveChecker is set only while enabled, so this is reached only from enabled paths.
        return mAppActiveChecker.getAppActive(uid);
    }


}
