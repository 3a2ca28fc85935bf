/*
 * Collects traces under a daily rate limit, and changes in thermal state can suspend it. Other
 * components reach it through static methods. These post messages to sHandler, and it runs every
 * step on the shared BackgroundThread looper. The handler exists only after onStartCommand, so
 * earlier posts are dropped. On init the service reads the "trace_extension" JSON setting for the
 * switch, count, gap and thermal ids. A file observer refreshes the thermal id, and an id that
 * counts as white suspends collection. Collections that pass the limit go to TraceCollector, and
 * thermal ids are forwarded to ThermalMonitorHandler.
 */
package com.miui.powerkeeper.unionpower.traceextension;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.LocalLog;
import android.util.Log;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.FileUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import thermal.ThermalMonitorHandler;

public class TraceExtensionService extends Service {
    private static final String TAG = "TraceExtension";
    public static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    private static final int MSG_ID_INIT = 0;
    private static final int MSG_ID_RELOAD_CONFIG = 1;
    private static final int MSG_ID_COLLECTION = 2;
    // Sent to the thermal handler
    private static final int MSG_ID_REFRESH_THERMAL_ID = 3;
    private static final int MSG_ID_ACTION_REGISTER = 4;
    private static final int MSG_ID_ACTION_UNREGISTER = 5;
    private static final int MSG_ID_LOG = 6;
    /**
     * Remainders mod 30 that, like any id of 55 or more, mark the thermal id as white.
     */
    public static final Set<Integer> mThermalIds = new HashSet<>();

    static {
        mThermalIds.add(9);
        mThermalIds.add(10);
        mThermalIds.add(13);
        mThermalIds.add(15);
        mThermalIds.add(16);
        mThermalIds.add(20);
        mThermalIds.add(23);
    }

    /**
     * -1 until the sysfs file is read, and again after a failed parse.
     */
    private int mThermalId;
    /**
     * Most collections per window and the least gap in milliseconds between them, both replaced
     * from config.
     */
    private int mCount;
    private long mDozePeriod;

    private LocalLog mLocalLog;

    /**
     * Replaced on each onStartCommand.
     */
    private static TraceHandler sHandler;
    /**
     * Collections in the current window, and the earliest wall-clock time the next may run; -1
     * means no wait.
     */
    private int mCurCount;
    private long mNextPeriod;

    private TraceCollector mCollector;
    private ContentObserver mContentObserver;
    private ThermalFileObserver mThermalObserver;

    private ThermalMonitorHandler mThermalHandler;
    /**
     * Static so other classes can read the switch and white flag without a service reference.
     */
    private static boolean sFunSwitch = false;
    private static boolean sIsWhiteFg = false;

    public TraceExtensionService() {
        mThermalId = -1;
        mCount = 5;
        // 1800000 ms is 30 minutes, so by default up to five collections at least 30 minutes
        // apart.
        mDozePeriod = 1800000;
        mLocalLog = new LocalLog(256);
        mCurCount = 0;
        mNextPeriod = -1;
    }

    /**
     * Whether the request is collected is decided later, on the handler thread, by the rate limit
     * in MSG_ID_COLLECTION.
     */
    public static void postCollection(String tag, int flag) {
        if (sHandler != null) {
            sHandler.obtainMessage(MSG_ID_COLLECTION, flag, 0, tag).sendToTarget();
        }
    }

    public static void postLog(String tag, String log) {
        Handler handler = sHandler;
        if (handler != null) {
            handler.obtainMessage(MSG_ID_LOG, tag + ": " + log).sendToTarget();
        }
    }

    public static void registerActions(String tag, HashMap<Integer, Runnable> actions) {
        Handler handler = sHandler;
        if (handler != null) {
            CollectRequest request = new CollectRequest(tag, actions, null);
            handler.obtainMessage(MSG_ID_ACTION_REGISTER, request).sendToTarget();
        }
    }

    private void updateThermalId() {
        try {
            String pathId = "/sys/class/thermal/thermal_message/sconfig";
            // An empty or missing file keeps the previous id; a parse failure resets it to -1.
            String str = FileUtil.getFileString(pathId);
            if (str != null && !str.isEmpty()) {
                mThermalId = Integer.parseInt(str);
            }
            if (DEBUG) Log.d(TAG, "thermalId=" + mThermalId);
        } catch (Exception e) {
            Log.e(TAG, "updateThermalId error=" + e.getMessage());
            mThermalId = -1;
        }
    }

    public static void unregisterActions(String tag, Set<Integer> flags) {
        Handler handler = sHandler;
        if (handler != null) {
            CollectRequest request = new CollectRequest(tag, null, flags);
            handler.obtainMessage(MSG_ID_ACTION_UNREGISTER, request).sendToTarget();
        }
    }

    private void resetCount() {
        mNextPeriod = -1;
        mCurCount = 0;
    }

    private void updateConfig() {
        String cfg = SimpleSettings.Misc.getString(this,
                "trace_extension", "");
        if (DEBUG) Log.d(TAG, "updating: " + cfg + ", FunSwitch: " + sFunSwitch);
        mLocalLog.log("updating: " + cfg + ", FunSwitch: " + sFunSwitch);
        // An empty setting turns the switch off only if it was on. With the switch already off,
        // the empty string reaches the parser, throws, and only a warning is logged.
        if (cfg.isEmpty() && sFunSwitch) {
            updateFuncSwitch(false);
            sendThermalUpdate(new JSONObject());
            // 重置计数
            resetCount();
        } else {
            try {
                JSONObject json = new JSONObject(cfg);
                // Missing keys keep current values, so a partial JSON changes only what it names.
                boolean funcSwitch = json.optBoolean("funcSwitch", sFunSwitch);
                int count = json.optInt("count", mCount);
                long dozePeriod = json.optLong("doze_period", mDozePeriod);
                notifyCore(json);
                mCount = count;
                mDozePeriod = dozePeriod;
                updateFuncSwitch(funcSwitch);
                sendThermalUpdate(json);
                // 重置计数
                resetCount();
                if (DEBUG) {
                    Log.d(TAG, "update: funcSwitch= " + sFunSwitch
                            + ", mCount=" + mCount + ", mDozePeriod=" + mDozePeriod
                            + ", sIsWhiteFg=" + sIsWhiteFg);
                }
            } catch (Exception e) {
                Log.w(TAG, "updateConfig err=" + e.getMessage());
            }
        }
    }

    private void notifyCore(JSONObject json) {
        if (mCollector != null) {
            mCollector.onConfigUpdated(this);
        }
    }

    private void updateFuncSwitch(boolean funSwitch) {
        // Unchanged switch returns early, so the white flag is recomputed here only when the
        // switch flips.
        if (funSwitch == sFunSwitch) {
            return;
        }
        if (mThermalObserver != null) {
            if (funSwitch) {
                mThermalObserver.startWatching();
            } else {
                mThermalObserver.stopWatching();
            }
        }
        // Example: id 75 is white since it is 55 or more; id 40 gives 40 % 30 = 10, in the set, so
        // white; id 31 gives 1, not white; -1 gives -1, not white.
        if (mThermalId >= 55 || mThermalIds.contains(mThermalId % 30)) {
            sIsWhiteFg = true;
        } else {
            sIsWhiteFg = false;
        }
        sFunSwitch = funSwitch;
        if (DEBUG) Log.d(TAG, "updateFuncSwitch sFunSwitch: " + sFunSwitch);
    }

    /**
     * The thermal handler gets message 1 carrying the "thermal" string, empty when the key is
     * absent.
     */
    private void sendThermalUpdate(JSONObject json) {
        if (mThermalHandler != null) {
            String ids = json.optString("thermal", "");
            Message message = mThermalHandler.obtainMessage(1, ids);
            mThermalHandler.sendMessage(message);
        }
    }

    private void collect(String tag, int flag) {
        mLocalLog.log("collection: " + tag + " - " + flag);
        if (null != mCollector) {
            mCollector.collect(tag, flag);
        }
    }

    private void init() {
        mCollector = TraceCollector.getInstance();
        // Collector and thermal handler are set before updateConfig, which needs both to pass on
        // the new config.
        mThermalHandler = ThermalMonitorHandler.create(this, BackgroundThread.getHandler().getLooper());
        try {
            String pathId = "/sys/class/thermal/thermal_message/sconfig";
            // The observer exists only if the sysfs file exists, and its constructor reads the id
            // once. Watching starts when the switch is on.
            if (mThermalObserver == null && new File(pathId).exists()) {
                mThermalObserver = new ThermalFileObserver(pathId);
                if (sFunSwitch) {
                    mThermalObserver.startWatching();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "failure observer thermalId: " + e.getMessage());
        }
        updateConfig();
        // Registered only once; change callbacks run on sHandler and reload the config.
        if (mContentObserver == null) {
            mContentObserver = new ContentObserver(sHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    if (DEBUG) Log.d(TAG, "onCloudChange");
                    updateConfig();
                }
            };
            getContentResolver().registerContentObserver(SimpleSettings.Misc.getUriFor("trace_extension"), false, mContentObserver);
        }
    }

    public static boolean isFunSwitchEnabled() {
        return sFunSwitch;
    }

    public static boolean isSupported() {
        boolean res = SystemProperties.getBoolean("persist.sys.unionpower.traceextension", false);
        if (!res) {
            Log.d(TAG, "noSupport");
        }
        return res;
    }

    public static boolean isWhiteFg() {
        return sIsWhiteFg;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("dump of TraceExtensionService:");
        pw.println(" thermalId=" + mThermalId);
        pw.println(" count=" + mCount);
        pw.println(" dozePeriod=" + mDozePeriod);
        pw.println(" curCount=" + mCurCount);
        pw.println(" nextPeriod=" + mNextPeriod);
        if (mThermalHandler != null) {
            mThermalHandler.dump(fd, pw, args);
        }
        mLocalLog.dump(fd, pw, args);

        // "collect <tag> [flag]" in the dump arguments queues a collection with flag 0 by default;
        // it still passes through the rate limit.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("collect")) {
                int j = i + 1;
                if (j < args.length) {
                    try {
                        String tag = args[j];
                        int ind = j + 1;
                        int flag = ind < args.length ? Integer.parseInt(args[ind]) : 0;
                        if (sHandler != null) {
                            sHandler.obtainMessage(MSG_ID_COLLECTION, flag, 0, tag).sendToTarget();
                            pw.println(" collect debug:" + tag + " - " + flag);
                        }
                    } catch (Exception e) {
                        pw.println(" collect debug err:" + e.getMessage());
                    }
                }
            }
        }
        pw.println("end TraceExtensionService:");
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Owner-only and gated by the system property; onStartCommand repeats both checks before
        // creating the handler.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            // Only start this service for owner
            stopSelf();
            return;
        }
        if (!isSupported()) {
            // Not supported, stop self.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Watching is active only while the switch is on, so the observer is stopped only then.
        if (sFunSwitch && mThermalObserver != null) {
            mThermalObserver.stopWatching();
            mThermalObserver = null;
        }
        if (mContentObserver != null) {
            getContentResolver().unregisterContentObserver(mContentObserver);
        }
        if (mCollector != null) {
            mCollector.destroy();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            // Only start this service for owner
            stopSelf();
            return START_STICKY;
        }
        if (!isSupported()) {
            stopSelf();
            return START_STICKY;
        }
        // Every start command builds a fresh handler on the background looper and queues init;
        // init skips observers that already exist.
        sHandler = new TraceHandler(BackgroundThread.getHandler().getLooper());
        sHandler.sendEmptyMessage(MSG_ID_INIT);
        return START_STICKY;
    }

    private class ThermalFileObserver extends FileObserver {

        public ThermalFileObserver(String path) {
            super(path);
            updateThermalId();
        }

        @Override
        public void onEvent(int event, String path) {
            // Only writes to the file trigger a reread; the thermal handler is told only when the
            // white flag actually flips.
            if (event == FileObserver.MODIFY) {
                updateThermalId();
                boolean whiteFg = false;
                if (mThermalId >= 55 || mThermalIds.contains(mThermalId % 30)) {
                    whiteFg = true;
                }
                if (whiteFg != sIsWhiteFg) {
                    sIsWhiteFg = whiteFg;
                    if (mThermalHandler != null) {
                        mThermalHandler.sendEmptyMessage(MSG_ID_REFRESH_THERMAL_ID);
                    }
                }
            }
        }
    }

    private static class CollectRequest {
        final String tag;
        final HashMap<Integer, Runnable> actions;
        final ArrayList<Integer> flags;

        /**
         * Actions and flags are copied, so changes the caller makes after posting do not affect
         * the queued request.
         */
        public CollectRequest(String tag, HashMap<Integer, Runnable> actions, Set<Integer> flags) {
            this.tag = tag;
            if (actions != null) {
                this.actions = new HashMap<>();
                this.actions.putAll(actions);
            } else {
                this.actions = null;
            }
            if (flags != null) {
                this.flags = new ArrayList<>();
                this.flags.addAll(flags);
            } else {
                this.flags = null;
            }
        }
    }

    /**
     * Runs every queued step one at a time on the background looper, in the order posted.
     */
    private class TraceHandler extends Handler {
        public TraceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_INIT: {
                    init();
                    break;
                }
                case MSG_ID_RELOAD_CONFIG: {
                    // reload配置
                    updateConfig();
                    break;
                }
                case MSG_ID_COLLECTION: {
                    int flag = msg.arg1;
                    String tag = (String) msg.obj;
                    if (DEBUG)
                        Log.d(TAG, "MSG_ID_COLLECTION: " + sFunSwitch + sIsWhiteFg + mCurCount);
                    // Nothing is collected while the switch is off or the thermal id is white.
                    if (!sFunSwitch || sIsWhiteFg) {
                        break;
                    }
                    long now = System.currentTimeMillis();
                    if (DEBUG) Log.d(TAG, "now=" + now + " next=" + mNextPeriod);
                    if (mNextPeriod > now) {
                        break;
                    }
                    // Trace with count 5: requests one to five each collect, and the first four
                    // set the next time to now plus the gap. The fifth leaves it unchanged, so the
                    // sixth request passes the time check. The sixth hits the limit, reports it,
                    // resets the count and blocks collection until the next local midnight.
                    if (mCurCount >= mCount) {
                        mNextPeriod = getDayStartMillis(1);
                        if (mCollector != null) {
                            mCollector.onLimitReached();
                        }
                        mCurCount = 0;
                        break;
                    } else {
                        mCurCount++;
                        if (mCurCount < mCount) {
                            mNextPeriod = now + mDozePeriod;
                        }
                        if (DEBUG) Log.d(TAG, "tag=" + tag + " index=" + flag);
                        collect(tag, flag);
                    }
                    break;
                }
                case MSG_ID_ACTION_REGISTER: {
                    CollectRequest request = (CollectRequest) msg.obj;
                    if (DEBUG) Log.d(TAG, "MSG_ID_ACTION_REGISTER: " + request.tag);
                    // Each entry is registered under the request tag with its key as the flag.
                    if (mCollector != null && request.actions != null) {
                        for (Map.Entry<Integer, Runnable> e : request.actions.entrySet()) {
                            mCollector.registerAction(request.tag, e.getKey(), e.getValue());
                        }
                    }
                    break;
                }
                case MSG_ID_ACTION_UNREGISTER: {
                    CollectRequest request = (CollectRequest) msg.obj;
                    if (DEBUG)
                        Log.d(TAG, "MSG_ID_ACTION_UNREGISTER: " + request.tag + ", " + request.flags);
                    if (mCollector != null && request.flags != null) {
                        for (Integer i : request.flags) {
                            mCollector.unregisterAction(request.tag, i);
                        }
                    }
                    break;
                }
                case MSG_ID_LOG: {
                    String log = (String) msg.obj;
                    mLocalLog.log(log);
                    break;
                }
            }

        }
    }

    /**
     * Local midnight that many days ahead; period 1 gives the start of tomorrow.
     */
    private static long getDayStartMillis(int period) {
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        cal.add(Calendar.DATE, period);
        return cal.getTime().getTime();
    }

}
