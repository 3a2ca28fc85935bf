/*
 * Listens to the hardware step detector and passes each detected step, stamped with wall-clock
 * time, to StepList through a Handler on the shared background thread. onCreate checks a feature
 * flag, a system property and a successful sensor registration. If any of these fails, the service
 * stops itself and reports that it has no sensor. While running, a self-reposting runnable asks
 * StepList.trimAll to process pending steps every mDelay milliseconds. Binder clients, start
 * commands and onDestroy request the same processing on demand. A broadcast receiver keeps the
 * boot-time offset current, stops the service at shutdown, and pauses or resumes sensor listening
 * when the sleep state changes.
 */
package com.miui.powerkeeper.stepsprovider;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Slog;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.PowerLog;

import miui.util.FeatureParser;

public class StepsService extends Service {

    private static final String TAG = "StepsService";

    private static final String PROP_STEPS_SUPPORT = "persist.sys.steps_provider";
    /**
     * Message codes handled by mHandler: MSG_TRIM and MSG_TRIM_ALL_FORCE pass true as the last
     * trimAll argument, and MSG_TRIM_ALL passes false.
     */
    private static final int MSG_ADD_STEP = 1;
    private static final int MSG_TRIM = 2;
    private static final int MSG_TRIM_ALL = 4;
    private static final int MSG_TRIM_ALL_FORCE = 8;

    // 任务间隔
    private static final int FIRST_DELAY = 10 * 1000;
    /**
     * Trim period in milliseconds, also used times 1000 as the sensor's report latency in
     * microseconds; this and DEFAULT_RECORD_DELAY apply only when SimpleSettings holds no value.
     */
    private static final int DEFAULT_DELAY = 300 * 1000;
    private static final int DEFAULT_RECORD_DELAY = 30 * 1000;

    /**
     * Stays false unless the feature flag, the property and sensor registration all succeeded; the
     * binder methods, onStartCommand and onDestroy check it first.
     */
    private boolean mHaveStepSensor = false;
    private int mDelay;
    private int mRecordDelay;
    private ContentResolver mResolver = null;
    private SensorEventListener mStepDetectorListener = null;
    private IntentReceiver mIntentReceiver = null;

    /**
     * Wall-clock time of boot in milliseconds, computed as now minus the time elapsed since boot.
     * It is static so that resetSystemBootTime can refresh it after the clock changes.
     */
    private static long SYSTEM_BOOT_TIME =
            System.currentTimeMillis() - SystemClock.elapsedRealtime();
    private StepsServiceComm mStepsServiceComm = null;

    /**
     * Runs on the BackgroundThread looper, so StepList calls made through messages run on that one
     * thread, in the order the messages were sent.
     */
    private Handler mHandler = new Handler(BackgroundThread.get().getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ADD_STEP:
                StepDetector path = (StepDetector)msg.obj;
                StepList.add(path);
                break;
            case MSG_TRIM:
                StepList.trimAll(mResolver, mRecordDelay, true);
                break;
            case MSG_TRIM_ALL:
                StepList.trimAll(mResolver, mRecordDelay, false);
                break;
            case MSG_TRIM_ALL_FORCE:
                StepList.trimAll(mResolver, mRecordDelay, true);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Re-posts itself before queuing the trim so that the cycle continues every mDelay; onDestroy
     * removes it to end the cycle.
     */
    private Runnable mRunnable = new Runnable() {
        public void run() {
            mHandler.postDelayed(this, mDelay);
            mHandler.sendEmptyMessage(MSG_TRIM);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"onBind");
        // mStepsServiceComm is created in onCreate before any early return, so binding returns a
        // binder even when steps are unsupported; haveStepSensor then reports false.
        return mStepsServiceComm.asBinder();
    }

    private class StepsServiceComm extends IStepsProvider.Stub {
        public boolean haveStepSensor() {
            return mHaveStepSensor;
        }

        /**
         * Only queues a trim; this call returns before StepList processes anything.
         */
        public void getLatestData() {
            if (mHaveStepSensor) {
                mHandler.sendEmptyMessage(MSG_TRIM_ALL);
            }
        }

        public void getLatestDataForced() {
            if (mHaveStepSensor) {
                mHandler.sendEmptyMessage(MSG_TRIM_ALL_FORCE);
            }
        }
    }

    private class IntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                resetSystemBootTime();
            } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
                stopSelf();
            } else if ("com.miui.powerkeeper_sleep_changed".equals(action)) {
                // The extra is -1 when absent, and dealSleepModeChanged acts only on 1 and 2.
                int state = intent.getIntExtra("state", -1);
                dealSleepModeChanged(state);
            }
        }

        private void dealSleepModeChanged(int state) {
            if (state == 2){// wake
                registerDetectorListener();
            } else if (state == 1){// sleep
                unregisterDetectorListener();
            }
        }
    }

    private class StepDetectorListener implements SensorEventListener {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;
            int step = (int)values[0];
            int recordType = 1;
            if (values.length > 1) {
                // An optional second value supplies the record type; without one the type stays 1.
                recordType = (int)values[1];
            }

            // event.timestamp is in nanoseconds since boot, and dividing by 1,000,000 turns it
            // into milliseconds. For example, a boot offset of 1,000,000 plus 5,000,000,000 ns
            // gives 1,005,000.
            final long timestamp = SYSTEM_BOOT_TIME + event.timestamp/(1000*1000L);
            Message msg = Message.obtain();
            msg.obj = new StepDetector(step, timestamp, recordType);
            msg.what = MSG_ADD_STEP;
            mHandler.sendMessage(msg);
        }
    }

    private boolean registerDetectorListener() {
        SensorManager mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // Asks for the wake-up variant of the step detector; null means none is available.
        final Sensor stepDetector = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR,
                true);
        if (stepDetector != null) {
            // The last argument is the maximum report latency in microseconds, so the default
            // mDelay of 300,000 ms lets the sensor batch events for up to 300 seconds.
            return mSensorManager.registerListener(mStepDetectorListener, stepDetector,
                    SensorManager.SENSOR_DELAY_NORMAL, mDelay*1000);
        } else {
            Log.e(TAG, "StepDetector Sensor not available!");
            return false;
        }
    }

    /**
     * Called on ACTION_TIME_CHANGED so that later steps follow the new wall clock; steps already
     * stamped keep the old offset.
     */
    public static void resetSystemBootTime() {
        SYSTEM_BOOT_TIME = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    private void unregisterDetectorListener() {
        SensorManager mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.unregisterListener(mStepDetectorListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (isStepsRemoved(this)) {
            PowerLog.recordKey("error start steps service");
            stopSelf();
        }
        Log.d(TAG, "onCreate");

        mStepsServiceComm = new StepsServiceComm();

        // The feature flag must be true first; the property can then only turn support off,
        // because it defaults to true.
        mHaveStepSensor = FeatureParser.getBoolean("support_steps_provider", false);
        if (mHaveStepSensor) {
            mHaveStepSensor = SystemProperties.getBoolean(PROP_STEPS_SUPPORT, true);
        }
        if (!mHaveStepSensor) {
            Log.d(TAG, "StepDetector Sensor not support");
            stopSelf();
            return;
        }

        mResolver = getContentResolver();
        mDelay = SimpleSettings.Misc.getInt(this, "step_delay", DEFAULT_DELAY);
        mRecordDelay = SimpleSettings.Misc.getInt(this, "step_record_delay", DEFAULT_RECORD_DELAY);

        mStepDetectorListener = new StepDetectorListener();
        // A failed registration nulls the listener, which the next check turns into stopping the
        // service with mHaveStepSensor cleared.
        if (!registerDetectorListener()) {
            mStepDetectorListener = null;
            Log.e(TAG, "StepDetector Sensor Listener register failed!");
        }
        if (mStepDetectorListener == null) {
            mHaveStepSensor = false;
            stopSelf();
            return;
        }

        mIntentReceiver = new IntentReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction("com.miui.powerkeeper_sleep_changed");
        filter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(mIntentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // The first trim comes 10 s after creation, and later ones come every mDelay.
        mHandler.postDelayed(mRunnable, FIRST_DELAY);
    }

    @Override
    public void onDestroy() {
        // Teardown runs only when onCreate completed registration, since that is the only path
        // that leaves both the flag and the listener set.
        if (mHaveStepSensor && mStepDetectorListener != null) {
            // Runs synchronously, before the runnable, the listener and the receiver are removed.
            StepList.trimAll(mResolver, mRecordDelay, true);
            mHandler.removeCallbacks(mRunnable);
            unregisterDetectorListener();
            unregisterReceiver(mIntentReceiver);
        }
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Returning START_NOT_STICKY keeps the system from recreating a service that would stop
        // again; otherwise a trim is queued and START_STICKY asks for a restart.
        if (!mHaveStepSensor) {
            return START_NOT_STICKY;
        }

        mHandler.sendEmptyMessage(MSG_TRIM_ALL);
        return START_STICKY;
    }

    public static boolean isStepsRemoved(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Returns true when the platform package itself declares miui.permission.READ_STEPS.
            // Any exception, including iterating a null permissions array, is logged and counts as
            // not removed.
            PackageInfo sysInfo = packageManager.getPackageInfo("android", PackageManager.GET_PERMISSIONS);
            for (PermissionInfo t : sysInfo.permissions) {
                if (t != null && "miui.permission.READ_STEPS".equals(t.name)) {
                    Slog.d(TAG, "stepsprovider removed from powerkeeper");
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("PowerKeeperService", "package android not found", e);
        }
       return false;
    }


}
