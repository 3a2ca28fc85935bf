/*
 * Tracks, per app uid, whether the app counts as active and posts a callback to registered
 * listeners whenever that verdict changes. Each uid has an AppState that moves between foreground,
 * background-in-timer and background-timeout, driven by foreground-activity, screen, alarm, user
 * and uid-removal events from PowerKeeperManager and by per-uid policy bundles. An app is inactive
 * only once it has reached background-timeout and is not flagged by an external content provider,
 * whose flags are cached in mUidOtherActive. All per-uid state is guarded by mLock, and enable()
 * must run first because it creates the handler thread that timers, policy updates and observers
 * use.
 */
package com.miui.powerkeeper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseLongArray;

import com.android.internal.os.BackgroundThread;
import com.android.internal.util.IndentingPrintWriter;
import com.google.android.collect.Lists;
import com.miui.powerkeeper.compat.ContentObserverCompat;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

public class AppActiveChecker implements PowerKeeperInterface.IAppActiveCheckInterface {
    /**
     * Per-uid record holding the policy limits parsed from a Bundle together with the running
     * counters and the two state fields that the checker's transitions read and write.
     */
    class AppState {
        /**
         * A -1 default makes the matching limit count comparison succeed on its first check, and a
         * period of 0 means no background grace time at all.
         */
        static final int DEFAULT_MAX_PERIOD_COUNT = -1;
        static final long DEFAULT_MIN_DATA_USAGE_BYTES_IN_PERIOD = -1;
        static final long DEFAULT_PERIOD_MS_AFTER_BACKGROUND = 0;
        static final int DEFAULT_MAX_IN_ACTIVE_COUNT = -1;

        /**
         * Baseline of rx+tx bytes for the uid, taken when a timer starts or a period ends, so each
         * period's traffic is the difference from this value.
         */
        long currentDataUsageBytesSinceBoot;
        /**
         * STATE_ACTIVE or STATE_INACTIVE; only updateAppActiveStateForUidLocked changes it after
         * construction, and listeners are told on each change.
         */
        int appActiveState;
        /**
         * One of STATE_FOREGROUND, STATE_DOWNLOAD_BACKGROUND_IN_TIMER or
         * STATE_DOWNLOAD_BACKGROUND_TIMEOUT.
         */
        int appDownloadRunningState;
        /**
         * Number of timer periods that have expired since the uid entered the in-timer state;
         * compared against maxPeriodCount.
         */
        int currentPeriodCount;
        /**
         * Number of consecutive periods whose traffic stayed at or below
         * minDataUsageBytesInPeriod; a busier period resets it to zero.
         */
        int currentInActiveCount;
        int maxInActiveCount;
        long minDataUsageBytesInPeriod;
        int maxPeriodCount;
        int policy;
        long periodMsAfterBackground;
        int uid;

        /**
         * A new record starts in background-timeout, inactive and with the checker disabled, so a
         * uid seen for the first time reads as inactive until some event moves it.
         */
        AppState(final int uid) {
            this.uid = uid;
            appDownloadRunningState = STATE_DOWNLOAD_BACKGROUND_TIMEOUT;
            appActiveState = STATE_INACTIVE;
            clearParam();
        }

        /**
         * Puts every limit back to its default and zeroes the counters; the two state fields are
         * left as they are.
         */
        void clearParam() {
            policy = POLICY_ACTIVE_CHECKER_DISABLE;
            periodMsAfterBackground = DEFAULT_PERIOD_MS_AFTER_BACKGROUND;
            currentPeriodCount = 0;
            maxPeriodCount = DEFAULT_MAX_PERIOD_COUNT;
            currentDataUsageBytesSinceBoot = 0;
            minDataUsageBytesInPeriod = DEFAULT_MIN_DATA_USAGE_BYTES_IN_PERIOD;
            currentInActiveCount = 0;
            maxInActiveCount = DEFAULT_MAX_IN_ACTIVE_COUNT;
        }

        /**
         * Rebuilds the limits from the bundle. Every limit is reset before reading, so a key
         * missing from this bundle never keeps a value from an earlier one, and a bundle without
         * KEY_POLICY yields the disabled policy. The running counters and state fields are not
         * touched here.
         */
        void setParam(final Bundle params) {
            policy = params.getInt(KEY_POLICY, POLICY_ACTIVE_CHECKER_DISABLE);
            periodMsAfterBackground = DEFAULT_PERIOD_MS_AFTER_BACKGROUND;
            maxPeriodCount = DEFAULT_MAX_PERIOD_COUNT;
            minDataUsageBytesInPeriod = DEFAULT_MIN_DATA_USAGE_BYTES_IN_PERIOD;
            maxInActiveCount = DEFAULT_MAX_IN_ACTIVE_COUNT;

            if (policy == POLICY_ACTIVE_CHECKER_ENABLE) {
                if (params.containsKey(KEY_DELAY_PERIOD_MINUTE)) {
                    // Minutes become milliseconds, e.g. 5 gives 5 * 60 * 1000 = 300000 ms.
                    periodMsAfterBackground = params.getInt(KEY_DELAY_PERIOD_MINUTE) * 60 * 1000;
                }
                // The count and data limits are read only when there is a positive period; with a
                // period of 0 or less they stay at their -1 defaults.
                if (periodMsAfterBackground > 0) {
                    maxPeriodCount = params.getInt(KEY_MAX_PERIOD_COUNT, maxPeriodCount);
                    if (params.containsKey(KEY_MIN_DATA_KBYTES)) {
                        // Kilobytes become bytes, e.g. 100 gives 102400.
                        minDataUsageBytesInPeriod = params.getInt(KEY_MIN_DATA_KBYTES) * 1024;
                    }
                    maxInActiveCount = params.getInt(KEY_MAX_INACTIVE_COUNT, maxInActiveCount);
                } else if (periodMsAfterBackground < 0) {
                    // Any negative delay is normalised to -1, which the transition code treats as
                    // an in-timer state with no scheduled expiry while the screen is on.
                    periodMsAfterBackground = -1;
                }
            }
        }

        /**
         * Reports the limits in the same units setParam reads, minutes and kilobytes, with any
         * negative value reported as -1. A record never configured yields policy DISABLE, delay 0
         * and -1 for the other three keys.
         */
        Bundle getParam() {
            Bundle params = new Bundle();
            params.putInt(KEY_POLICY, policy);
            if (periodMsAfterBackground < 0) {
                params.putInt(KEY_DELAY_PERIOD_MINUTE, -1);
            } else {
                params.putInt(KEY_DELAY_PERIOD_MINUTE, (int) (periodMsAfterBackground / (60 * 1000)));
            }
            params.putInt(KEY_MAX_PERIOD_COUNT, maxPeriodCount);
            if (minDataUsageBytesInPeriod < 0) {
                params.putInt(KEY_MIN_DATA_KBYTES, -1);
            } else {
                params.putInt(KEY_MIN_DATA_KBYTES, (int) (minDataUsageBytesInPeriod / 1024));
            }
            params.putInt(KEY_MAX_INACTIVE_COUNT, maxInActiveCount);

            return params;
        }

        /**
         * Copies only the five policy fields into a fresh record so setUidPolicyUnchecked can tell
         * afterwards whether a new bundle changed anything.
         */
        AppState backupParam() {
            final AppState appState = new AppState(this.uid);
            appState.policy = policy;
            appState.periodMsAfterBackground = periodMsAfterBackground;
            appState.maxPeriodCount = maxPeriodCount;
            appState.minDataUsageBytesInPeriod = minDataUsageBytesInPeriod;
            appState.maxInActiveCount = maxInActiveCount;
            return appState;
        }

        /**
         * Compares only the policy fields; counters and states are ignored, so resending an
         * identical bundle leaves a running timer alone.
         */
        boolean compareParam(final AppState appState) {
            return ((this.policy == appState.policy)
                    && (this.periodMsAfterBackground == appState.periodMsAfterBackground)
                    && (this.maxPeriodCount == appState.maxPeriodCount)
                    && (this.minDataUsageBytesInPeriod == appState.minDataUsageBytesInPeriod)
                    && (this.maxInActiveCount == appState.maxInActiveCount));
        }

        /**
         * Entering foreground clears all period counters and the traffic baseline.
         */
        void setStateToFOREGROUND() {
            appDownloadRunningState = STATE_FOREGROUND;
            currentPeriodCount = 0;
            currentDataUsageBytesSinceBoot = 0;
            currentInActiveCount = 0;
        }

        void setStateToBACKGROUNDTIMEOUT() {
            appDownloadRunningState = STATE_DOWNLOAD_BACKGROUND_TIMEOUT;
            currentPeriodCount = 0;
            currentDataUsageBytesSinceBoot = 0;
            currentInActiveCount = 0;
        }


        /**
         * Starts a new background timer run: counters return to zero and the baseline is set to
         * the uid's current rx+tx total, so the first period measures traffic from this moment.
         */
        void resetStateToBACKGROUNDINTIMER() {
            appDownloadRunningState = STATE_DOWNLOAD_BACKGROUND_IN_TIMER;
            currentPeriodCount = 0;
            currentDataUsageBytesSinceBoot = getUidTotalBytes(uid);
            currentInActiveCount = 0;
        }
    }

    /**
     * Column positions and names of rows returned by the activity content provider; only the index
     * constants are read.
     */
    interface ACTIVE_INFO_COLUMN {
        int TYPE_INDEX = 0;
        int PACKAGE_NAME_INDEX = 1;
        int UID_INDEX = 2;
        int PID_INDEX = 3;
        int LEVEL_INDEX = 4;

        String TYPE = "type";
        String PACKAGE_NAME = "package_name";
        String UID = "uid";
        String PID = "pid";
        String LEVEL = "level";
    }

    /**
     * Keeps at most one MSG_DELAY_TIMER_OUT per uid, using the uid's AppState as the message
     * object so hasMessages and removeMessages can target a single uid. uidRealTimeArray records
     * each deadline in elapsedRealtime, because Handler delays run on uptime, which pauses in deep
     * sleep; onAlarm uses these deadlines to release timers the handler alone would still be
     * holding.
     */
    class MessageHandler {
        private Handler handler;
        private SparseLongArray uidRealTimeArray;

        MessageHandler(final Handler handler) {
            uidRealTimeArray = new SparseLongArray();
            this.handler = handler;
        }

        /**
         * Callers in this class remove the uid's pending timer before calling this, so a new timer
         * never stacks on an old one. A delay of zero or less is delivered at once and is not
         * recorded in uidRealTimeArray.
         */
        void sendMessageDelayed(final int uid, final long delayMillis) {
            final AppState appState = getAppStateLocked(uid);

            if (delayMillis <= 0) {
                final Message msg = Message.obtain(handler, MSG_DELAY_TIMER_OUT, appState);
                handler.sendMessage(msg);
            } else {
                final Message msg = Message.obtain(handler, MSG_DELAY_TIMER_OUT, appState);
                handler.sendMessageDelayed(msg, delayMillis);
                // Deadline in the elapsedRealtime clock, e.g. now = 1000000 and delay = 300000
                // gives 1300000.
                final long elapsedRealtime = SystemClock.elapsedRealtime() + delayMillis;
                uidRealTimeArray.put(uid, elapsedRealtime);

                if (DEBUG) Log.d(TAG, "sendMessageDelayed: uid = " + uid + " delayMillis = " + delayMillis + " elapsedRealtime = " + elapsedRealtime);
            }
        }

        void removeMessages(final int uid) {
            final AppState appState = getAppStateLocked(uid);

            if (handler.hasMessages(MSG_DELAY_TIMER_OUT, appState)) {
                if (DEBUG) Log.d(TAG, "removeMessages: hasMessage, uid = " + uid);
            }
            handler.removeMessages(MSG_DELAY_TIMER_OUT, appState);
            uidRealTimeArray.delete(uid);
        }

        /**
         * Fires every recorded timer whose deadline is at or before the alarm time. The loop runs
         * backwards because entries are deleted inside it, and deleting index i leaves lower
         * indices in place. Each due uid has its delayed message replaced by an immediate one, so
         * its period ends exactly once.
         */
        void onAlarm(final long elapsedRealtime) {
            final int count = uidRealTimeArray.size();
            for (int i = count - 1; i >= 0; i--) {
                final int uid = uidRealTimeArray.keyAt(i);
                final long statusElapsedTime = uidRealTimeArray.valueAt(i);
                if (statusElapsedTime <= elapsedRealtime) {
                    if (DEBUG) Log.d(TAG, "onAlarm: uid = " + uid + " elapsedRealtime = " + statusElapsedTime);
                    final AppState appState = getAppStateLocked(uid);
                    handler.removeMessages(MSG_DELAY_TIMER_OUT, appState);
                    final Message msg = Message.obtain(handler, MSG_DELAY_TIMER_OUT, appState);
                    handler.sendMessage(msg);
                    uidRealTimeArray.delete(uid);
                }
            }
        }

        /**
         * Passing null clears everything queued on the handler, including posted policy runnables,
         * not just this class's timer messages.
         */
        void removeCallbacksAndMessages() {
            handler.removeCallbacksAndMessages(null);
            uidRealTimeArray.clear();
        }

        /**
         * After this call both fields are null, so the object must not be used again; disable()
         * drops its reference right after.
         */
        void onDestory() {
            removeCallbacksAndMessages();
            handler = null;
            uidRealTimeArray = null;
        }
    }

    /**
     * Bundle keys shared by setUidPolicy and getUidPolicy.
     */
    public static final String KEY_POLICY = "POLICY";
    public static final String KEY_DELAY_PERIOD_MINUTE = "DELAY_PERIOD_MINUTE";
    public static final String KEY_MAX_PERIOD_COUNT = "MAX_PERIOD_COUNT";
    public static final String KEY_MIN_DATA_KBYTES = "MIN_DATA_KBYTES";
    public static final String KEY_MAX_INACTIVE_COUNT = "MAX_INACTIVE_COUNT";

    /**
     * ENABLE is 0, so the disabled value 1 is what Bundle.getInt falls back to when KEY_POLICY is
     * absent.
     */
    public static final int POLICY_ACTIVE_CHECKER_ENABLE = 0;
    public static final int POLICY_ACTIVE_CHECKER_DISABLE = 1;

    private static final int TYPE_ACTIVE_APP = 256;
    private static final int mActiveTypeMatcher = 10;
    /**
     * Matches per-app change URIs from the activity provider; registered in the static block
     * below.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Sole message type on mHandler; its obj is always the uid's AppState.
     */
    private static final int MSG_DELAY_TIMER_OUT = 1;

    private static final int STATE_FOREGROUND = 0;
    private static final int STATE_DOWNLOAD_BACKGROUND_IN_TIMER = 1;
    private static final int STATE_DOWNLOAD_BACKGROUND_TIMEOUT = 2;

    private static final int STATE_ACTIVE = 0;
    private static final int STATE_INACTIVE = 1;

    static final String TAG = AppActiveChecker.class.getSimpleName();
    static final boolean DEBUG;
    private Context mContext;
    PowerKeeperManager mPowerKeeperManager;

    /**
     * Guards isEnabled, mUidAppState, mUidOtherActive, mMessageHandler and the state transitions;
     * listener callbacks use a separate monitor.
     */
    final Object mLock = new Object();
    boolean isEnabled = false;
    /**
     * uid to AppState, filled lazily by getAppStateLocked and cleared on enable and disable.
     */
    private SparseArray mUidAppState = new SparseArray();
    /**
     * Uids flagged by the external provider; only true values are stored, so absence means not
     * flagged.
     */
    private SparseBooleanArray mUidOtherActive = new SparseBooleanArray();
    MessageHandler mMessageHandler;
    private Handler mHandler;
    private ContentObserver mOtherActiveContentObserver;

    private PowerKeeperInterface.ScreenChangedCallback mScreenChangedCallback;
    private PowerKeeperInterface.PackageManagerCallback mPackageManagerCallback;
    private PowerKeeperInterface.ForegroundActivitiesChangedCallback mForegroundActivitiesChangedCallback;
    private PowerKeeperInterface.AlarmHappenCallback mAlarmHappenCallback;
    private PowerKeeperInterface.UserStatusChangedCallback mUserStatusChangedCallback;

    /**
     * Cached screen state, written only by updateForScreenChangedLocked; the screen listener
     * compares it with the manager's live value to skip repeated events.
     */
    volatile boolean mScreenOn;

    static {
        DEBUG = Build.IS_DEBUGGABLE;
        // The trailing wildcard matches one path segment, which the change handler expects in the
        // form package|uid.
        sMatcher.addURI("com.miui.whetstone", "activepolicymanager/querybyapp/*", TYPE_ACTIVE_APP);
    }

    /**
     * Listener list guarded by its own monitor, so registering or removing a listener never waits
     * on mLock.
     */
    private List mAppActiveChangedCallbacks = Lists.newArrayList();

    public AppActiveChecker(final Context context, final PowerKeeperManager manager) {
        mContext = context;
        mPowerKeeperManager = manager;
    }

    /**
     * Calling this twice is harmless; the second call returns early. The order matters: the
     * handler must exist before the callbacks and the content observer that are bound to it, and
     * the screen state is read before the screen listener registers so its onRegistered comparison
     * starts from a current value. Since the uid map was just cleared, the screen update here only
     * sets mScreenOn.
     */
    public void enable() {
        synchronized (mLock) {
            if (isEnabled) {
                if (DEBUG) Log.v(TAG, "already enabled");
                return;
            }

            Log.i(TAG, "enable");
            isEnabled = true;
            mUidAppState.clear();

            // Listener callbacks, policy updates and timers all run on this thread's looper.
            HandlerThread handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            final Looper looper = handlerThread.getLooper();
            final Handler.Callback handlerCallback = new Handler.Callback() {
                public boolean handleMessage(final Message message) {
                    return AppActiveChecker.this.onMessageHandler(message);
                }
            };
            mHandler = new Handler(looper, handlerCallback);
            mMessageHandler = new MessageHandler(mHandler);

            updateForScreenChangedLocked();

            mPackageManagerCallback = new PowerKeeperInterface.PackageManagerCallback(mHandler, mPackageReceiver);
            mScreenChangedCallback = new PowerKeeperInterface.ScreenChangedCallback(mHandler, mScreenReceiver);
            mForegroundActivitiesChangedCallback = new PowerKeeperInterface.ForegroundActivitiesChangedCallback(mHandler, mProcessObserver);
            mAlarmHappenCallback = new PowerKeeperInterface.AlarmHappenCallback(mHandler, mAlarmHappenListener);
            mUserStatusChangedCallback = new PowerKeeperInterface.UserStatusChangedCallback(mHandler, mUserStatusChangedListener);

            mPowerKeeperManager.registerPackageChangedListener(mPackageManagerCallback);
            mPowerKeeperManager.registerScreenChangedListener(mScreenChangedCallback);
            mPowerKeeperManager.registerForegroundActivitiesChangedListener(mForegroundActivitiesChangedCallback);
            mPowerKeeperManager.registerAlarmListener(mAlarmHappenCallback);
            mPowerKeeperManager.getUserCheckManager().registerUserStatusChangeListener(mUserStatusChangedCallback);

            // Needs mHandler for the observer, so it must follow handler creation.
            enableOtherActiveCheck();
        }
    }

    /**
     * Undoes enable roughly in reverse: uid state goes first, then the observer, then each
     * listener is unregistered before its callback is cleared and dropped. Quitting the looper
     * ends the handler thread, so anything posted later is lost.
     */
    public void disable() {
        synchronized (mLock) {
            if (isEnabled) {
                Log.i(TAG, "disable");
                isEnabled = false;
                mUidAppState.clear();

                disableOtherActiveCheck();

                mPowerKeeperManager.getUserCheckManager().unregisterUserStatusChangeListener(mUserStatusChangedCallback);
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
                mUserStatusChangedCallback.clearStatus();
                mUserStatusChangedCallback = null;

                mMessageHandler.onDestory();
                mMessageHandler = null;
                mHandler.removeCallbacksAndMessages(null);
                mHandler.getLooper().quit();
                mHandler = null;
            } else {
                if (DEBUG) Log.v(TAG, "still disabled");
            }
        }
    }

    /**
     * Non-app uids are rejected before taking the lock. The bundle is applied later on the handler
     * thread, so getUidPolicy called right after this may still return the previous values, and a
     * call made while disabled is dropped rather than queued.
     */
    public void setUidPolicy(final int uid, final Bundle params) {
        if (!isUidValidForRules(uid)) {
            if (DEBUG) Log.e(TAG, "cannot apply policy to UID " + uid);
            return;
        }

        synchronized (mLock) {
            if (isEnabled) {
                mHandler.post(new Runnable() {
                    public void run() {
                        AppActiveChecker.this.setUidPolicyUnchecked(uid, params);
                    }
                });
            } else {
                if (DEBUG) Log.v(TAG, "still disabled");
            }
        }
    }

    /**
     * Creates a default record if the uid is unknown, so it also answers while disabled; after
     * disable() cleared the map it returns the defaults.
     */
    public Bundle getUidPolicy(final int uid) {
        synchronized (mLock) {
            final AppState appState = getAppStateLocked(uid);
            return appState.getParam();
        }
    }

    /**
     * Duplicates, judged by List.contains, are ignored, so a callback registered twice is notified
     * once per change.
     */
    public void registerAppActiveChangeListener(final PowerKeeperInterface.AppActiveChangedCallback callback) {
        synchronized (mAppActiveChangedCallbacks) {
            if (!mAppActiveChangedCallbacks.contains(callback)) {
                mAppActiveChangedCallbacks.add(callback);
            }
        }
    }

    public void unregisterAppActiveChangeListener(final PowerKeeperInterface.AppActiveChangedCallback callback) {
        synchronized (mAppActiveChangedCallbacks) {
            if (mAppActiveChangedCallbacks.contains(callback)) {
                mAppActiveChangedCallbacks.remove(callback);
            }
        }
    }

    /**
     * An unknown uid gets a fresh record, which starts inactive, so the answer for it is false.
     */
    public boolean getAppActive(final int uid) {
        synchronized (mLock) {
            final AppState appState = getAppStateLocked(uid);
            return appState.appActiveState == STATE_ACTIVE;
        }
    }

    /**
     * Prints one line per uid currently held in the map, with its active or inactive state.
     */
    public void dump(final FileDescriptor fd, final PrintWriter writer, final String[] args) {
        final IndentingPrintWriter pw = new IndentingPrintWriter(writer, "  ");
        synchronized (mLock) {
            pw.println("#######dump AppActiveChecker#######");

            final int size = mUidAppState.size();
            for (int i = 0; i < size; i++) {
                pw.println("uid: " + mUidAppState.keyAt(i) + " state: " + (((AppState) mUidAppState.valueAt(i)).appActiveState == STATE_ACTIVE ? "ACTIVE" : "INACTIVE"));
            }
            pw.println("end#######dump AppActiveChecker#######end");
        }
    }

    /**
     * Runs under mLock from enable(). It first registers an observer on the per-app URI tree with
     * descendants included, so a change for one app arrives with that app's own URI, and then
     * seeds mUidOtherActive from a bulk query by type. Only rows whose type shares a bit with
     * mActiveTypeMatcher are flagged; a null or empty cursor leaves the set empty.
     */
    private void enableOtherActiveCheck() {
        mUidOtherActive.clear();

        final ContentResolver contentResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);
        final Uri allActiveUri = Uri.parse("content://com.miui.whetstone/activepolicymanager/querybyapp");
        mOtherActiveContentObserver = new ContentObserverCompat(mHandler) {
            // Runs on mHandler's thread; the enabled check under mLock drops notifications that
            // arrive after disable().
            public void onChange(final boolean selfChange, final Uri uri) {
                if (uri != null) {
                    synchronized (mLock) {
                        if (isEnabled) {
                            AppActiveChecker.this.onOtherActiveContentChangeLocked(selfChange, uri);
                        } else {
                            if (DEBUG) Log.v(TAG, "still disabled");
                        }
                    }
                }
            }
        };
        contentResolver.registerContentObserver(allActiveUri, true, mOtherActiveContentObserver);

        final Uri typeToQueryUri = Uri.parse("content://com.miui.whetstone/activepolicymanager/querybytype");
        final Uri typeUri = Uri.withAppendedPath(typeToQueryUri, Integer.toString(mActiveTypeMatcher));
        if (DEBUG) Log.d(TAG, "typeUri is " + typeUri);

        final Cursor cursor = contentResolver.query(typeUri, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    final int type = cursor.getInt(ACTIVE_INFO_COLUMN.TYPE_INDEX);
                    final int checkType = type & mActiveTypeMatcher;
                    if (checkType != 0) {
                        final String packageName = cursor.getString(ACTIVE_INFO_COLUMN.PACKAGE_NAME_INDEX);
                        final int uid = cursor.getInt(ACTIVE_INFO_COLUMN.UID_INDEX);
                        mUidOtherActive.put(uid, true);
                        if (DEBUG) Log.d(TAG, "packageName: " + packageName + " uid: " + uid + " type: " + type);
                        Log.i(TAG, "uid: " + uid + " is otherActive");
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Also empties the flag set, so after this no uid is kept active through a provider flag.
     */
    private void disableOtherActiveCheck() {
        final ContentResolver contentResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);
        if (mOtherActiveContentObserver != null) {
            contentResolver.unregisterContentObserver(mOtherActiveContentObserver);
        }
        mUidOtherActive.clear();
    }

    /**
     * Handles a change for one app. The last URI segment is split on a literal '|' (escaped
     * because split takes a regex): "a.b|10123" gives package "a.b" and uid 10123. A segment with
     * no '|' or a non-numeric uid throws out of the observer. The app's own URI is then queried,
     * and only a first row whose type shares a bit with mActiveTypeMatcher sets the flag; a null
     * cursor, no rows or a non-matching type clear it.
     */
    final void onOtherActiveContentChangeLocked(final boolean selfChange, final Uri uri) {
        if (DEBUG) Log.d(TAG, "onOtherActiveContentChangeLocked, " + uri.toSafeString());

        switch (sMatcher.match(uri)) {
            case TYPE_ACTIVE_APP: {
                final String packageName = uri.getLastPathSegment().trim().split("\\|")[0];
                final int uid = Integer.parseInt(uri.getLastPathSegment().trim().split("\\|")[1]);
                if (DEBUG) Log.d(TAG, "onOtherActiveContentChangeLocked, packageName: " + packageName + " uid: " + uid);

                final ContentResolver contentResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);
                boolean newState = false;
                final Cursor cursor = contentResolver.query(uri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        newState = false;
                    } else if (cursor.moveToFirst()) {
                        final int type = cursor.getInt(ACTIVE_INFO_COLUMN.TYPE_INDEX);
                        final int checkType = type & mActiveTypeMatcher;
                        if (checkType != 0) {
                            newState = true;
                            final String p = cursor.getString(ACTIVE_INFO_COLUMN.PACKAGE_NAME_INDEX);
                            final int u = cursor.getInt(ACTIVE_INFO_COLUMN.UID_INDEX);
                            if (DEBUG) Log.d(TAG, "onOtherActiveContentChangeLocked, packageName: " + p + " uid: " + u + " type: " + type);
                        } else {
                            newState = false;
                        }
                    }
                    cursor.close();
                }

                if (newState) {
                    mUidOtherActive.put(uid, true);
                    Log.i(TAG, "uid: " + uid + " is otherActive");
                } else {
                    mUidOtherActive.delete(uid);
                    Log.i(TAG, "uid: " + uid + " is not otherActive");
                }
                // Re-evaluates the uid with the new flag; the handling differs depending on
                // whether the flag was set or cleared.
                updateStateForUidAudioActiveChangedLocked(uid);
                break;
            }
        }
    }

    /**
     * A timer message is ignored once the checker is disabled; otherwise the expiry for the uid
     * carried in its AppState is processed under mLock. Returning false for other message types
     * leaves them unhandled.
     */
    final boolean onMessageHandler(Message message) {
        switch (message.what) {
            case MSG_DELAY_TIMER_OUT: {
                final int uid = ((AppState) message.obj).uid;
                synchronized (mLock) {
                    if (!isEnabled) {
                        if (DEBUG) Log.v(TAG, "still disabled");
                        return true;
                    }
                }
                synchronized (mLock) {
                    if (!isEnabled) {
                        if (DEBUG) Log.v(TAG, "still disabled");
                        return true;
                    }
                    updateDownloadStateForTimeOutLocked(uid);
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Runs on the handler thread, so isEnabled is checked again because disable() may have run
     * after the post. The state machine is re-evaluated only when one of the five policy fields
     * actually changed.
     */
    final void setUidPolicyUnchecked(final int uid, final Bundle params) {
        if (DEBUG) Log.d(TAG, "setUidPolicyUnchecked, uid: " + uid + " bundle: " + params);

        synchronized (mLock) {
            if (!isEnabled) {
                if (DEBUG) Log.v(TAG, "setUidPolicyUnchecked, still disabled");
                return;
            }

            final AppState appState = getAppStateLocked(uid);
            final AppState oldAppState = appState.backupParam();

            appState.setParam(params);
            if (!appState.compareParam(oldAppState)) {
                updateDownloadStateForUidResetPolicyLocked(uid);
            }
        }
    }

    /**
     * Rereads the screen state and re-evaluates every uid already in the map; uids not yet seen
     * are not created here.
     */
    final void updateForScreenChangedLocked() {
        mScreenOn = mPowerKeeperManager.isScreenOn();
        if (DEBUG) Log.d(TAG, "updateForScreenChangedLocked, mScreenOn = " + mScreenOn);

        final int uidStatesSize = mUidAppState.size();
        for (int i = 0; i < uidStatesSize; i++) {
            updateDownloadStateForScreenChangedLocked(mUidAppState.keyAt(i));
        }
    }

    /**
     * Matching uids are collected first because updateForUidRemovedLocked removes entries from
     * mUidAppState, which would shift indices in a loop over the map itself. UserHandle.getUserId
     * divides by the per-user range of 100000, e.g. uid 1010123 belongs to user 10.
     */
    final void updateForUserRemovedLocked(final int userId) {
        if (DEBUG) Log.v(TAG, "updateForUserRemovedLocked, userId=" + userId);
        final SparseBooleanArray uidStatesTemp = new SparseBooleanArray();
        for (int i = 0, size = mUidAppState.size(); i < size; i++) {
            if (UserHandle.getUserId(mUidAppState.keyAt(i)) == userId) {
                uidStatesTemp.put(mUidAppState.keyAt(i), true);
            }
        }
        for (int i = 0, size = uidStatesTemp.size(); i < size; i++) {
            updateForUidRemovedLocked(uidStatesTemp.keyAt(i));
        }
    }

    /**
     * The pending timer is cancelled before the record is dropped, so no message is left holding
     * the removed AppState; a later lookup starts again from defaults. The provider flag in
     * mUidOtherActive is not touched.
     */
    final void updateForUidRemovedLocked(final int uid) {
        if (DEBUG) Log.v(TAG, "updateForUidRemovedLocked, uid=" + uid);
        mMessageHandler.removeMessages(uid);
        mUidAppState.remove(uid);
    }

    /**
     * With the screen on, foreground always resets to FOREGROUND. A move to background starts the
     * timer only from FOREGROUND: a positive period schedules the first expiry, e.g. 300000 ms
     * keeps the app active for five minutes; zero times out at once; a negative period stays
     * in-timer with nothing scheduled. With the screen off, the foreground flag is not read, and a
     * negative period times out as well. A disabled policy always goes straight to timeout.
     */
    final void updateDownloadStateForFgUidChangedLocked(final int uid, final boolean foreground) {
        if (!isUidValidForRules(uid)) {
            return;
        }

        if (DEBUG) Log.d(TAG, "updateDownloadStateForFgUidChangedLocked, mScreenOn = " + mScreenOn + " uid = " + uid + " foreground = " + foreground);
        final AppState appState = getAppStateLocked(uid);
        if (mScreenOn) {
            if (foreground) {
                mMessageHandler.removeMessages(uid);
                appState.setStateToFOREGROUND();
            } else {
                if (appState.policy == POLICY_ACTIVE_CHECKER_ENABLE) {
                    if (appState.appDownloadRunningState == STATE_FOREGROUND) {
                        mMessageHandler.removeMessages(uid);
                        if (appState.periodMsAfterBackground > 0) {
                            appState.resetStateToBACKGROUNDINTIMER();
                            mMessageHandler.sendMessageDelayed(uid, appState.periodMsAfterBackground);
                        } else if (appState.periodMsAfterBackground == 0) {
                            appState.setStateToBACKGROUNDTIMEOUT();
                        } else {
                            appState.resetStateToBACKGROUNDINTIMER();
                        }
                    } else if (appState.appDownloadRunningState == STATE_DOWNLOAD_BACKGROUND_IN_TIMER) {
                        /* Nothing to do */
                    } else if (appState.appDownloadRunningState == STATE_DOWNLOAD_BACKGROUND_TIMEOUT) {
                        /* Nothing to do */
                    }
                } else if (appState.policy == POLICY_ACTIVE_CHECKER_DISABLE) {
                    mMessageHandler.removeMessages(uid);
                    appState.setStateToBACKGROUNDTIMEOUT();
                }
            }
        } else {
            if (appState.policy == POLICY_ACTIVE_CHECKER_ENABLE) {
                if (appState.appDownloadRunningState == STATE_FOREGROUND) {
                    mMessageHandler.removeMessages(uid);
                    if (appState.periodMsAfterBackground > 0) {
                        appState.resetStateToBACKGROUNDINTIMER();
                        mMessageHandler.sendMessageDelayed(uid, appState.periodMsAfterBackground);
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.appDownloadRunningState == STATE_DOWNLOAD_BACKGROUND_IN_TIMER) {
                    if (appState.periodMsAfterBackground < 0) {
                        mMessageHandler.removeMessages(uid);
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.appDownloadRunningState == STATE_DOWNLOAD_BACKGROUND_TIMEOUT) {
                    /* Nothing to do */
                }
            } else if (appState.policy == POLICY_ACTIVE_CHECKER_DISABLE) {
                mMessageHandler.removeMessages(uid);
                appState.setStateToBACKGROUNDTIMEOUT();
            }
        }
        // Every path ends here so the active verdict and listener notification follow the new
        // download state.
        updateAppActiveStateForUidLocked(appState);
    }

    /**
     * With the screen on, only uids that are foreground return to FOREGROUND; background uids keep
     * their current state. With the screen off, the rules match the screen-off branch of the
     * foreground handler, so a running timer keeps going unless the period is negative.
     */
    private void updateDownloadStateForScreenChangedLocked(final int uid) {
        if (!isUidValidForRules(uid)) {
            return;
        }

        final AppState appState = getAppStateLocked(uid);
        if (mScreenOn) {
            if (isUidForegroundLocked(uid)) {
                mMessageHandler.removeMessages(uid);
                appState.setStateToFOREGROUND();
            }
        } else {
            if (appState.policy == POLICY_ACTIVE_CHECKER_ENABLE) {
                if (appState.appDownloadRunningState == STATE_FOREGROUND) {
                    mMessageHandler.removeMessages(uid);
                    if (appState.periodMsAfterBackground > 0) {
                        appState.resetStateToBACKGROUNDINTIMER();
                        mMessageHandler.sendMessageDelayed(uid, appState.periodMsAfterBackground);
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.appDownloadRunningState == STATE_DOWNLOAD_BACKGROUND_IN_TIMER) {
                    if (appState.periodMsAfterBackground < 0) {
                        mMessageHandler.removeMessages(uid);
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.appDownloadRunningState == STATE_DOWNLOAD_BACKGROUND_TIMEOUT) {
                    /* Nothing to do */
                }
            } else if (appState.policy == POLICY_ACTIVE_CHECKER_DISABLE) {
                mMessageHandler.removeMessages(uid);
                appState.setStateToBACKGROUNDTIMEOUT();
            }
        }
        updateAppActiveStateForUidLocked(appState);
    }

    /**
     * Restarts the uid under its new policy. Any pending timer is always cancelled first. A
     * background uid that was FOREGROUND, in-timer, or timed out but still active (as a provider
     * flag allows) gets a fresh run with counters from zero; one timed out and inactive stays
     * timed out. With the screen off a zero or negative period times out straight away.
     */
    private void updateDownloadStateForUidResetPolicyLocked(final int uid) {
        if (!isUidValidForRules(uid)) {
            return;
        }

        if (DEBUG) Log.d(TAG, "updateDownloadStateForUidResetPolicyLocked, uid = " + uid);
        final boolean uidForeground = isUidForegroundLocked(uid);
        final AppState appState = getAppStateLocked(uid);
        mMessageHandler.removeMessages(uid);
        if (mScreenOn) {
            if (uidForeground) {
                appState.setStateToFOREGROUND();
            } else {
                if (appState.policy == POLICY_ACTIVE_CHECKER_ENABLE) {
                    if ((appState.appDownloadRunningState == STATE_FOREGROUND)
                            || (appState.appDownloadRunningState == STATE_DOWNLOAD_BACKGROUND_IN_TIMER)
                            || ((appState.appDownloadRunningState == STATE_DOWNLOAD_BACKGROUND_TIMEOUT) && (appState.appActiveState == STATE_ACTIVE))) {
                        if (appState.periodMsAfterBackground > 0) {
                            appState.resetStateToBACKGROUNDINTIMER();
                            mMessageHandler.sendMessageDelayed(uid, appState.periodMsAfterBackground);
                        } else if (appState.periodMsAfterBackground == 0) {
                            appState.setStateToBACKGROUNDTIMEOUT();
                        } else {
                            appState.resetStateToBACKGROUNDINTIMER();
                        }
                    } else if (appState.appDownloadRunningState == STATE_DOWNLOAD_BACKGROUND_TIMEOUT) {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.policy == POLICY_ACTIVE_CHECKER_DISABLE) {
                    appState.setStateToBACKGROUNDTIMEOUT();
                }
            }
        } else {
            if (appState.policy == POLICY_ACTIVE_CHECKER_ENABLE) {
                if ((appState.appDownloadRunningState == STATE_FOREGROUND)
                        || (appState.appDownloadRunningState == STATE_DOWNLOAD_BACKGROUND_IN_TIMER)
                        || ((appState.appDownloadRunningState == STATE_DOWNLOAD_BACKGROUND_TIMEOUT) && (appState.appActiveState == STATE_ACTIVE))) {
                    if (appState.periodMsAfterBackground > 0) {
                        appState.resetStateToBACKGROUNDINTIMER();
                        mMessageHandler.sendMessageDelayed(uid, appState.periodMsAfterBackground);
                    } else {
                        appState.setStateToBACKGROUNDTIMEOUT();
                    }
                } else if (appState.appDownloadRunningState == STATE_DOWNLOAD_BACKGROUND_TIMEOUT) {
                    appState.setStateToBACKGROUNDTIMEOUT();
                }
            } else if (appState.policy == POLICY_ACTIVE_CHECKER_DISABLE) {
                appState.setStateToBACKGROUNDTIMEOUT();
            }
        }
        updateAppActiveStateForUidLocked(appState);
    }

    /**
     * Processes one period expiry. Only an enabled uid in the in-timer state is affected;
     * otherwise the stale timer is just cleared. Example with maxPeriodCount 6, min data 102400
     * bytes and maxInActiveCount 2: a period with 51200 bytes counts quiet 1 and reschedules, a
     * second quiet period reaches 2 and times out, while a period over 102400 resets the quiet
     * count. After six periods the run ends regardless of traffic.
     */
    private void updateDownloadStateForTimeOutLocked(final int uid) {
        final AppState appState = getAppStateLocked(uid);
        mMessageHandler.removeMessages(uid);
        if ((appState.policy == POLICY_ACTIVE_CHECKER_ENABLE) && (appState.appDownloadRunningState == STATE_DOWNLOAD_BACKGROUND_IN_TIMER)) {
            if (DEBUG) Log.d(TAG, "updateDownloadStateForTimeOutLocked, uid = " + uid);
            appState.currentPeriodCount = appState.currentPeriodCount + 1;
            // With the default maxPeriodCount of -1, the first expiry already gives 1 >= -1, so
            // the run ends after one period.
            if (appState.currentPeriodCount >= appState.maxPeriodCount) {
                appState.setStateToBACKGROUNDTIMEOUT();
            } else {
                boolean networkStateInActive = false;
                // A zero or negative threshold skips the traffic test, leaving the period count as
                // the only limit.
                if (appState.minDataUsageBytesInPeriod > 0) {
                    final long dataBytesNow = getUidTotalBytes(uid);
                    final long dataBytesSub = dataBytesNow - appState.currentDataUsageBytesSinceBoot;
                    if (DEBUG) Log.d(TAG, "updateDownloadStateForTimeOutLocked, uid: " + uid + " KB: " + dataBytesSub / 1024);
                    if (dataBytesSub <= appState.minDataUsageBytesInPeriod) {
                        appState.currentInActiveCount = appState.currentInActiveCount + 1;
                        // With the default maxInActiveCount of -1, the first quiet period is
                        // enough to time out.
                        if (appState.currentInActiveCount >= appState.maxInActiveCount) {
                            networkStateInActive = true;
                            if (DEBUG) Log.d(TAG, "updateDownloadStateForTimeOutLocked, uid: " + uid + ", networkStateInActive is true");
                        } else {
                            if (DEBUG) Log.d(TAG, "updateDownloadStateForTimeOutLocked, uid: " + uid + " currentInActiveCount: " + appState.currentInActiveCount);
                            // The baseline moves forward so the next period measures only its own
                            // traffic.
                            appState.currentDataUsageBytesSinceBoot = dataBytesNow;
                        }
                    } else {
                        appState.currentDataUsageBytesSinceBoot = dataBytesNow;
                        appState.currentInActiveCount = 0;
                    }
                }
                if (networkStateInActive) {
                    appState.setStateToBACKGROUNDTIMEOUT();
                } else {
                    mMessageHandler.sendMessageDelayed(uid, appState.periodMsAfterBackground);
                }
            }
            // Reached only for an in-timer uid, so listeners hear of the change when the run ends.
            updateAppActiveStateForUidLocked(appState);
        }
    }

    /**
     * Called when the provider flag for the uid changes. A set flag just re-evaluates the verdict,
     * which now stays active even in timeout. A cleared flag is treated as if the app had just
     * left foreground: the state is forced to FOREGROUND and the policy reapplied, so with a
     * positive period it gets a fresh grace timer instead of dropping to inactive at once.
     */
    private void updateStateForUidAudioActiveChangedLocked(final int uid) {
        final AppState appState = getAppStateLocked(uid);

        if (isUidOtherActiveLocked(uid)) {
            updateAppActiveStateForUidLocked(appState);
        } else {
            appState.setStateToFOREGROUND();
            updateDownloadStateForUidResetPolicyLocked(uid);
        }
    }

    /**
     * Active unless the download state is timeout and the uid carries no provider flag; listeners
     * are notified only when the verdict actually changes.
     */
    private void updateAppActiveStateForUidLocked(final AppState appState) {
        final int uid = appState.uid;
        int newState = STATE_ACTIVE;
        if (appState.appDownloadRunningState != STATE_DOWNLOAD_BACKGROUND_TIMEOUT) {
            newState = STATE_ACTIVE;
        } else if (isUidOtherActiveLocked(uid)) {
            newState = STATE_ACTIVE;
        } else {
            newState = STATE_INACTIVE;
        }

        if (newState != appState.appActiveState) {
            if (DEBUG) Log.d(TAG, "updateAppActiveStateForUidLocked, uid = " + uid + " appActiveState = " + newState);
            appState.appActiveState = newState;
            notifyAppActiveStateChangedListeners(uid, newState);
        }
    }

    /**
     * Every lookup creates a default record for an unknown uid, including reads from getAppActive,
     * getUidPolicy and the timer helpers; records leave the map only on uid or user removal and on
     * enable or disable.
     */
    final AppState getAppStateLocked(final int uid) {
        if (mUidAppState.get(uid) == null) {
            final AppState state = new AppState(uid);
            mUidAppState.put(uid, state);
        }
        return (AppState) mUidAppState.get(uid);
    }

    private boolean isUidOtherActiveLocked(final int uid) {
        return mUidOtherActive.get(uid, false);
    }

    /**
     * UserHandle.isApp accepts only app uids, whose per-user id lies in the application range, so
     * system uids get no rules.
     */
    private boolean isUidValidForRules(final int uid) {
        return UserHandle.isApp(uid);
    }

    private boolean isUidForegroundLocked(final int uid) {
        return mPowerKeeperManager.isUidForeground(uid);
    }

    /**
     * Sum of received and sent bytes for the uid since boot; each TrafficStats call gives
     * UNSUPPORTED (-1) when per-uid stats are unavailable.
     */
    final long getUidTotalBytes(final int uid) {
        return TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
    }

    private boolean isMusicActive() {
        final AudioManager audioManager = new AudioManager(mContext);
        return audioManager.isMusicActive() || audioManager.isMusicActiveRemotely();
    }

    /**
     * Runs under mLock, but each listener is posted to its own handler, or to the shared
     * background thread when it has none, so listeners run later and never while mLock is held.
     * The lock order is mLock, then the list monitor.
     */
    private void notifyAppActiveStateChangedListeners(final int uid, final int state) {
        final boolean active = state == STATE_ACTIVE;
        synchronized (mAppActiveChangedCallbacks) {
            for (final PowerKeeperInterface.AppActiveChangedCallback callback : (List<PowerKeeperInterface.AppActiveChangedCallback>) mAppActiveChangedCallbacks) {
                Handler handler = callback.handler;
                if (handler == null) {
                    handler = BackgroundThread.getHandler();
                }
                handler.post(new Runnable() {
                    public void run() {
                        if (callback.listener != null) {
                            callback.listener.onAppActiveChange(uid, active);
                        }
                    }
                });
            }
        }
    }

    /**
     * The screenOn argument is ignored and the manager's live value used instead; an update runs
     * only when that differs from mScreenOn, so repeated events trigger no transitions.
     */
    private PowerKeeperInterface.IScreenChangedListener mScreenReceiver = new PowerKeeperInterface.IScreenChangedListener() {
        public void onScreenChanged(boolean screenOn) {
            synchronized (mLock) {
                if (isEnabled) {
                    if (mScreenOn != mPowerKeeperManager.isScreenOn()) {
                        AppActiveChecker.this.updateForScreenChangedLocked();
                    }
                } else {
                    if (DEBUG) Log.v(TAG, "still disabled");
                }
            }
        }

        // Covers a screen change between enable() reading the state and this listener being
        // registered.
        public void onRegistered(boolean screenOn) {
            synchronized (mLock) {
                if (isEnabled) {
                    if (mScreenOn != mPowerKeeperManager.isScreenOn()) {
                        AppActiveChecker.this.updateForScreenChangedLocked();
                    }
                } else {
                    if (DEBUG) Log.v(TAG, "still disabled");
                }
            }
        }
    };

    /**
     * Only uid removal matters here; the other package events are ignored.
     */
    private PowerKeeperInterface.IPackageManagerListener mPackageReceiver = new PowerKeeperInterface.IPackageManagerListener() {
        public void onRegistered() {
        }

        public void onPackageAdded(int userId, String packageName, int uid) {
        }

        public void onPackageRemoved(int userId, String packageName, int uid) {
        }

        public void onUidRemoved(int userId, int uid) {
            synchronized (mLock) {
                if (isEnabled) {
                    AppActiveChecker.this.updateForUidRemovedLocked(uid);
                } else {
                    if (DEBUG) Log.v(TAG, "still disabled");
                }
            }
        }

        public void onUserReadyPackageAdded(int userId, Map<String, Integer> uidMap) {
        }
    };

    /**
     * Feeds foreground and background changes into the per-uid state machine.
     */
    private PowerKeeperInterface.IForegroundActivitiesChangedListener mProcessObserver = new PowerKeeperInterface.IForegroundActivitiesChangedListener() {
        public void onForegroundActivitiesChanged(int uid, boolean foreground) {
            synchronized (mLock) {
                if (isEnabled) {
                    AppActiveChecker.this.updateDownloadStateForFgUidChangedLocked(uid, foreground);
                } else {
                    if (DEBUG) Log.v(TAG, "still disabled");
                }
            }
        }
    };

    /**
     * Uses the alarm's time to fire any timer whose elapsedRealtime deadline has passed.
     */
    private PowerKeeperInterface.IAlarmHappenListener mAlarmHappenListener = new PowerKeeperInterface.IAlarmHappenListener() {
        public void onAlarmHappen(long elapsedRealtime) {
            synchronized (mLock) {
                if (isEnabled) {
                    if (DEBUG) Log.d(TAG, "onAlarmHappen, elapsedRealtime = " + elapsedRealtime + "ms");
                    mMessageHandler.onAlarm(elapsedRealtime);
                } else {
                    if (DEBUG) Log.v(TAG, "still disabled");
                }
            }
        }
    };

    /**
     * A user stopping, an XSpace being turned off or a user being disabled each drop all of that
     * user's uids; starting or enabling events do nothing.
     */
    private PowerKeeperInterface.IUserStatusChangedListener mUserStatusChangedListener = new PowerKeeperInterface.IUserStatusChangedListener() {
        @Override
        public void onUserRunningStatusChange(int userId, boolean running) {
            synchronized (mLock) {
                if (isEnabled) {
                    if (!running) {
                        updateForUserRemovedLocked(userId);
                    }
                } else {
                    if (DEBUG) Log.v(TAG, "still disabled");
                }
            }
        }

        @Override
        public void onUserForegroundStatusChange(int userId, boolean foreground) {
        }

        @Override
        public void onXSpaceStatusChange(int userId, boolean enable) {
            synchronized (mLock) {
                if (isEnabled) {
                    if (!enable) {
                        updateForUserRemovedLocked(userId);
                    }
                } else {
                    if (DEBUG) Log.v(TAG, "still disabled");
                }
            }
        }

        @Override
        public void onUserEnableStatusChange(int userId, boolean enable) {
            synchronized (mLock) {
                if (isEnabled) {
                    if (!enable) {
                        updateForUserRemovedLocked(userId);
                    }
                } else {
                    if (DEBUG) Log.v(TAG, "still disabled");
                }
            }
        }
    };
}
