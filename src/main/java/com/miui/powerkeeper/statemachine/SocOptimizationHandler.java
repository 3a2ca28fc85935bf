/*
 * Sends vendor scenario hints to the power module, choosing a hint type from the foreground app,
 * the screen rotation and the multi-screen state under a cloud-supplied configuration. Cloud,
 * rotation and multi-screen callbacks post MSG_* messages to this Handler's looper, and
 * handleMessage processes them there. Activity changes post mRunnable with a short delay.
 * praseCloudData fills a package list and two name-to-hint maps; the activity listener
 * registration and every hint choice read them. perfHint is the one place hints leave, and it
 * suppresses a repeat of the last type.
 */
package com.miui.powerkeeper.statemachine;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.ArrayMap;
import android.util.LocalLog;
import android.util.Log;
import android.view.IRotationWatcher;
import android.view.IWindowManager;

import cloud.CloudConfigKeys;
import cloud.CloudObserver;

import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Constant;
import com.miui.powerkeeper.utils.MultiScreenObserver;

import powermodule.PowerModuleInterface;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import miui.process.IActivityChangeListener;
import miui.process.ProcessManager;

import org.json.JSONObject;

public class SocOptimizationHandler extends Handler {
    private static final String TAG = "SocOptimizationHandler";
    private static final String CLOUD_SOC_PLATFORM_OPTIMIZATION = "soc_platform_optimization";

    private PowerModuleInterface mPowerModule;
    /**
     * Created once by getInstance; the cloud, multi-screen and rotation callbacks look it up
     * through getCurrentInstance and do nothing while it is null.
     */
    private static SocOptimizationHandler sInstance;

    private static CloudObserver mCloudObserver;
    private Context mContext;

    private MyCoreObserver mCoreObserver;
    private RotationWatcher mRotationWatcher;
    /**
     * Milliseconds between an activity change and mRunnable choosing the hint.
     */
    private static final int DELAY_TIME = 50;

    private final int VENDOR_SCENARIO_CLASSIFICATION_POWER_HINT_ID = 0x15f0;
    private final int MSG_CONFIG_UPDATE = 1;
    private final int MSG_ROTATION_CHANGE = 2;
    private final int MSG_MULTI_SCREEN_CHANGE = 3;

    //just for video scence, maybe also other's
    private final int APP_DEFAULT = 0;
    private final int VIDEO_DEFAULT = 128;
    private final int VIDEO_CALL = 129;
    private final int IM = 130;
    private final int BROWSING = 131;
    private final int READING = 132;

    /**
     * Keeps the last 128 hint messages for dump.
     */
    private LocalLog mLocalLog = new LocalLog(128);

    private IWindowManager mWindowManager;

    /**
     * Set only from the cloud "fucSwitch" flag; while false, perfHint sends nothing.
     */
    private boolean mIsFeatureOn = false;
    private boolean mIsMultiScreen = false;

    private List<String> mPkgList = new ArrayList<>();
    /**
     * Activity class name to hint type; mRunnable checks this map before mPkgPerflockMap.
     */
    private ArrayMap<String, Integer> mActPerflockMap = new ArrayMap<>();
    /**
     * Package name to hint type; a VIDEO_DEFAULT entry here is sent only by the rotation path,
     * never by mRunnable.
     */
    private ArrayMap<String, Integer> mPkgPerflockMap = new ArrayMap<>();

    private String mForegroundApplicationPackageName;
    private String mForegroundApplicationActivityName;

    /**
     * Last type accepted by perfHint; it starts at APP_DEFAULT, so the constructor's perfHint(0)
     * sends nothing.
     */
    private int mLastType = APP_DEFAULT;
    /**
     * Never filled here; passed as the list argument of each sendHint call.
     */
    private ArrayList<Integer> mArr = new ArrayList<Integer>();

    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Uses the foreground names current when it runs. An activity entry wins, then a
            // package entry other than VIDEO_DEFAULT, otherwise APP_DEFAULT, and multi-screen
            // forces APP_DEFAULT. For example, a package listed under classReading whose activity
            // is unlisted gets READING (132).
            Integer pActHint = mActPerflockMap.get(mForegroundApplicationActivityName);
            Integer pPkgHint = mPkgPerflockMap.get(mForegroundApplicationPackageName);
            if (pActHint != null && !mIsMultiScreen) {
                perfHint(pActHint.intValue());
            } else if (pPkgHint != null && pPkgHint.intValue() != VIDEO_DEFAULT
                    && !mIsMultiScreen) {
                perfHint(pPkgHint.intValue());
            } else {
                perfHint(APP_DEFAULT);//by default
            }
        }
    };

    public static synchronized SocOptimizationHandler getInstance(Context context, Looper looper) {
        if (sInstance == null) {
            sInstance = new SocOptimizationHandler(context, looper);
        }
        return sInstance;
    }

    private SocOptimizationHandler(Context context, Looper looper) {
        super(looper);
        mContext = context;
        mRotationWatcher = new RotationWatcher();
        mWindowManager = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        // The cloud observer is set before updateConfig reads through it, and the config is parsed
        // before registerActivityChangeListener reads mPkgList and mActPerflockMap.
        registerCloudObserver();
        updateConfig();
        mCoreObserver = new MyCoreObserver();
        mCoreObserver.registerFreeformCallback();
        mCoreObserver.registerTaskStackListener();
        registerActivityChangeListener();
        registerRotationListener();
        powerModule();
        perfHint(0);
    }

    private static SocOptimizationHandler getCurrentInstance() {
        return sInstance;
    }

    /**
     * Stores the cloud string only when it differs from the stored one, then asks the instance to
     * reload; updateConfig rereads settings and ignores the message object.
     */
    public static void onCloudFunctionUpdated(Context context, JSONObject data) {
        String newCloudSettings = data.optString(CLOUD_SOC_PLATFORM_OPTIMIZATION, "");
        String oldCloudSettings = SimpleSettings.Misc.getString(context, CLOUD_SOC_PLATFORM_OPTIMIZATION, "");
        if (!newCloudSettings.equals(oldCloudSettings)) {
            SimpleSettings.Misc.putString(context, CLOUD_SOC_PLATFORM_OPTIMIZATION, newCloudSettings);
            if (sInstance != null) {
                // 1 is MSG_CONFIG_UPDATE
                sInstance.sendMessage(sInstance.obtainMessage(1, newCloudSettings));
            }
        }
    }

    /**
     * Returns early when the feature is off or hintType equals the last accepted type. mLastType
     * is set before the send, so after a failed send or with a null module the same type is not
     * sent again until some other type has been accepted.
     */
    private void perfHint(int hintType) {
        if (!mIsFeatureOn) return;
        if (mLastType == hintType) return;
        mLastType = hintType;
        try {
            if (mPowerModule != null) {
                mPowerModule.sendHint(VENDOR_SCENARIO_CLASSIFICATION_POWER_HINT_ID,
                        "powermodule", -1, hintType, mArr);
                writeLocalLog("Sending hints from powermodule service, HintType is " + hintType);
            }
        } catch (Exception e) {
            Log.e(TAG, "powermodule e:" + e.getMessage());
        }
    }

    private void powerModule() {
        try {
            mPowerModule = PowerModuleInterface.getService();
            if (Constant.DEBUG) {
                Log.d(TAG, "IPowerModule getService return:"
                        + ((mPowerModule != null) ? "sucess" : "null"));
            }
        } catch (RemoteException e) {
            Log.e(TAG, "IPowerModule exception:" + e.getMessage());
        }
    };

    /**
     * Replaces the whole configuration by clearing all three collections first. Each key holds a
     * comma-separated list of names. A name listed under several keys of the same map keeps the
     * last value written: a package in both classReading and classBrowsingApk ends as BROWSING.
     */
    private void praseCloudData(JSONObject obj) {
        mPkgList.clear();
        mPkgPerflockMap.clear();
        mActPerflockMap.clear();
        mIsFeatureOn = obj.optBoolean("fucSwitch", false);
        String[] pkgArray = obj.optString("pkgName", "").split(",");
        String[] longVideoArray = obj.optString("classLongVideo", "").split(",");
        String[] videoArray = obj.optString("classVideo", "").split(",");
        String[] videoCallArray = obj.optString("classVideoCall", "").split(",");
        String[] imArray = obj.optString("classIM", "").split(",");
        String[] browsingArray = obj.optString("classBrowsing", "").split(",");
        String[] readingArray = obj.optString("classReading", "").split(",");
        String[] browsingApkArray = obj.optString("classBrowsingApk", "").split(",");
        if (pkgArray != null) {
            Collections.addAll(mPkgList, pkgArray);
            for (String clss : longVideoArray) {
                mPkgPerflockMap.put(clss, VIDEO_DEFAULT);
            }
            for (String clss : readingArray) {
                mPkgPerflockMap.put(clss, READING);
            }
            for (String clss : browsingApkArray) {
                mPkgPerflockMap.put(clss, BROWSING);
            }
            for (String clss : videoArray) {
                mActPerflockMap.put(clss, VIDEO_DEFAULT);
            }
            for (String clss : videoCallArray) {
                mActPerflockMap.put(clss, VIDEO_CALL);
            }
            for (String clss : imArray) {
                mActPerflockMap.put(clss, IM);
            }
            for (String clss : browsingArray) {
                mActPerflockMap.put(clss, BROWSING);
            }
        }
    }

    /**
     * Unregisters and registers again so ProcessManager watches the current package list and
     * activity names; it runs again after each config update.
     */
    private void registerActivityChangeListener() {
        if (mActListener != null) {
            ProcessManager.unregisterActivityChanageListener(mActListener);
            ArrayList<String> actList = new ArrayList<String>();
            for (String s : mActPerflockMap.keySet()) {
                actList.add(s);
            }
            ProcessManager.registerActivityChangeListener(mPkgList, actList, mActListener);
        }
    }

    /**
     * Two config sources: the cloud observer callback and, when the new cloud config is not set
     * up, a content observer on the settings key that onCloudFunctionUpdated writes. Both end in
     * MSG_CONFIG_UPDATE.
     */
    private void registerCloudObserver() {
        mCloudObserver = CloudObserver.getInstance();
        mCloudObserver.registerCallback(CloudConfigKeys.SOC_PLATFORM_OPTIMIZATION, new CloudObserver.CloudChangeCallback() {
            @Override
            public void onChanged(JSONObject object) {
                SocOptimizationHandler handler = SocOptimizationHandler.getCurrentInstance();
                if (object != null && handler != null) {
                    handler.sendMessage(handler.obtainMessage(MSG_CONFIG_UPDATE, object));
                }
            }
        });
        Log.i(TAG, "Cloud-Observer isNewCloudConfigured is "+mCloudObserver.isNewCloudConfigured(CloudConfigKeys.SOC_PLATFORM_OPTIMIZATION));
        if (!mCloudObserver.isNewCloudConfigured(CloudConfigKeys.SOC_PLATFORM_OPTIMIZATION)) {
            ContentResolver contentResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.SYSTEM);
            ContentObserver observer = new ContentObserver(this) {
                @Override
                public void onChange(boolean selfChange, final Uri uri) {
                    sendMessage(obtainMessage(MSG_CONFIG_UPDATE, uri));
                }
            };
            contentResolver.registerContentObserver(SimpleSettings.Misc.getUriFor(CLOUD_SOC_PLATFORM_OPTIMIZATION), false, observer);
        }
    }

    private void registerRotationListener() {
        try {
            // Removing first keeps a repeated call from registering the same watcher twice.
            mWindowManager.removeRotationWatcher(mRotationWatcher);
            mWindowManager.watchRotation(mRotationWatcher,0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void updateConfig() {
        try {
            // An empty settings string returns early and keeps the previous config; a malformed
            // JSON string throws before praseCloudData clears anything.
            if (mCloudObserver.isNewCloudConfigured(CloudConfigKeys.SOC_PLATFORM_OPTIMIZATION)) {
                JSONObject object = mCloudObserver.getConfigObject(CloudConfigKeys.SOC_PLATFORM_OPTIMIZATION);
                if (Constant.DEBUG) {
                    Log.d(TAG, "updateConfig - soc platform optomization object is " + object);
                }
                if (object != null) {
                    praseCloudData(object);
                }
            } else {
                String newCloud = SimpleSettings.Misc.getString(mContext, CLOUD_SOC_PLATFORM_OPTIMIZATION, "");
                if (newCloud.isEmpty()) {
                    if (Constant.DEBUG) Log.d(TAG, "updateConfig empty cloud");
                    return;
                }
                praseCloudData(new JSONObject(newCloud));
                if (Constant.DEBUG) Log.i(TAG, "updateConfig newCloud =" + newCloud);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateConfig error", e);
        }
    }

    private void writeLocalLog(String message) {
        if (Constant.DEBUG) Log.i(TAG, message);
        mLocalLog.log(message);
    }

    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("dump SocOptimizationHandler mIsFeatureOn=" +
                mIsFeatureOn + " mPkgList =" + Arrays.asList(mPkgList) +
                " mActivityList =" + mActPerflockMap.keySet());
        mLocalLog.dump(fd, writer, args);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Reloads the config, then registers the activity listener again with the new names.
            case MSG_CONFIG_UPDATE:
                if (Constant.DEBUG) Log.d(TAG, "MSG_CONFIG_UPDATE " + msg.obj);
                updateConfig();
                registerActivityChangeListener();
                break;
            case MSG_ROTATION_CHANGE:
                // Only rotation value 1 sends VIDEO_DEFAULT, and only for a foreground package
                // mapped to it (classLongVideo) outside multi-screen; any other rotation resets to
                // APP_DEFAULT.
                if (1 == ((int)msg.obj)) {
                    //Need to find a more elegant to limit video rotation
                    Integer pPkgHint = mPkgPerflockMap.get(mForegroundApplicationPackageName);
                    if (pPkgHint != null && pPkgHint.intValue() == VIDEO_DEFAULT
                            && !mIsMultiScreen) {
                        perfHint(VIDEO_DEFAULT);
                    }
                } else {
                    perfHint(APP_DEFAULT);//by default
                }
                break;
            case MSG_MULTI_SCREEN_CHANGE:
                // Entering multi-screen forces APP_DEFAULT. Leaving it only clears the flag, so
                // the hint is chosen again at the next activity change or rotation.
                if ((boolean)msg.obj) {
                    if (!mIsMultiScreen) {
                        mIsMultiScreen = true;
                        perfHint(APP_DEFAULT);
                    }
                } else {
                    if (mIsMultiScreen) {
                        mIsMultiScreen = false;
                    }
                }
                break;
            default:
                Log.w(TAG, "warning for access here");
                break;
        }
    }

    /**
     * Records the foreground names and posts mRunnable to the handler's looper so the choice runs
     * there. A package outside mPkgList, or an empty activity map, sends APP_DEFAULT directly from
     * the callback.
     */
    private IActivityChangeListener.Stub mActListener = new IActivityChangeListener.Stub() {
        @Override
        public void onActivityChanged(ComponentName preName, ComponentName curName) {
            String className = curName.getClassName();
            String pkgName = curName.getPackageName();
            mForegroundApplicationPackageName = pkgName;
            mForegroundApplicationActivityName = className;
            if (mPkgList != null && mActPerflockMap.size() != 0 && mPkgList.contains(pkgName)) {
                postDelayed(mRunnable, DELAY_TIME);
            } else {
                perfHint(APP_DEFAULT);
            }
        }
    };

    /**
     * Forwards multi-screen changes as MSG_MULTI_SCREEN_CHANGE so that mIsMultiScreen is changed
     * only on the handler's looper.
     */
    private class MyCoreObserver extends MultiScreenObserver {
        @Override
        protected void onMultiScreenChanged(boolean multiScreen) {
            SocOptimizationHandler handler = SocOptimizationHandler.getCurrentInstance();
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_MULTI_SCREEN_CHANGE, multiScreen));
            }
        }
    }

    /**
     * Forwards the raw rotation value as MSG_ROTATION_CHANGE; handleMessage decides the hint.
     */
    class RotationWatcher extends IRotationWatcher.Stub {
        @Override
        public void onRotationChanged(int rotationSaved) throws RemoteException {
            SocOptimizationHandler handler = SocOptimizationHandler.getCurrentInstance();
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(MSG_ROTATION_CHANGE, rotationSaved));
            }
        }
    }
}
