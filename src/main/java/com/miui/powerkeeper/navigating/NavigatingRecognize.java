/*
 * Detects when listed apps are actively navigating and reports this to LocationPolicyManager and
 * registered listeners. When a uid gains foreground activities and its first package is on the
 * list, a MSG_START_POLLING message goes to PollHandler on a dedicated background thread. The
 * handler records the uid, clears any earlier navigation state, and starts one self-rescheduling
 * MSG_NORMAL_POLLING chain. Each poll drops uids that have no running process and asks
 * LocationPolicyManager whether each remaining uid holds a navigation screen lock. Start or stop
 * is sent, and listeners are notified, only when that answer changes. Screen callbacks switch the
 * poll interval between 30 seconds and 5 minutes, and mLock guards mPollingPackages for both the
 * handler and getNavigatingUids.
 */
package com.miui.powerkeeper.navigating;

import android.app.ActivityManager;
import android.content.Context;
import android.location.LocationPolicyManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.android.internal.os.BackgroundThread;
import com.google.android.collect.Lists;
import com.miui.powerkeeper.PowerKeeperInterface.ForegroundActivitiesChangedCallback;
import com.miui.powerkeeper.PowerKeeperInterface.IForegroundActivitiesChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.INavigatingRecognizeInterface;
import com.miui.powerkeeper.PowerKeeperInterface.IScreenChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.NavigatingChangedCallback;
import com.miui.powerkeeper.PowerKeeperInterface.ScreenChangedCallback;
import com.miui.powerkeeper.PowerKeeperManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class NavigatingRecognize implements INavigatingRecognizeInterface {

    private static final String TAG = "NavigatingRecognize";
    /**
     * Debug logging turns on only when the log level for this tag is set to DEBUG or lower.
     */
    public static final boolean D = Log.isLoggable(NavigatingRecognize.TAG, Log.DEBUG);

    /**
     * These intervals are in milliseconds, used directly as the delay for sendEmptyMessageDelayed.
     */
    private static final int POLLING_INTERVAL_SCREEN_ON = 30 * 1000;
    private static final int POLLING_INTERVAL_SCREEN_OFF = 300 * 1000;//5 min

    private static final int MSG_START_POLLING = 0;
    private static final int MSG_NORMAL_POLLING = 1;

    Context mContext;

    LocationPolicyManager mLocationPolicyManager;

    private PowerKeeperManager mPowerKeeperManager;

    /**
     * Held by PollHandler while it changes mPollingPackages and by getNavigatingUids while it
     * reads the map.
     */
    final Object mLock = new Object();

    /**
     * Entries are keyed by uid; each is added on MSG_START_POLLING and removed once no process
     * with that uid is running.
     */
    SparseArray<PollingPackageInfo> mPollingPackages;

    private ScreenChangedCallback mScreenChangedCallback;

    private ForegroundActivitiesChangedCallback mForegroundActivitiesChangedCallback;

    /**
     * Read only when the next poll is scheduled, so a change affects the following delay; only the
     * screen-on path also reposts the pending poll right away.
     */
    int mPollingInterval;

    PollHandler mPollHandler;

    /**
     * True while a MSG_NORMAL_POLLING chain is scheduled; it blocks a second chain and is cleared
     * when the map becomes empty.
     */
    boolean isNormalPolling;

    /**
     * Guarded by synchronizing on the list itself rather than on mLock.
     */
    private List<NavigatingChangedCallback> mNavigatingChangedCallbacks = Lists.newArrayList();;


    /**
     * Package names are matched exactly and case-sensitively against the first package of a
     * foreground uid.
     */
    private static final List mPackageWhiteList = new ArrayList(){
        {
            add("com.baidu.BaiduMap");
            add("com.autonavi.minimap");
            add("com.autonavi.xmgd.navigator");
            add("cld.navi.mainframe");
        }
    };

    private IForegroundActivitiesChangedListener mProcessObserver = new IForegroundActivitiesChangedListener() {

        @Override
        public void onForegroundActivitiesChanged(int uid, boolean foregroundActivities) {
            // Only gaining foreground starts tracking; losing it changes nothing, and a uid is
            // dropped only once its process has gone.
            if (foregroundActivities) {
                /**
                 * Package names associated with the uid.
                 */
                String packageNames[] = mContext.getPackageManager().getPackagesForUid(uid);

                if(packageNames != null)
                {
                    // For a uid that several packages share, only the first package is checked
                    // against the list.
                    String packageName = packageNames[0];
                    if (checkInPackageWhiteList(packageName))
                    {
                        /**
                         * Put navigation packageName into polling msg.
                         */
                        mPollHandler.sendMessage(mPollHandler.obtainMessage(MSG_START_POLLING, uid, 0, packageName));
                    }
                }
            }

        }
    };

    private IScreenChangedListener mScreenReceiver = new IScreenChangedListener() {
        public void onScreenChanged(boolean screenOn) {
            // On screen on, a pending delayed poll, which may be up to 5 minutes away, is replaced
            // by an immediate one. Screen off only lengthens later delays and leaves the pending
            // poll as it is.
            if (screenOn)
            {
                mPollingInterval = POLLING_INTERVAL_SCREEN_ON;
                if (isNormalPolling)
                {
                    mPollHandler.removeMessages(MSG_NORMAL_POLLING);
                    mPollHandler.sendEmptyMessage(MSG_NORMAL_POLLING);
                }
            }else
            {
                mPollingInterval = POLLING_INTERVAL_SCREEN_OFF;
            }
        }

        @Override
        public void onRegistered(boolean result) {
            // A successful registration is treated as screen on, and a failed one as screen off.
            if (result) { //IScreenChangedListener onRegistered.
                mPollingInterval = POLLING_INTERVAL_SCREEN_ON;
                if (isNormalPolling)
                {
                    mPollHandler.removeMessages(MSG_NORMAL_POLLING);
                    mPollHandler.sendEmptyMessage(MSG_NORMAL_POLLING);
                }
            } else {
                mPollingInterval = POLLING_INTERVAL_SCREEN_OFF;
            }
        }
    };

    public NavigatingRecognize(Context context, PowerKeeperManager powerKeeperManager) {
        mContext = context;
        mPowerKeeperManager = powerKeeperManager;
        mLocationPolicyManager = LocationPolicyManager.from(mContext);
        mPollingPackages = new SparseArray<PollingPackageInfo>();
        mPollingInterval = POLLING_INTERVAL_SCREEN_ON;

        // Polling, map updates and LocationPolicyManager calls from the handler all run on this
        // background-priority thread.
        HandlerThread thread = new HandlerThread("NavigatingRecognize",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper looper = thread.getLooper();
        mPollHandler = new PollHandler(this, looper);

        mScreenChangedCallback = new ScreenChangedCallback(mPollHandler, mScreenReceiver);
        mForegroundActivitiesChangedCallback = new ForegroundActivitiesChangedCallback(mPollHandler, mProcessObserver);

        // Registration comes after mPollHandler is created, because both callbacks were built with
        // it.
        mPowerKeeperManager.registerScreenChangedListener(mScreenChangedCallback);
        mPowerKeeperManager.registerForegroundActivitiesChangedListener(mForegroundActivitiesChangedCallback);

        isNormalPolling = false;
    }

    public void registerNavigatingChangedListener(NavigatingChangedCallback callback) {
        synchronized(mNavigatingChangedCallbacks) {
            // A callback that is already registered is not added a second time.
            if (!mNavigatingChangedCallbacks.contains(callback)) {
                mNavigatingChangedCallbacks.add(callback);
            }
        }
    }

    public void unregisterNavigatingChangedListener(NavigatingChangedCallback callback) {
        synchronized(mNavigatingChangedCallbacks) {
            if (mNavigatingChangedCallbacks.contains(callback)) {
                mNavigatingChangedCallbacks.remove(callback);
            }
        }
    }

    @Override
    public SparseBooleanArray getNavigatingUids() {
        synchronized(mLock) {
            SparseBooleanArray uids = new SparseBooleanArray();
            int N = mPollingPackages.size();
            for (int i = 0; i < N; ++i) {
                PollingPackageInfo pollingPackageInfo = mPollingPackages.valueAt(i);
                if (pollingPackageInfo.navigating)
                {
                    uids.append(mPollingPackages.keyAt(i), true);
                }
            }
            return uids;
        }
    }

    /**
     * mPollingPackageInfo is a scratch field reused by each message and holds no state between
     * messages.
     */
    static class PollHandler extends Handler {

        final NavigatingRecognize recognize;
        private PollingPackageInfo mPollingPackageInfo;

        public PollHandler (NavigatingRecognize recognizer, Looper looper) {
            super(looper);
            recognize = recognizer;
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_START_POLLING: {
                    synchronized (recognize.mLock) {
                        int uid = msg.arg1;
                        String name = (String)msg.obj;

                        // A uid that is already tracked is ignored, so repeated foreground events
                        // do not reset its navigation state.
                        if (recognize.mPollingPackages.indexOfKey(uid) >= 0) {
                            return;
                        }

                        mPollingPackageInfo = new PollingPackageInfo();
                        mPollingPackageInfo.uid = uid;
                        mPollingPackageInfo.packageName = name;
                        mPollingPackageInfo.navigating = false;

                        /**
                         *  Uid may have navigation start.
                         *  May before the uid exit normal to call setUidNavigationStop.
                         */
                        try {
                            // A stop is sent, and listeners are told false, even for a new uid, so
                            // an earlier start for it does not outlive this fresh tracking entry.
                            recognize.mLocationPolicyManager.setUidNavigationStop(mPollingPackageInfo.uid);
                        } catch (Exception e) {
                            Log.e(TAG, String.valueOf(e.getMessage()));
                        }
                        /**
                         *  It is needed to perform the callback and tell the system
                         *  that the Navigation Application has stopped.
                         */
                        recognize.notifyNavigatingChangedListeners(uid, false);

                        if (D) {
                            Log.d(TAG, "uid = " + mPollingPackageInfo.uid + ", name = " + name);
                        }

                        recognize.mPollingPackages.put(mPollingPackageInfo.uid, mPollingPackageInfo);
                        if (D) {
                            Log.d(TAG, "isNormalPolling = " + recognize.isNormalPolling);
                        }

                        // Only the first tracked uid starts the chain, and its first poll waits
                        // one full current interval.
                        if (!recognize.isNormalPolling)
                        {
                            recognize.isNormalPolling = true;
                            sendEmptyMessageDelayed(MSG_NORMAL_POLLING, recognize.mPollingInterval);
                        }

                        break;
                    }
                }

                case MSG_NORMAL_POLLING: {
                    synchronized (recognize.mLock) {
                        if (D) {
                            Log.d(TAG, "I am normal polling");
                        }
                        // N and i are adjusted on each delete, so the loop visits every entry
                        // once, even when entries are removed along the way.
                        int N = recognize.mPollingPackages.size();
                        for (int i = 0; i < N; ++i) {
                            int uid = recognize.mPollingPackages.keyAt(i);
                            mPollingPackageInfo = recognize.mPollingPackages.get(uid);
                            if (mPollingPackageInfo != null) {
                                if (D) {
                                    Log.d(TAG, "isProcRunningByUid return: " + recognize.isProcRunningByUid(uid) + " for uid " + uid);
                                }

                                // When no process is running for the uid, its entry is removed; if
                                // it was navigating, a stop and a false notification are sent
                                // first.
                                if (!recognize.isProcRunningByUid(uid))
                                {
                                    if (mPollingPackageInfo.navigating) {
                                        Log.d(TAG, "navigating stop: uid = " + uid);
                                        try {
                                            recognize.mLocationPolicyManager.setUidNavigationStop(uid);
                                        } catch (Exception e) {
                                            Log.e(TAG, String.valueOf(e.getMessage()));
                                        }
                                        recognize.notifyNavigatingChangedListeners(uid, false);
                                    }
                                    recognize.mPollingPackages.delete(uid);
                                    // The following entries shift down by one after the delete.
                                    --i;
                                    --N;
                                    continue;
                                }

                                // If the query throws, isScreenLock stays true, so the uid is
                                // treated as navigating for this poll.
                                boolean isScreenLock = true;
                                try {
                                    isScreenLock = recognize.mLocationPolicyManager.checkUidNavigationScreenLock(uid);
                                } catch (Exception e) {
                                    Log.e(TAG, String.valueOf(e.getMessage()));
                                }

                                if (isScreenLock)
                                {
                                    // The flag is set before the manager call, so the recorded
                                    // state changes even if setUidNavigationStart throws.
                                    if (!mPollingPackageInfo.navigating) {
                                        Log.d(TAG, "navigating start: uid = " + uid);
                                        mPollingPackageInfo.navigating = true;
                                        try {
                                            recognize.mLocationPolicyManager.setUidNavigationStart(uid);
                                        } catch (Exception e) {
                                            Log.e(TAG, String.valueOf(e.getMessage()));
                                        }
                                        recognize.notifyNavigatingChangedListeners(uid, true);
                                    }
                                }else
                                {
                                    if (mPollingPackageInfo.navigating) {
                                        Log.d(TAG, "navigating stop: uid = " + uid);
                                        mPollingPackageInfo.navigating = false;
                                        try {
                                            recognize.mLocationPolicyManager.setUidNavigationStop(uid);
                                        } catch (Exception e) {
                                            Log.e(TAG, String.valueOf(e.getMessage()));
                                        }
                                        recognize.notifyNavigatingChangedListeners(uid, false);
                                    }
                                }
                            }
                        }

                        // The chain reschedules itself while any uid remains; once it ends, the
                        // next MSG_START_POLLING starts a new one.
                        if (recognize.mPollingPackages.size() > 0)
                        {
                            sendEmptyMessageDelayed(MSG_NORMAL_POLLING, recognize.mPollingInterval);
                        }else
                        {
                            recognize.isNormalPolling = false;
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * A linear search over the list; a null packageName returns false, since String.equals(null)
     * is false.
     */
    final boolean checkInPackageWhiteList(String packageName)
    {
        boolean ret = false;
        int N = mPackageWhiteList.size();
        for(int i = 0; i < N; ++i)
        {
            if(((String) mPackageWhiteList.get(i)).equals(packageName))
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Compares the given name with the stored packageName of each tracked uid.
     */
    private boolean checkInPollingList(String packageName) {
        boolean ret = false;
        int N = mPollingPackages.size();
        for(int i = 0; i < N; ++i)
        {
            int uid = mPollingPackages.keyAt(i);
            PollingPackageInfo pollingPackageInfo = mPollingPackages.get(uid);
            if (pollingPackageInfo.packageName.equals(packageName))
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private boolean isProcRunningByPid(int pid) {
        // A pid counts as running when a /proc/<pid> entry exists.
        return new File(String.format("/proc/%s", pid)).exists();
    }

    /**
     * True as soon as any process in ActivityManager's running list has this uid.
     */
    final boolean isProcRunningByUid(int uid){
        ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessList = am.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo appProcess : appProcessList){
            if(appProcess.uid == uid) {
                return true;
            }

        }
        return false;
    }

    /**
     * Each listener runs asynchronously on its callback's handler, or on the shared
     * BackgroundThread handler when none is set, so it never runs while mLock is held. A listener
     * that is null when the runnable runs is skipped.
     */
    final void notifyNavigatingChangedListeners(final int uid, final boolean started) {
        synchronized(mNavigatingChangedCallbacks) {
            for (final NavigatingChangedCallback callback : mNavigatingChangedCallbacks) {
                Handler handler = callback.handler;
                if (handler == null) {
                    handler = BackgroundThread.getHandler();
                }
                handler.post(new Runnable() {
                     public void run(){
                         if (callback.listener != null) {
                             callback.listener.onNavigatingChange(uid, started);
                         }
                     }
                });
            }
        }
    }

    /**
     * Prints the polling flag and interval, then one block per tracked uid in key order.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("Dump of NavigatingRecognize");

        pw.println("isNormalPolling:" + isNormalPolling);
        pw.println("mPollingInterval:" + mPollingInterval);

        for (int i = 0; i < mPollingPackages.size(); i++) {
            int key = mPollingPackages.keyAt(i);
            PollingPackageInfo info = mPollingPackages.get(key);
            pw.println(" ==== mPollingPackages[" + i + "] ====");
            pw.print("      uid = " + info.uid);
            pw.print("      packageName = " + info.packageName);
            pw.print("      navigating = " + info.navigating);
            pw.println();
        }

    }

    /**
     * navigating is true between a start and the matching stop for the uid; it starts false on
     * every new entry.
     */
    static class PollingPackageInfo {
        public int uid;
        public String packageName;
        boolean navigating;
    }
}
