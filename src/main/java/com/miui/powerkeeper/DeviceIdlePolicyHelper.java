/*
 * Drives the system's doze (device idle) controller and app standby through hidden binder
 * interfaces. A lazily created singleton uses reflection to obtain the IDeviceIdleController and
 * IUsageStatsManager proxies and their whitelist, idle-state and app-inactive methods. Only when
 * all of these are found does it set mEnvReady; until then every operation does nothing or returns
 * false. Per-uid calls expand the uid into its packages and apply the per-package call to each
 * one. Mode switches are sent as argument arrays to the services' dump, and the outcomes of
 * forcing or leaving idle go to the event log and to InfoCollectManager.
 */
package com.miui.powerkeeper;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.EventLog;
import android.util.Log;

import com.miui.powerkeeper.infocollect.InfoCollectManager;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import miui.util.ReflectionUtils;

public class DeviceIdlePolicyHelper {

    public static final String TAG = DeviceIdlePolicyHelper.class.getSimpleName();

    /**
     * Event log tag for the outcome of forcing or leaving idle; the value written is 1 on success
     * and 0 on failure.
     */
    public final static int PK_SUCCESS = 1980003;

    private static final String DEVICE_IDLE_SERVICE = "deviceidle";

    private static final String USAGE_STATS_SERVICE = "usagestats";

    /**
     * The value getIdleStateDetailed must return after force-idle for forceToDeviceIdleMode to
     * count the attempt as successful.
     */
    private static final int STATE_IDLE = 5;

    private static DeviceIdlePolicyHelper sInstance;
    private Method mAddPowerSaveWhitelistApp;
    private Method mRemovePowerSaveWhitelistApp;
    private Method mIsPowerSaveWhitelistApp;
    private Method mGetIdleStateDetailed;
    private Method mSetAppInactive;
    private Method mIsAppInactive;
    private Object mDeviceIdleService;
    private Object mUsageStatsService;
    private Context mContext;
    /**
     * Set only at the end of the constructor, after every reflective lookup has succeeded; every
     * method that touches the reflected members checks it first.
     */
    private boolean mEnvReady = false;
    /**
     * Read from the internal config_enableAutoPowerModes resource; while it is true,
     * setDeviceidleState drops requests to disable.
     */
    private boolean mDozeEnabled = false;
    /**
     * Mirrors mDozeEnabled except on API 23, where it stays false; it gates
     * setDeviceLightIdleState the same way mDozeEnabled gates the deep variant.
     */
    private boolean mLightDozeEnabled = false;

    /**
     * Each failed lookup logs and returns early, leaving mEnvReady false and the remaining fields
     * null. If the IDeviceIdleController stub class itself is missing, the constructor does
     * nothing and logs nothing.
     */
    private DeviceIdlePolicyHelper(Context ctx) {
        mContext = ctx;
        if (!mEnvReady) {
            Class<?> stub = ReflectionUtils.tryFindClass("android.os.IDeviceIdleController.Stub", null);
            if (stub != null) {
                Class<?> iDeviceIdleController = ReflectionUtils.tryFindClass(
                        "android.os.IDeviceIdleController", null);
                Method asInterface = ReflectionUtils.tryFindMethodBestMatch(stub, "asInterface", IBinder.class);
                IBinder deviceIdleService = ServiceManager.getService(DEVICE_IDLE_SERVICE);
                try {
                    // asInterface is static, so the first invoke argument is ignored; a null proxy
                    // (for example, when the service is not registered) counts as failure.
                    mDeviceIdleService = asInterface.invoke(stub, deviceIdleService);
                    if (mDeviceIdleService == null) {
                        Log.e(TAG, "mDeviceIdleService == null");
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "DeviceIdlePolicyHelper()", e);
                    return;
                }
                mAddPowerSaveWhitelistApp = ReflectionUtils.tryFindMethodBestMatch(iDeviceIdleController,
                        "addPowerSaveWhitelistApp", String.class);
                if (mAddPowerSaveWhitelistApp == null) {
                    Log.e(TAG, "mAddPowerSaveWhitelistApp == null");
                    return;
                }
                mRemovePowerSaveWhitelistApp = ReflectionUtils.tryFindMethodBestMatch(iDeviceIdleController,
                        "removePowerSaveWhitelistApp", String.class);
                if (mRemovePowerSaveWhitelistApp == null) {
                    Log.e(TAG, "mRemovePowerSaveWhitelistApp == null");
                    return;
                }
                mIsPowerSaveWhitelistApp = ReflectionUtils.tryFindMethodBestMatch(iDeviceIdleController,
                        "isPowerSaveWhitelistApp", String.class);
                if (mIsPowerSaveWhitelistApp == null) {
                    Log.e(TAG, "mIsPowerSaveWhitelistApp == null");
                    return;
                }
                mGetIdleStateDetailed = ReflectionUtils.tryFindMethodBestMatch(iDeviceIdleController,
                        "getIdleStateDetailed");
                if (mGetIdleStateDetailed == null) {
                    Log.e(TAG, "mGetIdleStateDetailed == null");
                    return;
                }
                Class<?> usageStatsStub = ReflectionUtils.tryFindClass(
                        "android.app.usage.IUsageStatsManager.Stub", null);
                if (usageStatsStub == null) {
                    Log.e(TAG, "cls == null");
                    return;
                }
                Method iUsageStatasManagerStub_asInterface = ReflectionUtils.tryFindMethodBestMatch(
                        usageStatsStub, "asInterface", IBinder.class);
                IBinder usageStatsManagerService = ServiceManager.getService(USAGE_STATS_SERVICE);
                try {
                    mUsageStatsService = iUsageStatasManagerStub_asInterface.invoke(
                            usageStatsStub, usageStatsManagerService);
                    if (mUsageStatsService == null) {
                        Log.e(TAG, "mUsageStatsService == null");
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "DeviceIdlePolicyHelper()", e);
                    return;
                }
                Class<?> iUsageStatsManager = ReflectionUtils.tryFindClass(
                        "android.app.usage.IUsageStatsManager", null);
                mSetAppInactive = ReflectionUtils.tryFindMethodBestMatch(iUsageStatsManager,
                        "setAppInactive", String.class, boolean.class, int.class);
                if (mSetAppInactive == null) {
                    Log.e(TAG, "mSetAppInactive == null");
                    return;
                }
                mIsAppInactive = ReflectionUtils.tryFindMethodBestMatch(iUsageStatsManager,
                        "isAppInactive", String.class, int.class);
                if (mIsAppInactive == null) {
                    Log.e(TAG, "mIsAppInactive == null");
                    return;
                }
                try {
                    // Reads the resource id of the internal boolean config_enableAutoPowerModes by
                    // reflection, then resolves the boolean through this context's resources.
                    Class<?> cls = ReflectionUtils.tryFindClass("com.android.internal.R.bool", null);
                    Object r = cls.newInstance();
                    Field field = ReflectionUtils.tryFindField(cls, "config_enableAutoPowerModes");
                    int id = (Integer) field.get(r);
                    Resources resources = mContext.getResources();
                    mDozeEnabled = resources.getBoolean(id);
                    // On API 23 light doze is treated as off, so setDeviceLightIdleState passes
                    // disable requests through there.
                    if (Build.VERSION.SDK_INT == 23) {
                        mLightDozeEnabled = false;
                    } else {
                        mLightDozeEnabled = mDozeEnabled;
                    }
                    Log.i(TAG, "mDozeEnabled:" + mDozeEnabled);
                } catch (Exception e) {
                    // A failure here only clears both doze flags; mEnvReady still becomes true
                    // because all binder methods were already found.
                    Log.e(TAG, "DeviceIdlePolicyHelper()", e);
                    mDozeEnabled = false;
                    mLightDozeEnabled = false;
                }
                mEnvReady = true;
            }
        }
    }

    /**
     * The first caller's context is kept (as its application context); later ctx arguments are
     * ignored once the instance exists.
     */
    public static DeviceIdlePolicyHelper getInstance(Context ctx) {
        if (sInstance == null)
            sInstance = new DeviceIdlePolicyHelper(ctx.getApplicationContext());
        return sInstance;
    }

    public void addPowerSaveWhitelistUid(int uid) {
        if (!mEnvReady) {
            return;
        }
        // getPackagesForUid lists every package sharing the uid; an unknown uid gives null or an
        // empty array, and then nothing is changed.
        final String packages[] = mContext.getPackageManager().getPackagesForUid(uid);
        if (packages == null || packages.length == 0) {
            return;
        }
        for (String pkg : packages) {
            addPowerSaveWhitelistApp(pkg);
        }
    }

    private void addPowerSaveWhitelistApp(String name) {
        if (!mEnvReady) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            return;
        }
        try {
            // Exceptions from the binder call are swallowed, so adding is best-effort and reports
            // no result.
            mAddPowerSaveWhitelistApp.invoke(mDeviceIdleService, name);
        } catch (Exception e) {
        }
    }

    /**
     * The readiness and empty-name checks happen per name inside addPowerSaveWhitelistApp; the
     * array itself must not be null.
     */
    public void addPowerSaveWhitelistApps(String[] names) {
        for (String name : names) {
            addPowerSaveWhitelistApp(name);
        }
    }

    public void removePowerSaveWhitelistApps(String[] names) {
        for (String name : names) {
            removePowerSaveWhitelistApp(name);
        }
    }

    public void removePowerSaveWhitelistUid(int uid) {
        if (!mEnvReady) {
            return;
        }
        final String packages[] = mContext.getPackageManager().getPackagesForUid(uid);
        if (packages == null || packages.length == 0) {
            return;
        }
        for (String pkg : packages) {
            removePowerSaveWhitelistApp(pkg);
        }
    }

    public void removePowerSaveWhitelistApp(String name) {
        if (!mEnvReady) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            return;
        }
        try {
            mRemovePowerSaveWhitelistApp.invoke(mDeviceIdleService, name);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when every package of the uid is whitelisted. For example, a uid shared by
     * two packages, with only one whitelisted, gives false; so do an unknown uid and an unready
     * helper.
     */
    public Boolean isPowerSaveWhitelistUid(int uid) {
        if (!mEnvReady) {
            return false;
        }
        final String packages[] = mContext.getPackageManager().getPackagesForUid(uid);
        if (packages == null || packages.length == 0) {
            return false;
        }
        for (String pkg : packages) {
            if (!isPowerSaveWhitelistApp(pkg)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the package is on the device idle controller's power-save whitelist.
     */
    public boolean isWhitelistApp(String name) {
        return isPowerSaveWhitelistApp(name);
    }

    private Boolean isPowerSaveWhitelistApp(String name) {
        if (!mEnvReady) {
            return false;
        }
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        try {
            // The reflective result is a boxed Boolean; any failure of the call reads as not
            // whitelisted.
            return (Boolean) mIsPowerSaveWhitelistApp.invoke(mDeviceIdleService, name);
        } catch (Exception e) {
        }
        return false;
    }

    private int getIdleStateDetailed() {
        if (!mEnvReady) {
            return -1;
        }
        try {
            // Returns -1 when the helper is not ready or the call fails; -1 never equals
            // STATE_IDLE, so forceToDeviceIdleMode then reports failure.
            return (Integer) mGetIdleStateDetailed.invoke(mDeviceIdleService);
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * True only when every package of the uid is inactive for the uid's user. The user comes from
     * UserHandle.getUserId, which divides by the per-user range, so for example uid 1010123 gives
     * user 10.
     */
    public Boolean isUidInactive(int uid) {
        if (!mEnvReady) {
            return false;
        }
        final String packages[] = mContext.getPackageManager().getPackagesForUid(uid);
        // A uid with no packages is reported as active (false), not inactive.
        if (packages == null || packages.length == 0) {
            return false;
        }
        for (String pkg : packages) {
            if (!isAppInactive(pkg, UserHandle.getUserId(uid))) {
                return false;
            }
        }
        return true;
    }

    private Boolean isAppInactive(String name, int userId) {
        if (!mEnvReady) {
            return false;
        }
        try {
            return (Boolean) mIsAppInactive.invoke(mUsageStatsService, name, userId);
        } catch (Exception e) {
        }
        return false;
    }

    public void setUidInactive(int uid, boolean isInactive) {
        if (!mEnvReady) {
            return;
        }
        final String packages[] = mContext.getPackageManager().getPackagesForUid(uid);
        if (packages == null || packages.length == 0) {
            return;
        }
        for (String pkg : packages) {
            setAppInactive(pkg, isInactive, UserHandle.getUserId(uid));
        }
    }

    private void setAppInactive(String name, boolean isInactive, int userId) {
        if (!mEnvReady) {
            return;
        }
        try {
            // The InfoCollectManager timestamp below is recorded only if this call does not throw;
            // inactive maps to appGotoIdle and active maps to appBecomeForeground.
            mSetAppInactive.invoke(mUsageStatsService, name, isInactive, userId);
            long now = System.currentTimeMillis();
            if (isInactive) {
                InfoCollectManager.getInstance(mContext).appGotoIdle(name, now);
            } else {
                InfoCollectManager.getInstance(mContext).appBecomeForeground(name, now);
            }
        } catch (Exception e) {
        }
    }

    public void setDeviceidleState(boolean enabled) {
        // When doze is configured on, disable requests return here, so only enable reaches the
        // service; when it is configured off, both directions go through.
        if (!mEnvReady || (mDozeEnabled && !enabled)) {
            return;
        }
        // The raw IBinder is fetched again on each call, because these commands go through
        // IBinder.dump rather than through the reflected proxy.
        IBinder deviceIdleService = ServiceManager.getService(DEVICE_IDLE_SERVICE);

        // The second argument, deep, selects the deep idle mode; setDeviceLightIdleState sends
        // light instead.
        String args[] = {enabled ? "enable" : "disable", "deep"};
        try {
            // FileDescriptor.out sends the command's output to this process's standard output;
            // errors are ignored.
            deviceIdleService.dump(FileDescriptor.out, args);
        } catch (Exception e) {
        }
    }

    public void setDeviceLightIdleState(boolean enabled) {
        if (!mEnvReady || (mLightDozeEnabled && !enabled)) {
            return;
        }
        IBinder deviceIdleService = ServiceManager.getService(DEVICE_IDLE_SERVICE);

        String args[] = {enabled ? "enable" : "disable", "light"};
        try {
            deviceIdleService.dump(FileDescriptor.out, args);
        } catch (Exception e) {
        }
    }

    public void exitDeviceIdleMode() {
        if (!mEnvReady) {
            return;
        }
        boolean result;
        try {
            // API 23 leaves idle by stepping the state machine, and later levels by undoing
            // force-idle. Success here means only that no RemoteException was thrown; unlike
            // forcing, the resulting state is not checked.
            if (Build.VERSION.SDK_INT == 23) {
                stepIdleState();
            } else {
                unforceToDeviceIdleMode();
            }
            result = true;
        } catch (RemoteException e) {
            Log.e(TAG, "exitDeviceIdleMode", e);
            result = false;
        }
        if (result) {
            EventLog.writeEvent(PK_SUCCESS, 1);
            InfoCollectManager.getInstance(mContext).dozeStateChanged(false, System.currentTimeMillis());
        } else {
            EventLog.writeEvent(PK_SUCCESS, 0);
        }
    }

    public void forceToDeviceIdleMode() {
        if (!mEnvReady) {
            return;
        }
        IBinder deviceIdleService = ServiceManager.getService(DEVICE_IDLE_SERVICE);
        String args[] = {"force-idle"};
        boolean result;
        try {
            deviceIdleService.dump(FileDescriptor.out, args);
            result = true;
        } catch (RemoteException e) {
            Log.e(TAG, "forceToDeviceIdleMode", e);
            result = false;
        }
        // Forcing succeeds only if the dump call returned normally and the idle state now equals
        // STATE_IDLE. Only then is the doze entry reported to InfoCollectManager.
        if (!result || STATE_IDLE != getIdleStateDetailed()) {
            EventLog.writeEvent(PK_SUCCESS, 0);
        } else {
            EventLog.writeEvent(PK_SUCCESS, 1);
            InfoCollectManager.getInstance(mContext).dozeStateChanged(true, System.currentTimeMillis());
        }
    }

    /**
     * The RemoteException propagates to exitDeviceIdleMode, which turns it into a logged event
     * value of 0.
     */
    private void stepIdleState() throws RemoteException {
        if (!mEnvReady) {
            return;
        }
        IBinder deviceIdleService = ServiceManager.getService(DEVICE_IDLE_SERVICE);
        String args[] = {"step"};
        deviceIdleService.dump(FileDescriptor.out, args);
    }

    /**
     * Like stepIdleState, this lets a RemoteException reach exitDeviceIdleMode rather than
     * swallowing it.
     */
    private void unforceToDeviceIdleMode() throws RemoteException {
        if (!mEnvReady) {
            return;
        }
        IBinder deviceIdleService = ServiceManager.getService(DEVICE_IDLE_SERVICE);
        String args[] = {"unforce"};
        deviceIdleService.dump(FileDescriptor.out, args);
    }

    public void setAppStandbyState(boolean enabled) {
        if (!mEnvReady) {
            return;
        }
        IBinder usageStatsService = ServiceManager.getService(USAGE_STATS_SERVICE);
        // Sent to the usage stats service's dump; any error is ignored, so callers get no
        // indication of whether standby changed.
        String args[] = {enabled ? "enable" : "disable"};
        try {
            usageStatsService.dump(FileDescriptor.out, args);
        } catch (Exception e) {
        }
    }

    /**
     * Lets callers tell whether the other methods will act at all; while it is false, they return
     * early.
     */
    public boolean isEnvReady() {
        return mEnvReady;
    }

}
