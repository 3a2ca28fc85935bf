/*
 * Watches whether two hosts can be reached and reports changes to a caller-supplied handler as
 * internet or Google connected and disconnected messages. Bits 0x100 and 0x200 of the feature
 * status passed to enableMonitor switch the mi.com and accounts.google.com monitors. Any nonzero
 * status registers a broadcast receiver for connectivity changes and for two extra network blocked
 * and connected actions. The receiver turns each broadcast into a message for a handler on the
 * background thread's looper, whose callback refreshes the shared connected flag and forwards the
 * event to each enabled Host. Hosts schedule a ReachableChecker that resolves and pings their
 * address, and needNotifyListeners passes on only changes of state, while the mi.com path also
 * fills an event ring log and an outage history that dump prints.
 */
package com.miui.powerkeeper.feedbackcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.generalcontrol.VpnTracker;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReachabilityManager {
    private static final String TAG = "Powerkeeper.Reach";
    private static final String ACTION_NETWORK_CONNECTED = "miui.intent.action.NETWORK_CONNECTED";
    private static final String ACTION_NETWORK_BLOCKED = "miui.intent.action.NETWORK_BLOCKED";
    /**
     * Hours of the day that bound the window in which isInNight returns false; 5 through 22
     * inclusive count as day.
     */
    private static final int SEND_MSG_TIME_HOUR_LOW = 22;
    private static final int SEND_MSG_TIME_HOUR_UP = 5;
    /**
     * Values of mLastSendMsgStatus after the last internet message MiHost actually sent; 0 means
     * none has been sent yet.
     */
    private static final int FLG_LastSendOK = 1;
    private static final int FLG_LastSendERROR = 2;

    /**
     * Message codes for mHandler; the two NOTICE codes are only used as log types in addLog, where
     * they also open and close outage records.
     */
    private static final int EVENT_NETWORK_CHANGED = 0;
    private static final int EVENT_EXTRA_NETWORK_BLOCKED = 1;
    private static final int EVENT_EXTRA_NETWORK_CONNECTED = 2;
    private static final int EVENT_VPN_CHANGED = 3;
    private static final int EVENT_NOTICE_INTERNET_RECONNECTED = 4;
    private static final int EVENT_NOTICE_INTERNET_DISCONNECTED = 5;

    /**
     * Delay in milliseconds before a scheduled ReachableChecker runs; static and not final, so
     * every instance shares it.
     */
    static int DELAY_TIME = 5000; // 5s
    private ReachabilityManager.MyVpnCallback mVpnCallback;
    /**
     * Last status given to enableMonitor, compared bit by bit with the next status to find which
     * monitors change.
     */
    private int mFeatureEnabled;

    private Context mContext;
    IntentFilter mFilter;
    Handler mNotifyHandler;
    /**
     * Written only by the mHandler callback on connectivity changes; until one has been handled it
     * stays false, so checks report unreachable.
     */
    boolean mNetworkConnnected;
    ReachabilityManager.MiHost mMiHost;
    ReachabilityManager.GoogleHost mGoogleHost;
    /**
     * Static, so shared across instances; read by isAllowSendMsg and written only when
     * MiHost.notifyListeners really sends a message.
     */
    static int mLastSendMsgStatus = 0;

    public ReachabilityManager(Context context, Handler handler, int initStatus) {
        Log.d(TAG, "create ReachabilityManager");
        this.mContext = context;
        this.mNetworkConnnected = false;
        this.mFeatureEnabled = 0;
        mNotifyHandler = handler;
        // mHanderCallback and mReceiver are field initializers, so they already exist here; all
        // host events and checks run on the background thread's looper.
        mHandler = new Handler(BackgroundThread.getHandler().getLooper(), mHanderCallback);
        this.mVpnCallback = new MyVpnCallback();
        // MiHost is built here but stays disabled until bit 0x100 is set; GoogleHost is created
        // only when bit 0x200 is first enabled.
        mMiHost = new MiHost();
        // With mFeatureEnabled still 0, every set bit in initStatus counts as a change and its
        // monitor is enabled.
        enableMonitor(initStatus);
    }

    private final int MAX_LOG_NUM = 128;
    /**
     * Ring buffer of the last 128 events; indexNext is the slot written next, and globleLogNum
     * keeps counting past 128 so dump shows a running number.
     */
    private final ReachabilityManager.NetworkLogInfo[] mNetWorkLogInfoHistory = new ReachabilityManager.NetworkLogInfo[MAX_LOG_NUM];
    private int globleLogNum = 0;
    private int indexNext = 0;
    /**
     * Appends the event to the ring log and, for the two NOTICE types, keeps the outage history: a
     * disconnect opens an item in slot reachableNext, and a reconnect stamps its end and moves on
     * to the next of 16 slots. Example: a disconnect at t=100 fills slot 0 with begin 100, and a
     * reconnect at t=250 sets its end to 250 and makes reachableNext 1.
     */
    final void addLog(int type, long now) {
        final ReachabilityManager.NetworkLogInfo info = new ReachabilityManager.NetworkLogInfo(globleLogNum++, type, now);
        if (info != null) {
            mNetWorkLogInfoHistory[indexNext] = info;
            indexNext = (indexNext + 1) % MAX_LOG_NUM;
        }

        if (EVENT_NOTICE_INTERNET_DISCONNECTED == type) {
            // A new outage is opened only when the current slot is empty or has begin 0, so a
            // second disconnect before a reconnect keeps the first start time.
            if (mNetWorkReachableRecHistory[reachableNext] != null && 0 != mNetWorkReachableRecHistory[reachableNext].mBegin) {
                return;
            }

            final ReachabilityManager.NetWorkNotReachableItem NetWorkNotReachableItem = new ReachabilityManager.NetWorkNotReachableItem(globleReachableIndex++, now);
            if (NetWorkNotReachableItem != null) {
                mNetWorkReachableRecHistory[reachableNext] = NetWorkNotReachableItem;
            }
        }

        if (EVENT_NOTICE_INTERNET_RECONNECTED == type) {
            // No outage has ever been opened, so there is nothing to close.
            if (0 == globleReachableIndex) {
                return;
            }

            ReachabilityManager.NetWorkNotReachableItem NetWorkNotReachableItem = mNetWorkReachableRecHistory[reachableNext];
            if (NetWorkNotReachableItem != null) {
                NetWorkNotReachableItem.mEnd = now;
                // Advancing only on a close keeps one slot per outage; a reconnect whose slot is
                // empty leaves reachableNext where it is.
                reachableNext = (reachableNext + 1) % MAX_NETWORK_REACHABLE_REC;
            }
        }
    }

    private void registerNetworkReceiver() {
        Log.d(TAG, "registerNetworkReceiver");
        mFilter = new IntentFilter(ACTION_NETWORK_BLOCKED);
        mFilter.addAction(ACTION_NETWORK_CONNECTED);
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mReceiver, mFilter);
    }

    private void unRegisterNetworkReceiver() {
        Log.d(TAG, "unRegisterNetworkReceiver");
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Asks ConnectivityManager for the active network; having no active network counts as not
     * connected.
     */
    final boolean getNetworkConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Registers the receiver on a change from zero to nonzero and unregisters it on nonzero to
     * zero, so it is registered at most once. Example: going from 0x100 to 0x300 flips only 0x200,
     * so only the Google monitor starts and the receiver is left as is.
     */
    public void enableMonitor(int featureStatus) {
        Log.d(TAG, "enableMonitor:" + featureStatus + ", last: " + mFeatureEnabled);
        if (mFeatureEnabled == 0 && featureStatus != 0) { // disable -> enable
                registerNetworkReceiver();
        } else if (mFeatureEnabled != 0 && featureStatus == 0) { // enable -> disable
            unRegisterNetworkReceiver();
        }

        // bit 0x100: mi.com monitor
        if (((mFeatureEnabled ^ featureStatus) & 0x100) != 0) {
            if ((featureStatus & 0x100) != 0) {
                enableMiHost(true);
            } else {
                enableMiHost(false);
            }
        }

        // bit 0x200: accounts.google.com monitor
        if (((mFeatureEnabled ^ featureStatus) & 0x200) != 0) {
            if ((featureStatus & 0x200) != 0) {
                enableGmsHost(true);
            } else {
                enableGmsHost(false);
            }
        }

        // Saved last so the comparisons above see the previous value.
        mFeatureEnabled = featureStatus;
    }

    /**
     * Enabling registers the VPN callback and runs onVpnStatusChanged at once, which schedules a
     * check if the network is up. Disabling first notifies reachable, which reaches listeners only
     * if the last reported state was unreachable or nothing was reported yet; this must come
     * before mEnabled is cleared because GoogleHost.notifyListeners drops calls while disabled.
     * reset then makes the next enable report its first result.
     */
    private void enableGmsHost(boolean status) {
        if (status) {
            if (mGoogleHost == null) {
                mGoogleHost = new ReachabilityManager.GoogleHost();
            }
            mGoogleHost.mEnabled = true;
            PowerKeeperManager.getInstance(mContext).registerVpnStatusCallback(mVpnCallback);
            mGoogleHost.onVpnStatusChanged();
        } else {
            if (mGoogleHost != null && mGoogleHost.mEnabled) {
                mGoogleHost.notifyListeners(true);
                mGoogleHost.mEnabled = false;
                PowerKeeperManager.getInstance(mContext).unregisterVpnStatusCallback(mVpnCallback);
                mGoogleHost.reset();
            }
        }
    }

    /**
     * Like enableGmsHost without the VPN part; the reachable notice on disable still goes through
     * isAllowSendMsg, so it is sent only at night or after a sent disconnect.
     */
    private void enableMiHost(boolean status) {
        if (status) {
            if (mMiHost == null) {
                mMiHost = new ReachabilityManager.MiHost();
            }
            mMiHost.mEnabled = true;
        } else {
            if (mMiHost != null && mMiHost.mEnabled) {
                mMiHost.notifyListeners(true);
                mMiHost.mEnabled = false;
                mMiHost.reset();
            }
        }
    }

    private final int MAX_NETWORK_REACHABLE_REC = 16;
    /**
     * Outage history of 16 items, filled through addLog and read by
     * getNetReachableHistoryJsonData.
     */
    private final ReachabilityManager.NetWorkNotReachableItem[] mNetWorkReachableRecHistory = new ReachabilityManager.NetWorkNotReachableItem[MAX_NETWORK_REACHABLE_REC];
    private int globleReachableIndex = 0;
    private int reachableNext = 0;
    /**
     * Night is any hour outside 5 to 22 inclusive: 22 counts as day, while 23 and 0 to 4 count as
     * night.
     */
    private boolean isInNight()
    {
        Calendar cal= Calendar.getInstance();
        int time = cal.get(Calendar.HOUR_OF_DAY);
        if(SEND_MSG_TIME_HOUR_UP <= time && time <= SEND_MSG_TIME_HOUR_LOW) { // 5 - 22 is not era of night
            return false;
        }

        return true;
    }

    /**
     * Allows any message at night, and a reachable message at any hour when the last sent message
     * was a disconnect, so a sent outage is always followed by its recovery; a daytime disconnect
     * returns false.
     */
    final boolean isAllowSendMsg(boolean status) {
        if (isInNight() || (status && FLG_LastSendERROR == mLastSendMsgStatus)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds an object with a history array of index, start and end for each non-empty slot in
     * array order, which after wrap-around is not chronological, plus lastSendMsg; an end of 0
     * marks an outage not yet closed. Returns null when bit 0x100 is off or building the JSON
     * fails.
     */
    private String getNetReachableHistoryJsonData() {
        String info = null;
        synchronized(mNetWorkReachableRecHistory) {
            if ((mFeatureEnabled & 0x100) != 0) {
                JSONObject object = new JSONObject();
                try {
                    JSONArray jsArray = new JSONArray();
                    for (ReachabilityManager.NetWorkNotReachableItem item : mNetWorkReachableRecHistory) {
                        if (item != null) {
                            JSONObject ojSubData = new JSONObject();

                            ojSubData.put("index", item.mIndex);
                            ojSubData.put("start", item.mBegin);
                            ojSubData.put("end", item.mEnd);
                            jsArray.put(ojSubData);
                        }
                    }

                    object.put("history", jsArray);
                    object.put("lastSendMsg", mLastSendMsgStatus);
                } catch (org.json.JSONException e) {
                    Log.e(TAG, "getNetReachableHistoryJsonData" + e);
                    return info;
                }

                info = object.toString();
            }
        }
        return info;
    }

    private void dumpNetReachableInfo(java.io.FileDescriptor fd, java.io.PrintWriter pw, String[] args) {
        pw.println("---------------------------------------------");
        String netReachableInfo = getNetReachableHistoryJsonData();
        if (netReachableInfo != null) {
            pw.println("netReachableInfo: " + netReachableInfo);
            pw.println("---------------------------------------------");
        }
    }

    /**
     * If any argument equals netReachableInfo, ignoring case, only the JSON outage history is
     * printed; otherwise it prints the feature status and every stored ring log event in slot
     * order.
     */
    public void dump(java.io.FileDescriptor fd, java.io.PrintWriter pw, String[] args) {
        for (String info : args) {
            if (info.equalsIgnoreCase("netReachableInfo")) {
                dumpNetReachableInfo(fd, pw, args);
                return;
            }
        }

        synchronized(mNetWorkLogInfoHistory) {
            pw.println("\t ReachabilityManager status:" + mFeatureEnabled);

            for (ReachabilityManager.NetworkLogInfo info : mNetWorkLogInfoHistory) {
                if (info != null) {
                    pw.println("\t network info num:" + info.mIndex + " type = " + info.mType + " " + info.mTime);
                }
            }
        }
    }

    // Class MiHost
    class MiHost extends ReachabilityManager.Host {
        boolean mEnabled;
        /**
         * Number of delayed checks scheduled by blocked broadcasts since it was last cleared; it
         * caps them at three.
         */
        private int mLastSentBlocked;

        public MiHost() {
            mEnabled = false;
            mChecker = new ReachableChecker(ReachabilityManager.MiHost.this);
            mURL = "mi.com";
        }

        /**
         * A connectivity change is reported straight from the connectivity state, without DNS or
         * ping, after dropping any pending check and clearing the blocked count.
         */
        public void onConnectedChanged(boolean connected) {
            if (mEnabled) {
                // clear if have blocked delay
                if (mHandler.hasCallbacks(mChecker)) {
                    mHandler.removeCallbacks(mChecker);
                    mLastSentBlocked = 0;
                }

                notifyListeners(connected);
            }
        }

        /**
         * Each blocked broadcast while connected replaces any pending check with one DELAY_TIME
         * later; after three of them, further ones are ignored until a connectivity change or a
         * reachable extra broadcast clears the count.
         */
        public void onExtraNetworkBlocked() {
            if (mEnabled) {
                if (mNetworkConnnected && mLastSentBlocked < 3) {
                    // schedule a delayed check, at most 3 times while blocked
                    mHandler.removeCallbacks(mChecker);
                    mHandler.postDelayed(mChecker, DELAY_TIME);
                    mLastSentBlocked++;
                }
            }
        }

        public void onExtraNetworkConnected() {
            if (mEnabled) {
                // Acts only if a blocked broadcast was counted, so a connected broadcast without
                // an earlier block sends nothing.
                if (getNetworkConnectivity() && mLastSentBlocked > 0) {
                    notifyListeners(true);
                    // clear block state when connected
                    mLastSentBlocked = 0;
                }
            }
        }

        public void onVpnStatusChanged() {

        }

        /**
         * needNotifyListeners runs first and records the new state even when isAllowSendMsg then
         * suppresses the message. Example in daytime: unreachable is recorded but not sent and
         * mLastSendMsgStatus keeps its value, so the next reachable result is recorded and is sent
         * only if the last sent message was a disconnect.
         */
        public void notifyListeners(boolean reachable) {
            Log.d(TAG, "network reach: " + reachable);
            if (super.needNotifyListeners(reachable)) {
                if (!isAllowSendMsg(reachable)) {
                    Log.d(TAG, "is now allowed to send control msg");
                } else {
                    if (reachable) {
                        // Only messages that are actually sent feed the outage history through
                        // addLog.
                        mLastSendMsgStatus = FLG_LastSendOK;
                        addLog(EVENT_NOTICE_INTERNET_RECONNECTED, System.currentTimeMillis());
                        mNotifyHandler.obtainMessage(FeedbackControlService.MSG_INTERNET_RECONNECTED).sendToTarget();
                    } else {
                        mLastSendMsgStatus = FLG_LastSendERROR;
                        addLog(EVENT_NOTICE_INTERNET_DISCONNECTED, System.currentTimeMillis());
                        mNotifyHandler.obtainMessage(FeedbackControlService.MSG_INTERNET_DISCONNECTED).sendToTarget();
                    }
                }
            }
        }
    }

    // Class GoogleHost: Monitor accounts.google.com
    class GoogleHost extends ReachabilityManager.Host {
        boolean mEnabled;

        public GoogleHost() {
            mEnabled = false;
            mChecker = new ReachableChecker(ReachabilityManager.GoogleHost.this);
            mURL = "accounts.google.com";
        }

        /**
         * Any pending check is dropped, and a new one is scheduled only when connected, so losing
         * the network does not by itself send a Google message.
         */
        public void onConnectedChanged(boolean connected) {
            if (mEnabled) {
                if (mHandler.hasCallbacks(mChecker)) {
                    mHandler.removeCallbacks(mChecker);
                }

                if (connected) {
                    mHandler.postDelayed(mChecker, DELAY_TIME);
                }
            }
        }

        /**
         * The extra blocked and connected broadcasts do not affect this host.
         */
        public void onExtraNetworkBlocked() {
            return;
        }

        public void onExtraNetworkConnected() {
            return;
        }

        /**
         * A VPN change can change whether this host is reachable, so the check is restarted
         * whenever the network is up.
         */
        public void onVpnStatusChanged() {
            if (mEnabled) {
                if (mHandler.hasCallbacks(mChecker)) {
                    mHandler.removeCallbacks(mChecker);
                }

                if (mNetworkConnnected) {
                    mHandler.postDelayed(mChecker, DELAY_TIME);
                }
            }
        }

        public void notifyListeners(boolean reachable) {
            if (mEnabled) {
                Log.d(TAG, "google network reach: " + reachable);
                // This host does not go through the night rule or the history log.
                if (super.needNotifyListeners(reachable)) {
                    if (reachable) {
                        mNotifyHandler.obtainMessage(FeedbackControlService.MSG_GOOGLE_NETWORK_CONNECTED).sendToTarget();
                    } else {
                        mNotifyHandler.obtainMessage(FeedbackControlService.MSG_GOOGLE_NETWORK_DISCONNECTED).sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * Moves VPN callbacks onto mHandler; the handler ignores the Boolean payload and rechecks from
     * the current state.
     */
    class MyVpnCallback implements VpnTracker.StatusCallback {

        MyVpnCallback() {
        }

        public void onConnected(int status) {
            mHandler.obtainMessage(EVENT_VPN_CHANGED, Boolean.valueOf(true)).sendToTarget();
        }

        public void onDisconnected(int status) {
            mHandler.obtainMessage(EVENT_VPN_CHANGED, Boolean.valueOf(false)).sendToTarget();
        }
    }

    /**
     * Runs on the main thread; it only logs the event and posts it to mHandler, leaving all host
     * work to the background looper.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                Log.d(TAG, "receive connectivity action");
                mHandler.obtainMessage(EVENT_NETWORK_CHANGED).sendToTarget();
                addLog(EVENT_NETWORK_CHANGED, System.currentTimeMillis());
            } else if (ACTION_NETWORK_BLOCKED.equals(action)) {
                Log.d(TAG, "receive extra network blocked");
                addLog(EVENT_EXTRA_NETWORK_BLOCKED, System.currentTimeMillis());
                mHandler.obtainMessage(EVENT_EXTRA_NETWORK_BLOCKED).sendToTarget();
            } else if (ACTION_NETWORK_CONNECTED.equals(action)) {
                Log.d(TAG, "receive extra network connected");
                addLog(EVENT_EXTRA_NETWORK_CONNECTED, System.currentTimeMillis());
                mHandler.obtainMessage(EVENT_EXTRA_NETWORK_CONNECTED).sendToTarget();
            }
        }
    };

    Handler mHandler;

    /**
     * Returning true marks every message as handled, so the Handler does not also call its own
     * handleMessage.
     */
    private Handler.Callback mHanderCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // The connected flag is refreshed before either host sees the event, and
                // ReachableChecker reads the same flag when it runs later.
                case EVENT_NETWORK_CHANGED:
                    // Network Change
                    if (getNetworkConnectivity()) {
                        Log.d(TAG, "update connected true");
                        mNetworkConnnected = true;
                    } else {
                        Log.d(TAG, "update connected false");
                        mNetworkConnnected = false;
                    }

                    if (mMiHost != null && mMiHost.mEnabled) {
                        mMiHost.onConnectedChanged(mNetworkConnnected);
                    }

                    if (mGoogleHost != null && mGoogleHost.mEnabled) {
                        mGoogleHost.onConnectedChanged(mNetworkConnnected);
                    }
                    break;
                case EVENT_EXTRA_NETWORK_BLOCKED:
                    if (mMiHost != null && mMiHost.mEnabled) {
                        mMiHost.onExtraNetworkBlocked();
                    }

                    break;
                case EVENT_EXTRA_NETWORK_CONNECTED:
                    if (mMiHost != null && mMiHost.mEnabled) {
                        Log.d(TAG, "current connected: " + mNetworkConnnected);
                        mMiHost.onExtraNetworkConnected();
                    }

                    break;
                case EVENT_VPN_CHANGED:
                    // GoogleHost.onVpnStatusChanged checks mEnabled itself, so only a null check
                    // is needed here.
                    if (mGoogleHost != null) {
                        mGoogleHost.onVpnStatusChanged();
                    }

                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Base for both monitors: holds the checker and the address to probe, and filters out repeated
     * results.
     */
    abstract class Host {
        protected ReachabilityManager.ReachableChecker mChecker; // ping checker
        protected String mURL;
        private boolean mFisrtCheck;
        private boolean mLastReachability;

        public Host() {
            reset();
        }

        public String getURL() {
            return mURL;
        }


        public abstract void notifyListeners(boolean reachable);
        public abstract void onConnectedChanged(boolean connected);
        public abstract void onExtraNetworkBlocked();
        public abstract void onExtraNetworkConnected();
        public abstract void onVpnStatusChanged();

        /**
         * Returns true for the first result after reset and afterwards only when the result
         * differs from the previous one. Example: after reset, true returns true, a second true
         * returns false, and then false returns true.
         */
        protected boolean needNotifyListeners(boolean reachable) {
            boolean ret = false;
            if (mFisrtCheck || reachable != mLastReachability) {
                mLastReachability = reachable;
                mFisrtCheck = false;
                ret = true;
            }

            Log.d(TAG, "need notify listeners: " + ret);
            return ret;
        }

        /**
         * Starts from reachable with the first-check flag set, so the first result after a reset
         * is always passed on.
         */
        protected void reset() {
            mLastReachability = true;
            mFisrtCheck = true;
        }
    }

    /**
     * One ring log entry: running number, event code and wall-clock time in milliseconds.
     */
    final class NetworkLogInfo {
        public int mIndex = 0;
        public long mTime = 0;
        public int mType = 0;

        public NetworkLogInfo(int index, int type, long time) {
            mIndex = index;
            mType = type;
            mTime = time;
        }
    }

    /**
     * One outage record; mEnd stays 0 until a reconnect closes it.
     */
    final class NetWorkNotReachableItem {
        public int mIndex = 0;
        public long mBegin = 0;
        public long mEnd = 0;

        public NetWorkNotReachableItem(int index, long begin) {
            mIndex = index;
            mBegin = begin;
        }
    }

    /**
     * Posted to mHandler with a delay; decides whether the host can be reached and hands the
     * result to that host's notifyListeners.
     */
    public class ReachableChecker implements Runnable {

        private Host mHost;

        public ReachableChecker(Host host) {
            mHost = host;
        }

        /**
         * Not connected means unreachable without probing. Otherwise a failed DNS lookup reports
         * unreachable at once, and so does a single ping that exits nonzero; other exceptions from
         * either step are only logged and leave the result reachable.
         */
        @Override
        public void run() { // check the host reachable
            boolean reacher = true;

            if (!mNetworkConnnected) {
                reacher = false;
            } else {
                try {
                    InetAddress.getByName(mHost.getURL());
                    Log.d(TAG, "resolve dns of " + mHost.getURL());
                } catch (UnknownHostException e) {
                    Log.d(TAG, "error: " + e);
                    reacher = false;
                    mHost.notifyListeners(reacher);
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "error: " + e);
                }

                Runtime runtime = Runtime.getRuntime();
                try {
                    Process mPingProcess = runtime.exec(String.format("/system/bin/ping -c 1 %s", mHost.getURL()));
                    // Blocks the background looper until ping exits, so other events queued on
                    // mHandler wait until then.
                    int mExitValue = mPingProcess.waitFor();
                    if (mExitValue != 0) {
                        reacher = false;
                    }
                } catch (java.io.IOException e) {
                    Log.e(TAG, "error: " + e);
                } catch (Exception e) {
                    Log.e(TAG, "error: " + e);
                }
            }

            mHost.notifyListeners(reacher);
        }
    }


}
