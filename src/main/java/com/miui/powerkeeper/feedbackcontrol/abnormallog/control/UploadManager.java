/*
 * Schedules a daily intent to ThermalService and, when asked to upload, gets the PowerKeeper rules
 * from MQSEventManagerDelegate by reflection and asks it to capture the thermal log directory. Ten
 * minutes after each upload request it deletes that directory. The constructor arms the alarm at
 * once, and unregisterAlarmManager cancels it with the same pending intent. uploadLog is the entry
 * point; getRules and realUpload each look up the delegate class and its getInstance method again
 * on every call, and any failure there is printed and swallowed.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.control;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.miui.powerkeeper.feedbackcontrol.abnormallog.utils.LogPrinter;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.utils.PublicSpace;
import com.miui.powerkeeper.thermal.ThermalService;
import com.miui.powerkeeper.utils.FileUtil;
import com.miui.powerkeeper.utils.Utils;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadManager {
    private final String TAG = "ThermalUploadManager";
    private final String MODULE = "PowerKeeper";
    /**
     * Passed to commonCaptureLog as a single comma-separated string, not as a list.
     */
    private final String ACTION_LIST = "ps,mlog,slog,elog,top,meminfo,cpuinfo,binderinfo,kernellog";

    private final long CLEAR_LOG_DELAY_MILLIS = 10 * 60 * 1000;  //10min
    private final int UPLOAD_LOG_HOUR_OF_DAY = 4;  //AM 4:00

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private final PublicSpace mPublicSpace;
    private final LogPrinter mLog;
    private final Context mContext;
    private final AlarmManager mAlarmManager;
    private final Handler mHandler;
    private PendingIntent mPendingIntent;

    public UploadManager(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mLog = LogPrinter.getLogPrinter();
        mPublicSpace = PublicSpace.getInstance();
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmStart();
    }

    private void alarmStart() {
        mLog.d(TAG, "alarmStart");
        Intent intent = new Intent(mContext, ThermalService.class);
        intent.setAction("settlement");

        // Kept in a field so unregisterAlarmManager can cancel the same intent; the constructor
        // sets it before anything can cancel.
        mPendingIntent = PendingIntent.getService(mContext, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        // Only the hour is set; the date, minute and second stay those of now, so a call at
        // 15:20:30 gives a start of 04:20:30 today.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, UPLOAD_LOG_HOUR_OF_DAY);
        // RTC alarms do not wake a sleeping device, so delivery can wait until the device is next
        // awake.
        mAlarmManager.setRepeating(AlarmManager.RTC,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                mPendingIntent);
    }

    private void clearLog() {
        mLog.d(TAG, "clear log");
        // Runs on the caller's handler 600000 ms later, not on the calling thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLog.d(TAG, "start clear log");
                FileUtil.deleteFile("/data/vendor/thermal/thermalLog");
            }
        }, CLEAR_LOG_DELAY_MILLIS);
    }

    @SuppressWarnings("unchecked")
    private List<String> getRules() {
        mLog.d(TAG, "get rules");
        List<String> rules = null;
        try {
            // Any reflection or invocation failure is caught and leaves the result null, which
            // uploadLog treats the same as having no rules.
            Class mqsClazz = Class.forName("miui.mqsas.sdk.MQSEventManagerDelegate");
            Method eventManager = mqsClazz.getMethod("getInstance");
            Method getRules = mqsClazz.getMethod("getRules", String.class);
            rules =  (List<String>)getRules.invoke(eventManager.invoke(null),MODULE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rules;
    }

    private void realUpload(String id) {
        mLog.d(TAG, "real upload");
        try {
            Class<?> mqsClazz = Class.forName("miui.mqsas.sdk.MQSEventManagerDelegate");
            Method eventManager = mqsClazz.getMethod("getInstance");
            Method captureLog = mqsClazz.getMethod("commonCaptureLog", String.class, String.class,
                    String.class, String.class);
            captureLog.invoke(eventManager.invoke(null), id, MODULE, ACTION_LIST,
                    "/data/vendor/thermal/thermalLog");
            mLog.d(TAG,"real upload over");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregisterAlarmManager() {
        mAlarmManager.cancel(mPendingIntent);
    }

    public void uploadLog() {
        mLog.d(TAG,"upload log");
        List<String> rules = getRules();
        mLog.d(TAG,"rules is empty" + String.valueOf(rules == null));
        // An upload needs a non-null, non-empty rule list and the user-experience and privacy
        // setting; otherwise only the delayed clear runs.
        if (rules != null && !rules.isEmpty() && Utils.isUserExperienceAndPrivacyAllowed(mContext)) {
            try {
                mLog.d(TAG,rules.get(0));
                // Only the first rule is read; for the rule {"id":12} this passes "12" to
                // realUpload, while a rule without an integer id throws JSONException and skips
                // the upload.
                int id = new JSONObject(rules.get(0)).getInt("id");
                realUpload(String.valueOf(id));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached on every path, so the log directory is removed whether or not an upload
        // happened.
        clearLog();
    }
}
