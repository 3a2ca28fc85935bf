/*
 * Maps Joyose prediction levels 1–5 onto the platform's app standby buckets and applies them
 * through UsageStatsManager setters looked up by reflection. init() creates a single instance on
 * non-international builds and registers it for cloud config updates. The "infer_app_bucket"
 * setting turns the feature on or off, which schedules or cancels InferAppBucketJob and registers
 * or drops the broadcast receiver. Each job run reschedules itself through scheduleNextJob(). The
 * receiver applies results that arrive as single-app or app-list broadcasts, skipping packages of
 * the system uid.
 */
package com.miui.powerkeeper.bucket;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.util.Log;

import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Constant;
import com.miui.powerkeeper.utils.Utils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import miui.os.Build;

/**
 * Schedules InferAppBucketJob, which has Joyose predict standby levels of recently
 * used apps, and applies the predicted levels as UsageStatsManager#AppStandbyBuckets.
 */
public class InferAppBucketManager implements CloudFunctionConfig.ICloudFunctionListener {
    private static final String TAG = InferAppBucketManager.class.getSimpleName();

    /**
     * This fallback of 15 minutes gives 900000 ms from getJobTimeInterval().
     */
    private static final int DEFAULT_JOB_INTERVAL = 15; // minutes
    /**
     * 60 * 24 * 4 = 5760 minutes, i.e. four days.
     */
    private static final int DEFAULT_STATS_INTERVAL = 60 * 24 * 4; // minutes of usage history to query
    /**
     * A fixed id lets cancel() in scheduleNextJob() and stopJob() find the pending job.
     */
    private static final int JOB_ID = 17495003;

    // UsageStatsManager#AppStandbyBuckets, read by reflection.
    private final int STANDBY_BUCKET_ACTIVE;
    private final int STANDBY_BUCKET_WORKING_SET;
    private final int STANDBY_BUCKET_FREQUENT;
    private final int STANDBY_BUCKET_RARE;
    private final int STANDBY_BUCKET_NEVER;
    // Joyose bucket levels.
    private final int STANDBY_BUCKET_LEVLE_1 = 1;
    private final int STANDBY_BUCKET_LEVLE_2 = 2;
    private final int STANDBY_BUCKET_LEVLE_3 = 3;
    private final int STANDBY_BUCKET_LEVLE_4 = 4;
    private final int STANDBY_BUCKET_LEVLE_5 = 5;

    /**
     * Set only by init() and cleared by onDestroy(); getInstance() returns null outside that span.
     */
    private static InferAppBucketManager sInstance;
    private Context mContext;
    /**
     * Either Method is null if the lookup fails, and the matching broadcast handler then returns
     * at once.
     */
    private Method mSetAppStandbyBucketsMethod;
    private Method mSetAppStandbyBucketMethod;
    /**
     * Mirrors the "infer_app_bucket" setting; scheduleNextJob() checks it, so the job chain stops
     * once the feature is disabled.
     */
    private boolean mEnabled;
    private HashSet<String> mUid1000Pkgs; // pkgs of uid=1000, excluded from bucket changes.
    /**
     * Non-null exactly while registered, so repeated registerReceiver() or unregisterReceiver()
     * calls have no further effect.
     */
    private BroadcastReceiver mReceiver;

    private InferAppBucketManager(Context context) {
        mSetAppStandbyBucketsMethod = Utils.findMethod(UsageStatsManager.class,
                "setAppStandbyBuckets", Map.class);
        mSetAppStandbyBucketMethod = Utils.findMethod(UsageStatsManager.class,
                "setAppStandbyBucket", String.class, int.class);

        // Each bucket constant falls back to -1 if reflection cannot read it. Because
        // getStandbyBucket() also uses -1 for invalid levels, predictions that map to a missing
        // bucket are dropped.
        STANDBY_BUCKET_ACTIVE = Utils.findStaticFieldIntValue(UsageStatsManager.class,
                "STANDBY_BUCKET_ACTIVE", -1);
        STANDBY_BUCKET_WORKING_SET = Utils.findStaticFieldIntValue(UsageStatsManager.class,
                "STANDBY_BUCKET_WORKING_SET", -1);
        STANDBY_BUCKET_FREQUENT = Utils.findStaticFieldIntValue(UsageStatsManager.class,
                "STANDBY_BUCKET_FREQUENT", -1);
        STANDBY_BUCKET_RARE = Utils.findStaticFieldIntValue(UsageStatsManager.class,
                "STANDBY_BUCKET_RARE", -1);
        STANDBY_BUCKET_NEVER = Utils.findStaticFieldIntValue(UsageStatsManager.class,
                "STANDBY_BUCKET_NEVER", -1);

        mContext = context;
        mEnabled = SimpleSettings.Misc.getBoolean(mContext, "infer_app_bucket", false);

        // Read once here and not refreshed later.
        String[] uid1000Pkgs = mContext.getPackageManager().getPackagesForUid(Process.SYSTEM_UID);
        mUid1000Pkgs = new HashSet<String>(uid1000Pkgs.length);
        for (int i = 0; i < uid1000Pkgs.length; i++) {
            mUid1000Pkgs.add(uid1000Pkgs[i]);
        }

        if (Constant.DEBUG) {
            Log.d(TAG, "Construct mEnabled=" + mEnabled
                    + " jobInterval=" + getJobTimeInterval(mContext) / 1000 / 60 + "mins"
                    + " statsInterval=" + getStatsTimeInterval(mContext) / 1000 / 60 + " mins"
                    + " mSetAppStandbyBucketMethod=" + mSetAppStandbyBucketMethod);
        }

        // At construction only the enabled case acts; later changes arrive through
        // onCloudFunctionUpdated().
        if (mEnabled) {
            scheduleNextJob();
            registerReceiver();
        }
    }

    /**
     * Prints nothing until init() has created the instance.
     */
    public static void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        if (sInstance == null) {
            return;
        }
        pw.println("dump " + TAG);
        pw.println("mEnabled: " + sInstance.mEnabled
                + " jobInterval=" + sInstance.getJobTimeInterval(sInstance.mContext) / 1000 / 60 + "mins"
                + " statsInterval=" + sInstance.getStatsTimeInterval(sInstance.mContext) / 1000 / 60 + "mins");
    }

    public static InferAppBucketManager getInstance() {
        return sInstance;
    }

    /**
     * Job delay: the cloud parameter string for "infer_app_bucket" converted with
     * DEFAULT_JOB_INTERVAL as fallback, read as minutes and turned into ms, so 15 minutes is
     * 900000 ms.
     */
    private long getJobTimeInterval(Context context) {
        String params = CloudFunctionConfig.getFunctionParameters(context, "infer_app_bucket", null);
        return Utils.toInt(params, DEFAULT_JOB_INTERVAL) * 60 * 1000; // in milliseconds
    }

    /**
     * Levels 1 to 5 map in order from ACTIVE to NEVER, for example level 3 gives
     * STANDBY_BUCKET_FREQUENT. Any other level yields -1, which both handlers treat as invalid.
     */
    private int getStandbyBucket(int level) {
        switch (level) {
            case STANDBY_BUCKET_LEVLE_1:
                return STANDBY_BUCKET_ACTIVE;
            case STANDBY_BUCKET_LEVLE_2:
                return STANDBY_BUCKET_WORKING_SET;
            case STANDBY_BUCKET_LEVLE_3:
                return STANDBY_BUCKET_FREQUENT;
            case STANDBY_BUCKET_LEVLE_4:
                return STANDBY_BUCKET_RARE;
            case STANDBY_BUCKET_LEVLE_5:
                return STANDBY_BUCKET_NEVER;
            default:
                return -1; // invalid
        }
    }

    /**
     * Handles one prediction, reading the package from "predict_app_name" and the level from
     * "bucket". The level defaults to -1, so a missing level counts as invalid. System-uid
     * packages and unmapped levels are ignored, and a failed reflective call is only logged.
     */
    private void handlePredictAppAction(Intent intent) {
        if (mSetAppStandbyBucketMethod == null) return;

        String predictAppName = intent.getStringExtra("predict_app_name");
        if (predictAppName == null || mUid1000Pkgs.contains(predictAppName)) {
            if (Constant.DEBUG) {
                Log.d(TAG, "handlePredictAppAction return for invalid pkg=" + predictAppName);
            }
            return;
        }

        int level = intent.getIntExtra("bucket", -1);
        int bucket = getStandbyBucket(level);
        if (bucket == -1) {
            if (Constant.DEBUG) {
                Log.d(TAG, "handlePredictAppAction return for invalid bucket=" + level
                        + " for pkg=" + predictAppName);
            }
            return;
        }
        if (Constant.DEBUG) {
            Log.d(TAG, "handlePredictAppAction predictAppName=" + predictAppName
                    + " bucket=" + level);
        }

        UsageStatsManager usageStatsManager =
                (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        try {
            mSetAppStandbyBucketMethod.invoke(usageStatsManager, predictAppName, bucket);
        } catch (Exception e) {
            Log.w(TAG, "setAppStandbyBucket invoke failed", e);
        }
    }

    /**
     * Handles a batch: "predict_result" must be a HashMap of package to level. The map is edited
     * in place, removing system-uid packages and unmapped levels and replacing each kept level
     * with its bucket. For example, {a=1, b=7} becomes {a=STANDBY_BUCKET_ACTIVE}. A non-empty
     * result is then applied in one setAppStandbyBuckets call.
     */
    private void handlePredictApplistAction(Intent intent) {
        if (mSetAppStandbyBucketsMethod == null) return;

        Serializable extra = intent.getSerializableExtra("predict_result");
        if (!(extra instanceof HashMap)) {
            if (Constant.DEBUG) {
                Log.d(TAG, "handlePredictApplistAction return for wrong type argument");
            }
            return;
        }

        // parse predict result and build inferResult
        @SuppressWarnings("unchecked")
        HashMap<String, Integer> inferResult = (HashMap<String, Integer>) extra;
        // Entries are removed through Iterator.remove(), since removing through the map while
        // iterating would throw ConcurrentModificationException.
        Iterator<Map.Entry<String, Integer>> it = inferResult.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            // remove uid=1000 pkgs
            if (mUid1000Pkgs.contains(entry.getKey())) {
                if (Constant.DEBUG) {
                    Log.d(TAG, "handlePredictApplistAction remove for pkg=" + entry.getKey());
                }
                it.remove();
                continue;
            }

            // set standby bucket according to predict result, remove invalid bucket level
            int bucket = getStandbyBucket(entry.getValue());
            if (bucket != -1) {
                // setValue writes through to inferResult, so the same map now holds buckets
                // instead of levels.
                entry.setValue(bucket);
            } else {
                if (Constant.DEBUG) {
                    Log.d(TAG, "handlePredictApplistAction remove for level="
                            + entry.getValue() + " pkg=" + entry.getKey());
                }
                it.remove();
            }
        }
        if (inferResult.isEmpty()) {
            if (Constant.DEBUG) {
                Log.d(TAG, "handlePredictApplistAction return for empty argument");
            }
            return;
        }
        if (Constant.DEBUG) {
            Log.d(TAG, "handlePredictApplistAction appBucketsg=" + inferResult);
        }

        UsageStatsManager usageStatsManager =
                (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        try {
            mSetAppStandbyBucketsMethod.invoke(usageStatsManager, inferResult);
        } catch (Exception e) {
            Log.w(TAG, "setAppStandbyBuckets invoke failed", e);
        }
    }

    /**
     * Only the first call on a supported build creates the instance; later calls do nothing until
     * onDestroy() clears it.
     */
    public static void init(Context context) {
        if (!isSupport()) {
            return;
        }
        if (sInstance == null) {
            sInstance = new InferAppBucketManager(context);
            CloudFunctionConfig.getInstance().registerCloudFunctionConfig(sInstance);
        }
    }

    private static boolean isSupport() {
        return !Build.IS_INTERNATIONAL_BUILD;
    }

    /**
     * Undoes init(), releasing the config listener, the pending job and the receiver before the
     * singleton is cleared.
     */
    public static void onDestroy() {
        if (sInstance == null) {
            return;
        }
        CloudFunctionConfig.getInstance().unRegisterCloudFunctionConfig(sInstance);
        sInstance.stopJob();
        sInstance.unregisterReceiver();
        sInstance = null;
    }

    private void registerReceiver() {
        if (mReceiver != null) {
            return;
        }

        // Registered without a Handler, so onReceive runs on the process's main thread.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("miui.intent.action.APP_LIST_PREDICT_RESULT".equals(action)) {
                    handlePredictApplistAction(intent);
                } else if ("miui.intent.action.APP_PREDICT_RESULT".equals(action)) {
                    handlePredictAppAction(intent);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("miui.intent.action.APP_PREDICT_RESULT");
        filter.addAction("miui.intent.action.APP_LIST_PREDICT_RESULT");
        mContext.registerReceiver(mReceiver, filter);
    }

    /**
     * Acts only when the setting actually changes. The interval parameters are read on each use,
     * so a change to them alone takes effect when the job next reschedules.
     */
    @Override
    public void onCloudFunctionUpdated() {
        boolean enabled = SimpleSettings.Misc.getBoolean(mContext, "infer_app_bucket", false);
        if (Constant.DEBUG) {
            Log.d(TAG, "onCloudFunctionUpdated enabled=" + enabled
                    + "(old=" + mEnabled + ")" + " jobInterval=" + getJobTimeInterval(mContext) / 1000 / 60 + "mins"
                    + " statsInterval=" + getStatsTimeInterval(mContext) / 1000 / 60 + " mins");
        }
        if (mEnabled == enabled) {
            return;
        }
        mEnabled = enabled;
        if (enabled) {
            scheduleNextJob();
            registerReceiver();
        } else {
            stopJob();
            unregisterReceiver();
        }
    }

    /**
     * Cancelling first replaces any pending run, so repeated calls leave a single job. The job has
     * only a minimum latency, so it runs one interval later at the earliest. It does not repeat by
     * itself; each run calls back here.
     */
    public void scheduleNextJob() {
        // no persist job when disable
        if (!mEnabled) {
            return;
        }
        if (Constant.DEBUG) {
            Log.d(TAG, "scheduleNextJob");
        }
        JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_ID);

        // New UsageEvents query task after current job finished after specified interval.
        ComponentName componentName = new ComponentName(mContext, InferAppBucketJob.class);
        JobInfo info = new JobInfo.Builder(JOB_ID, componentName)
                .setMinimumLatency(getJobTimeInterval(mContext))
                .build();
        jobScheduler.schedule(info);
    }

    /**
     * Cancels the pending run regardless of mEnabled. A run already executing still calls
     * scheduleNextJob(), which returns early once mEnabled is false.
     */
    private void stopJob() {
        if (Constant.DEBUG) {
            Log.d(TAG, "stopJob");
        }
        JobScheduler jobScheduler = (JobScheduler)mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_ID);
    }

    private void unregisterReceiver() {
        if (mReceiver == null) {
            return;
        }
        mContext.unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    /**
     * Length of usage history the job queries: the second cloud parameter in minutes, defaulting
     * to 5760 minutes, which gives 345600000 ms.
     */
    public long getStatsTimeInterval(Context context) {
        String params2 = CloudFunctionConfig.getFunctionParameters2(context, "infer_app_bucket", null);
        return Utils.toInt(params2, DEFAULT_STATS_INTERVAL) * 60 * 1000; // in milliseconds
    }

    /**
     * InferAppBucketJob uses this to skip system-uid packages before asking for predictions.
     */
    public boolean isUid1000Pkg(String pkg) {
        return mUid1000Pkgs.contains(pkg);
    }
}
