/*
 * Collects uncaught exceptions into CrashDb and uploads them when conditions allow. listenCrash
 * installs a default handler that posts each crash to one background handler thread. There the
 * stack is flattened and stored, a report attempt is queued, and for priority 3 the process is
 * then killed. Reports run on the same thread, at most once a minute and only on WiFi with the
 * online switch on, posting batches of 12 pending records up to three times per trigger.
 * mHasDatasNeedToUpload lets callers such as onPong skip posting when nothing is pending.
 */
package com.xiaomi.push.crash;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.xiaomi.channel.commonutils.android.CrashExceptionHandler;
import com.xiaomi.channel.commonutils.android.SystemProperties;
import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.channel.commonutils.misc.BuildSettings;
import com.xiaomi.channel.commonutils.network.HttpResponse;
import com.xiaomi.channel.commonutils.network.Network;
import com.xiaomi.push.extension.LogPools;
import com.xiaomi.push.service.OnlineConfig;
import com.xiaomi.xmpush.thrift.ConfigKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashManager {

    private static final String CRASH_THREAD_NAME = "ht-CrashThread";

    /**
     * Delay before the first report attempt after listenCrash.
     */
    private static final int DELAY_TIME = 5000;
    /**
     * Caps one trigger at three posts, so at most 36 records are sent per trigger.
     */
    private static final int MAX_REPORT_LOOP_COUNT = 3;

    private static final int MSG_WHAT_SAVE_EXP = 0;
    private static final int MSG_WHAT_TRY_REPORT = 1;
    private static final int MSG_WHAT_KILL = 2;

    private static volatile CrashManager sInstance;

    /**
     * Double-checked singleton: the first caller's context sets up the database and thread, and
     * later contexts are ignored.
     */
    public static CrashManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (CrashManager.class) {
                if (sInstance == null) {
                    sInstance = new CrashManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * elapsedRealtime of the last report start; starting at 0 lets the first check pass once the
     * device has been up for a minute.
     */
    private volatile long mLastTriggerReportTime = 0;
    /**
     * Starts true so the first attempt runs; it is set from checkDatas after each report, set to
     * true after each save, and read from any caller thread.
     */
    private volatile boolean mHasDatasNeedToUpload = true;

    private Handler mHandler;

    private CrashDb mDb;

    /**
     * Every message runs on one HandlerThread, so saving, reporting and the kill run in order and
     * never concurrently.
     */
    private CrashManager(Context context) {
        mDb = new CrashDb(context);
        HandlerThread thread = new HandlerThread(CRASH_THREAD_NAME);
        thread.start();
        mHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                consumeMessage(msg);
                return true;
            }
        });
    }

    private void consumeMessage(Message msg) {
        if (msg == null) {
            return;
        }
        switch (msg.what) {
            case MSG_WHAT_KILL: {
                killProcess();
                break;
            }
            case MSG_WHAT_SAVE_EXP: {
                saveCrashInHandler((Throwable) msg.obj, msg.arg1);
                break;
            }
            case MSG_WHAT_TRY_REPORT: {
                if (canReport()) {
                    triggerReportInHandler(String.valueOf(msg.obj));
                    // Refreshed only when a report actually ran; a skipped attempt leaves the flag
                    // as it was.
                    mHasDatasNeedToUpload = mDb.checkDatas();
                }
                break;
            }
        }
    }

    /**
     * Checks the online switch (default on), a one-minute gap since the last trigger, and WiFi, in
     * that order; a failure skips this trigger without scheduling a retry.
     */
    private boolean canReport() {
        if (!isExceptionMonitorSwitch()) {
            LogPools.CrashLog.d("not rep because disable oc");
            return false;
        }
        long d = SystemClock.elapsedRealtime() - mLastTriggerReportTime;
        if (d < DateUtils.MINUTE_IN_MILLIS) {
            LogPools.CrashLog.d("not rep because time " + d);
            return false;
        }

        if (!Network.isWIFIConnected(getContext())) {
            LogPools.CrashLog.d("not rep because net is other");
            return false;
        }

        return true;
    }

    private void triggerReportInHandler(String from) {
        // Stamped before sending, so even a failed trigger blocks the next one for a minute.
        mLastTriggerReportTime = SystemClock.elapsedRealtime();
        LogPools.CrashLog.d("do rep from " + from);

        HttpResponse resp;
        boolean completed = true;

        // Loops while every step succeeds. It stops when nothing is pending, the status isn't 200,
        // the body code isn't 0, an exception occurs, or a fourth pass would start. Example: 30
        // pending rows give posts of 12, 12 and 6, then the count ends the loop.
        int loopCount = 0;
        List<RecordBean> ids;
        do {
            if (++loopCount > MAX_REPORT_LOOP_COUNT) {
                LogPools.CrashLog.w("exit loop rep");
                break;
            }
            try {
                ids = mDb.query(12);
                if (ToolUtils.isEmptyList(ids)) {
                    completed = false;
                    break;
                }

                JSONArray array = new JSONArray();
                // Records whose toJson returns null are left out of the array but remain in ids
                // passed to updateWhenUploaded.
                for (RecordBean record : ids) {
                    JSONObject json = record.toJson();
                    if (json == null) {
                        LogPools.CrashLog.w("json error " + record);
                        continue;
                    }
                    array.put(json);
                }
                Map<String, String> headerMap = new HashMap<>();
                // The whole JSON array is sent in a header named report.
                headerMap.put("report", array.toString());
                resp = Network.doGzipPost(getContext(), getReportUrl(), headerMap);

                int responseCode = resp != null ? resp.responseCode : -1;
                LogPools.CrashLog.i("response code " + responseCode);
                if (responseCode == 200) {
                    String string = resp.getResponseString();
                    JSONObject json = new JSONObject(string);
                    int code = json.getInt("code");
                    if (code == 0) {
                        // Marks the batch uploaded and deletes its empty-stack repeats, so the
                        // next query returns the following rows.
                        mDb.updateWhenUploaded(ids, true);
                    } else {
                        LogPools.CrashLog.i("response error code " + code);
                        completed = false;
                    }
                } else {
                    completed = false;
                }
            } catch (Exception e) {
                LogPools.CrashLog.w("report error " + e);
                completed = false;
            }
            if (completed) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    // ignore
                }
            }
        } while (completed);
    }

    /**
     * context held by the db
     */
    private Context getContext() {
        return mDb.getContext();
    }

    /**
     * When BuildSettings.IsOneBoxBuild() holds, a non-empty system property overrides the
     * endpoint; otherwise only the China region gets an endpoint and other regions get null.
     */
    private String getReportUrl() {
        if (BuildSettings.IsOneBoxBuild()) {
            String sysUrl = SystemProperties.get("log.tag.debug.xmsf.cr", "");
            if (!TextUtils.isEmpty(sysUrl)) {
                LogPools.CrashLog.w("[debug] cr rep url：" + sysUrl);
                return sysUrl;
            }
        }

        if (CrashUtils.isChinaRegion(getContext())) {
            return "https://api.push-service.example/v1/trace/report";
        }
        return null;
    }

    private void saveCrashInHandler(Throwable e, int priority) throws RuntimeException {
        // Tabs are removed and newlines become "#n", the one-line form CrashDb splits on; e.g. "E:
        // x\n\tat A.b" becomes "E: x#nat A.b". A failed insert is only logged, and the report
        // attempt is still queued.
        String stack = Log.getStackTraceString(e).replaceAll("\\t", "").replaceAll("\\n", "#n");
        try {
            mDb.insert(stack, CrashDb.TYPE_CRASH, priority);
            mHasDatasNeedToUpload = true;
        } catch (Exception ex) {
            // simply ignore
            LogPools.CrashLog.w("save fail " + ex);
        }
        tryReportCrash("Caught", 0);
        // this priority ends the process after saving
        if (priority == 3) {
            Message m = Message.obtain();
            m.what = MSG_WHAT_KILL;
            mHandler.sendMessage(m);
        }
    }

    private boolean isEnabled() {
        // Saving needs the online switch and the China region, while reporting checks the switch
        // plus timing and network.
        return isExceptionMonitorSwitch() && CrashUtils.isChinaRegion(getContext());
    }

    private boolean isExceptionMonitorSwitch() {
        return OnlineConfig.getInstance(getContext()).getBooleanValue(
                ConfigKey.ExceptionMonitorSwitch.getValue(), true);
    }

    private void killProcess() {
        LogPools.CrashLog.w("exit");
        Process.killProcess(Process.myPid());
        // Runs only if killing the own process returns.
        System.exit(1);
    }

    public void onPong() {
        tryReportCrash("Pong", 0);
    }

    /**
     * Posts nothing while no data is pending; otherwise queues a report message whose origin label
     * is logged.
     */
    private void tryReportCrash(String from, long delayTime) {
        LogPools.CrashLog.d("try rep from " + from + " has:" + mHasDatasNeedToUpload);
        if (!mHasDatasNeedToUpload) {
            return;
        }
        Message m = Message.obtain();
        m.what = MSG_WHAT_TRY_REPORT;
        m.obj = from;
        mHandler.sendMessageDelayed(m, delayTime);
    }

    public static void listenCrash(final Context context) {
        // Any failure while handing a crash over is logged rather than rethrown, and a first
        // report is scheduled five seconds later.
        Thread.setDefaultUncaughtExceptionHandler(new CrashExceptionHandler() {
            @Override
            public void handleCrashException(Thread thread, Throwable ex, int priority) {
                LogPools.CrashLog.e("t:" + thread + ", p:" + priority, ex);
                try {
                    CrashManager.getInstance(context).handleCrash(thread, ex, priority);
                } catch (Throwable e) {
                    LogPools.CrashLog.w("handle error " + e);
                }
            }
        });
        try {
            CrashManager.getInstance(context).tryReportCrash("Init", DELAY_TIME);
        } catch (Throwable e) {
            LogPools.CrashLog.w("try init error " + e);
        }
    }

    /**
     * Crashes are dropped when disabled, or when raised on the crash thread itself, whose queue
     * would otherwise receive work from its own failure; all others pass their throwable and
     * priority to the handler thread.
     */
    private void handleCrash(Thread thread, Throwable e, int priority) {
        if (!isEnabled()) {
            LogPools.CrashLog.d("disabled");
            return;
        }
        if (thread != null && CRASH_THREAD_NAME.equals(thread.getName())) {
            return;
        }
        Message m = Message.obtain();
        m.what = MSG_WHAT_SAVE_EXP;
        m.arg1 = priority;
        m.obj = e;
        mHandler.sendMessage(m);
    }
}
