/*
 * Holds a cloud-configured performance lock while listed apps are in the foreground, and keeps it
 * off while the camera is in use. The tuning arrives as a JSON string stored under one setting
 * key. A content observer on that key and the camera-state receiver both post messages to this
 * handler, so config, foreground and camera fields are all changed on its looper. updateConfig
 * parses the JSON into two package classes, each with its own argument array, and
 * systemNocDDRLLCTuning acquires or releases the lock on each foreground change, recording a held
 * lock in mNeedRelease. Opening the camera releases the lock, and closing it reruns the tuning
 * after a ten-second delay.
 */
package com.miui.powerkeeper.statemachine;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.util.LocalLog;
import android.util.Log;

import com.android.internal.util.ArrayUtils;
import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.perfengine.QcomBoost;
import com.miui.powerkeeper.provider.SimpleSettings;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

import miui.process.ForegroundInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CpuDdrHandler extends Handler {
    private static final String TAG = "CpuDdrHandler";
    private final boolean DBG_CPU = Log.isLoggable("power.cpu", Log.DEBUG);

    //--------------------------------------------------------------------------------------
    //cloud message
    private static final String CLOUD_SYSTEM_PARAMETER_TUNING = "system_parameter_tuning";

    /**
     * These are split from comma-separated cloud strings. Class 1 is checked first, so a package
     * named in both uses the class 1 arguments.
     */
    private String[] mClass0PkgName;
    private String[] mClass1PkgName;
    /**
     * Flat pairs built by callArgs, with hex keys in even slots and decimal values in odd slots. A
     * null array means that class never gets a lock.
     */
    private int[] mClass0Args;
    private int[] mClass1Args;
    /**
     * Milliseconds to wait after the camera closes before the tuning is applied again.
     */
    public static final int DELAY_TIME = 10 * 1000;
    /**
     * Foreground changes from the events aggregator arrive with this what value and a
     * ForegroundInfo in obj.
     */
    private static final int MSG_FORGROUND_INFO_CHANGE = -9;
    private final int MSG_CONFIG_UPDATE = 2;
    private final int MSG_CAMERA_STATE_CHANGED = 3;

    /**
     * Values of the camera_state extra. Any other value, including the -1 default, changes nothing
     * in handleMessage.
     */
    private final int FLAG_PULL_UP_CAMERA = 1;
    private final int FLAG_CLOSE_CAMERA = 2;

    private final String ACTION_CAMERA_STATE = "com.miui.powerkeeper.CAMERA_STATE";
    private final String EXTRA_CAMERA_STATE = "camera_state";
    private final String EXTRA_PKG = "package_name";
    private final String EXTRA_UID = "application_uid";

    /**
     * Comes from the cloud "fucSwitch" entry and stays false until a config with that entry is
     * parsed.
     */
    private boolean mIsFeatureOn;
    private ForegroundInfo mForegroundInfo = null;
    private Context mContext;
    private LocalLog mLocalLog = new LocalLog(128);

    /**
     * True while a lock taken here is still held, so a release happens only once per acquire.
     */
    private boolean mNeedRelease = false;

    private static CpuDdrHandler sInstance;

    private CpuDdrHandler(Context context, Looper looper) {
        super(looper);
        Log.i(TAG, "CpuDdrHandler constructive");
        mContext = context;
        EventsAggregator eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        if (eventsAggregator != null) {
            mForegroundInfo = eventsAggregator.getForegroundInfo();
            eventsAggregator.registerForForegroundInfo(this);
        }
        ContentResolver contentResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.SYSTEM);
        // Built with this handler so onChange runs on its looper. It only posts MSG_CONFIG_UPDATE,
        // which keeps parsing inside handleMessage.
        ContentObserver contentObserver = new ContentObserver(this) {
            @Override
            public void onChange(boolean selfChanged, Uri uri) {
                sendMessage(obtainMessage(MSG_CONFIG_UPDATE, uri));
            }
        };

        contentResolver.registerContentObserver(SimpleSettings.Misc.getUriFor(
                CLOUD_SYSTEM_PARAMETER_TUNING),
                false, contentObserver);
        // Loads the config already stored; without this call nothing would apply until the setting
        // next changed.
        updateConfig();
        registerReceiver();
    }

    /**
     * Returns null until init has succeeded, and always on an unsupported device.
     */
    static CpuDdrHandler getInstance() {
        return sInstance;
    }

    /**
     * Synchronized so concurrent callers share one instance. Returns null without creating
     * anything when Build.DEVICE is not in the supported list.
     */
    static synchronized CpuDdrHandler init(Context context, Looper looper) {
        if (!isSupportDevice()) {
            Log.i(TAG, "CpuDdrHandler init failed");
            return null;
        }
        if (sInstance == null) {
            sInstance = new CpuDdrHandler(context, looper);
        }

        return sInstance;
    }

    private static boolean isSupportDevice() {
        String[] supportSoc = {"venus", "star", "mars", "haydn", "renoir"};
        return ArrayUtils.contains(supportSoc, Build.DEVICE);
    }

    /**
     * Copies the tuning string into settings only when it differs, so an unchanged push causes no
     * write. A missing key stores the empty string, which updateConfig ignores, so the previous
     * config stays in effect. The running handler learns of changes through its content observer.
     */
    public static void onCloudFunctionUpdated(Context context, JSONObject json) {
        if (!isSupportDevice()){
            return;
        }
        String cloudMessage = json.optString(CLOUD_SYSTEM_PARAMETER_TUNING, "");
        String currentData = SimpleSettings.Misc.getString(context,
                CLOUD_SYSTEM_PARAMETER_TUNING, "");
        if (!cloudMessage.equals(currentData)) {
            SimpleSettings.Misc.putString(context,
                    CLOUD_SYSTEM_PARAMETER_TUNING, cloudMessage);
        }
    }

    private void registerReceiver() {

        IntentFilter cameraIntentFilter = new IntentFilter(ACTION_CAMERA_STATE);
        // The camera state comes from the system; other senders are refused.
        mContext.registerReceiver(mReceiver, cameraIntentFilter, "miui.permission.USE_INTERNAL_GENERAL_API", null);
    }

    /**
     * No handler is given at registration, so this runs on the main thread. It only packs the
     * extras into a message, so the camera fields are touched only in handleMessage.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                return;
            }
            if (ACTION_CAMERA_STATE.equals(intent.getAction())) {
                int callingUid = intent.getIntExtra(EXTRA_UID, -1);
                int cameraState = intent.getIntExtra(EXTRA_CAMERA_STATE, -1);
                String callingPackage = intent.getStringExtra(EXTRA_PKG);
                writeLocalLog("onReceive camera uid=" + callingUid + " state=" + cameraState + " pkg=" + callingPackage);
                // arg1 carries the state, arg2 the uid and obj the package. handleMessage reads
                // only arg1 and obj.
                Message msg = obtainMessage(MSG_CAMERA_STATE_CHANGED, cameraState, callingUid, callingPackage);
                sendMessage(msg);
            }
        }
    };

    /**
     * Turns "0xKEY,value,..." pairs into a flat array; for example "0x10,5,0x1A,7" gives [16, 5,
     * 26, 7]. It returns null when the string does not start with "0x" (empty included) or has an
     * odd number of entries. A badly formed number throws NumberFormatException, which
     * updateConfig catches.
     */
    private int[] callArgs(String args) {
        if (args.startsWith("0x")) {
            String[] ss = args.split(",");
            int len = ss.length;
            if (len % 2 == 0) {
                int[] in = new int[len];
                for (int i = 0; i < len; i++) {
                    if (i % 2 == 0) {
                        //i % 2 == 0:is Hex
                        in[i] = Integer.parseInt(ss[i].substring(2, ss[i].length()), 16);
                    } else {
                        //i % 2 == 1:is value
                        in[i] = Integer.parseInt(ss[i]);
                    }
                }
                return in;
            } else {
                Log.d(TAG, "error num:" + args + ",return");
                return null;
            }
        } else {
            Log.d(TAG, "error num:" + args + ",return");
            return null;
        }
    }


    /**
     * Picks the argument set for the foreground package, then either acquires the lock for
     * QcomBoost.HOUR or releases a lock that is still held.
     */
    private void systemNocDDRLLCTuning(ForegroundInfo foregroundInfo) {

        int[] args = null;
        boolean isNeedPerfLock = false;

        if (ArrayUtils.contains(mClass1PkgName, foregroundInfo.mForegroundPackageName)) {
            args = mClass1Args;
        } else if (ArrayUtils.contains(mClass0PkgName, foregroundInfo.mForegroundPackageName)){
            args = mClass0Args;
        }

        // While the camera is open or its close delay is pending, the lock is neither taken nor
        // released and mNeedRelease keeps its value. mDelayRunnable calls back in here afterwards.
        if (mIsFeatureOn && args != null) {
            if (mIsCameraOn || mCameraDelay) {
                return;
            }
            writeLocalLog("systemNocDDRLLCTuning perfLockAcquire");
            QcomBoost.getInstance().perfLockAcquire(QcomBoost.HOUR, args);
            isNeedPerfLock = true;
        } else {
            // With no lock held there is nothing to release, so this early return also leaves
            // mNeedRelease unchanged.
            if (mNeedRelease) {
                writeLocalLog("systemNocDDRLLCTuning perfLockRelease");
                QcomBoost.getInstance().perfLockRelease();
            } else {
                return;
            }
        }

        // Reached only after an acquire (true) or a release (false).
        mNeedRelease = isNeedPerfLock;
    }
    private boolean mIsCameraOn = false;
    /**
     * Set only when the camera app itself closes the camera, and it blocks new locks until
     * mDelayRunnable runs.
     */
    private boolean mCameraDelay = false;

    /**
     * Clears the delay flag and reapplies the tuning for the last known foreground app, so a lock
     * dropped while the camera was open is taken again if it is still wanted.
     */
    private final Runnable mDelayRunnable = new Runnable() {
        @Override
        public void run() {
            mCameraDelay = false;
            systemNocDDRLLCTuning(mForegroundInfo);
        }
    };

    /**
     * An empty stored value returns early and keeps every previously parsed field.
     */
    private void updateConfig() {
        String cloudData = SimpleSettings.Misc.getString(mContext,
                CLOUD_SYSTEM_PARAMETER_TUNING, "");

        if (cloudData.isEmpty()) {
            if (DBG_CPU) {
                Log.d(TAG, "updateConfig empty cloud");
            }
            return;
        }

        // Fields are assigned in order, so a NumberFormatException partway through keeps the new
        // values set before it and the old values after it.
        try {
            JSONObject tmpJson = new JSONObject(cloudData);
            mIsFeatureOn = tmpJson.optBoolean("fucSwitch", false);
            // A missing key splits to a single empty string, which matches no package.
            mClass0PkgName = tmpJson.optString("class0", "").split(",");
            mClass0Args = callArgs(tmpJson.optString("class0Args", ""));
            mClass1PkgName = tmpJson.optString("class1", "").split(",");
            mClass1Args = callArgs(tmpJson.optString("class1Args", ""));
        } catch (JSONException | NumberFormatException e) {
            Log.e(TAG, "updateConfig error", e);
        }
        if (DBG_CPU) {
            Log.i(TAG, "updateConfig newCloud=" + cloudData
                    + " mIsFeatureOn=" + mIsFeatureOn
                    + " mClass0PkgName=" + Arrays.toString(mClass0PkgName)
                    + " mClass0Args = " + Arrays.toString(mClass0Args)
                    + " mClass1PkgName=" + Arrays.toString(mClass1PkgName)
                    + " mClass1Args = " + Arrays.toString(mClass1Args));
        }
    }

    /**
     * Logs to logcat and to the 128-entry buffer that dump prints.
     */
    private void writeLocalLog(String msg) {
        Log.i(TAG, msg);
        mLocalLog.log(msg);
    }

    /**
     * Prints the parsed config, then the buffered log.
     */
    public void dump(FileDescriptor fd, final PrintWriter pw, String[] args) {
        pw.println("dump CpuDdrHandler mIsFeatureOn=" + mIsFeatureOn
                + " mClass0PkgName=" + Arrays.toString(mClass0PkgName)
                + " mClass0Args = " + Arrays.toString(mClass0Args)
                + " mClass1PkgName=" + Arrays.toString(mClass1PkgName)
                + " mClass1Args = " + Arrays.toString(mClass1Args));

        mLocalLog.dump(fd, pw, args);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CONFIG_UPDATE:
                if (DBG_CPU) {
                    Log.d(TAG, "MSG_CONFIG_UPDATE " + msg.obj);
                }
                // The lock is not re-evaluated here. A new config takes effect on the next
                // foreground change or after the camera delay.
                updateConfig();
               break;
            case MSG_FORGROUND_INFO_CHANGE:
                // Kept so mDelayRunnable can reuse the latest foreground info.
                mForegroundInfo = (ForegroundInfo)msg.obj;
                if (DBG_CPU) {
                    Log.d(TAG, "MSG_FORGROUND_INFO_CHANGE"
                            + " mIsFeatureOn=" + mIsFeatureOn
                            + " mClass0PkgName=" + Arrays.toString(mClass0PkgName)
                            + " mClass0Args = " + Arrays.toString(mClass0Args)
                            + " mClass1PkgName=" + Arrays.toString(mClass1PkgName)
                            + " mClass1Args = " + Arrays.toString(mClass1Args)
                            + " fg=" + mForegroundInfo);
                }
                systemNocDDRLLCTuning(mForegroundInfo);
                break;
            case MSG_CAMERA_STATE_CHANGED:
                int cameraState = msg.arg1;
                String callingPackage = (String)msg.obj;
                writeLocalLog("MSG_CAMERA_STATE_CHANGED cameraState=" + cameraState);
                // Opening the camera drops any held lock at once. Together with the camera check
                // in systemNocDDRLLCTuning, this keeps the lock off while the camera is open.
                if (cameraState == FLAG_PULL_UP_CAMERA) {
                    mIsCameraOn = true;
                    if (mNeedRelease) {
                        writeLocalLog("mIsCameraOn=true systemNocDDRLLCTuning perfLockRelease");
                        QcomBoost.getInstance().perfLockRelease();
                        mNeedRelease = false;
                    }
                } else if (cameraState == FLAG_CLOSE_CAMERA) {
                    mIsCameraOn = false;
                    if ("com.android.camera".equals(callingPackage)) {
                        mCameraDelay = true;
                    }
                    // Removing the pending run first leaves only one scheduled, so repeated closes
                    // restart the ten-second wait. The rerun happens whichever package closed the
                    // camera, but only the camera app's close also blocks locks until then.
                    removeCallbacks(mDelayRunnable);
                    postDelayed(mDelayRunnable, DELAY_TIME);
                }
                break;
            default:
                Log.w(TAG, "warning for access here");
                break;
        }
    }
}
