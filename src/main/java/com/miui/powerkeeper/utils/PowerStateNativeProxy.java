/*
 * Sends power-state requests to a native binder service, which it finds by name through the hidden
 * ServiceManager class reached by reflection. Each public method first calls checkNativeService,
 * which refreshes the shared static binder. It then writes the interface token and its arguments
 * into a pooled Parcel, makes a synchronous transact with its own code, and reads back an
 * exception header followed by one int. Boolean methods return true only when that int is 0, and
 * the int methods return it unchanged. A missing service or a RemoteException gives false or -1,
 * and both parcels are recycled in finally.
 */
package com.miui.powerkeeper.utils;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.miui.powerkeeper.statemachine.PowerStateMachine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PowerStateNativeProxy {
    private static final int MAX_RETRY = 5;
    /**
     * Reflection handles are resolved once and then cached for later calls; only the binder itself
     * is looked up again on each call.
     */
    private static Class<?> sServiceManager;
    private static Method sCheckService;

    /**
     * Holds the binder from the most recent successful lookup; each check overwrites it, so a
     * lookup that returns null clears it.
     */
    private static IBinder sNativeService;
    /**
     * Used both as the name for the service lookup and as the interface token written first into
     * every request parcel.
     */
    private static final String sNativeServiceName = "miui.whetstone.power";

    /**
     * Transaction codes passed to transact; each public method sends exactly one of them.
     */
    private static final int POWER_SAVE_FEATURE_ENABLE = 1;
    private static final int POWER_STATE_MODE_START = 2;
    private static final int POWER_STATE_TRIGGER_ACTION = 3;
    private static final int POWER_STATE_UPDATE_CONFIG = 4;
    private static final int POWER_STATE_GET_AVG_CURRENT = 5;
    private static final int POWER_STATE_GET_TIME_IN_STATE = 6;
    private static final int POWER_STATE_APP_FROZEN = 7;
    private static final int POWER_STATE_APP_THAWED = 8;

    private static final String TAG = "PowerStateNativeProxy";

    /**
     * Resolves ServiceManager.checkService once and then invokes it on every call, so the static
     * binder follows the service's current registration. Reflection failures are logged and
     * swallowed. The result reports whether a binder is held now, which can be one from an earlier
     * lookup if invoking checkService failed this time.
     */
    private static boolean checkNativeService() {
        try {
            if (sServiceManager == null) {
                sServiceManager = Class.forName("android.os.ServiceManager");
            }
            if (sCheckService == null && sServiceManager != null) {
                sCheckService = sServiceManager.getDeclaredMethod("checkService", String.class);
            }
            if (sCheckService != null) {
                sNativeService = (IBinder) sCheckService.invoke(null, sNativeServiceName);
            }
        } catch (ClassNotFoundException exp) {
            Log.e(TAG, "checkNativeService ClassNotFoundException:" + exp);
        } catch (NoSuchMethodException exp) {
            Log.e(TAG, "checkNativeService NoSuchMethodException:" + exp);
        } catch (InvocationTargetException exp) {
            Log.e(TAG, "checkNativeService InvocationTargetException:" + exp);
        } catch (IllegalAccessException exp) {
            Log.e(TAG, "checkNativeService IllegalAccessException:" + exp);
        }

        return sNativeService != null;
    }

    /**
     * Asks the service to start the given mode for app. Returns false when the service is absent,
     * when a RemoteException is thrown, or when the reply status is non-zero.
     */
    public static boolean modeStart(String app, int mode) {
        if (!checkNativeService()) {
            return false;
        }
        boolean error;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The order of writes sets the request layout (token, app string, mode int), and
            // changing it changes what the receiver reads.
            data.writeInterfaceToken(sNativeServiceName);
            data.writeString(app);
            data.writeInt(mode);
            sNativeService.transact(POWER_STATE_MODE_START, data, reply, 0);
            // Consumes the exception header at the start of the reply before the status int can be
            // read. Remote failures other than RemoteException are rethrown here, escape this
            // method, and still have their parcels recycled by finally.
            reply.readException();
            // A status of 0 maps to true; for example, a status of 1 gives false.
            error = (reply.readInt() == 0);
        } catch (RemoteException ex) {
            Log.e(TAG, "power_state_mode_start RemoteException:" + ex);
            error = false;
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null){
                reply.recycle();
            }
        }
        return error;
    }

    /**
     * Reports event with its state using the same layout as modeStart: token, string and int go
     * in, and a status int comes out, which gives true only when it is 0.
     */
    public static boolean triggerEvent(String event, int state) {
        if (!checkNativeService()) {
            return false;
        }
        boolean error;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(sNativeServiceName);
            data.writeString(event);
            data.writeInt(state);
            sNativeService.transact(POWER_STATE_TRIGGER_ACTION, data, reply, 0);
            reply.readException();
            error = (reply.readInt() == 0);
        } catch (RemoteException ex) {
            Log.e(TAG, "power_state_trigger_action RemoteException:" + ex);
            error = false;
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }

        return error;
    }

    /**
     * Sends the configuration for state id. The id int is written before whatever
     * PowerState.toMcdParcel appends, so the rest of the layout is defined by that method. Returns
     * true only when the reply int is 0.
     */
    public static boolean updatePowerStateConfig(int id, PowerStateMachine.PowerState powerState) {
        if (!checkNativeService()) {
            return false;
        }
        boolean error;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(sNativeServiceName);
            data.writeInt(id);
            powerState.toMcdParcel(data);
            sNativeService.transact(POWER_STATE_UPDATE_CONFIG, data, reply, 0);
            reply.readException();
            error = (reply.readInt() == 0);
        } catch (RemoteException ex) {
            Log.e(TAG, "power_state_update_config RemoteException:" + ex);
            error = false;
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }

        return error;
    }

    /**
     * Passes delay through unchanged and returns the reply int itself rather than a status. It
     * returns -1 both for a missing service and for a RemoteException, so a real reading of -1
     * cannot be told apart from a failure.
     */
    public static int getAvgCurrent(int delay) {
        if (!checkNativeService()) {
            return -1;
        }
        int value;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(sNativeServiceName);
            data.writeInt(delay);
            sNativeService.transact(POWER_STATE_GET_AVG_CURRENT, data, reply, 0);
            reply.readException();
            value = reply.readInt();
        } catch (RemoteException ex) {
            Log.e(TAG, "power_state_get_avg_current RemoteException:" + ex);
            value = -1;
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }

        return value;
    }

    /**
     * Returns the reply int for state. As with getAvgCurrent, -1 stands for both a missing service
     * and a RemoteException.
     */
    public static int getTimeInState(int state) {
        if (!checkNativeService()) {
            return -1;
        }
        int value;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(sNativeServiceName);
            data.writeInt(state);
            sNativeService.transact(POWER_STATE_GET_TIME_IN_STATE, data, reply, 0);
            reply.readException();
            value = reply.readInt();
        } catch (RemoteException ex) {
            Log.e(TAG, "power_state_time_in_state RemoteException:" + ex);
            value = -1;
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null) {
                reply.recycle();
            }
        }

        return value;
    }

    /**
     * Forwards enable as a raw int, so any value is sent, not only 0 or 1. Returns true only when
     * the reply status is 0.
     */
    public static boolean nativeFeatureEnable(int enable) {
        if (!checkNativeService()) {
            return false;
        }
        boolean error;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(sNativeServiceName);
            data.writeInt(enable);
            sNativeService.transact(POWER_SAVE_FEATURE_ENABLE, data, reply, 0);
            reply.readException();
            error = (reply.readInt() == 0);
        } catch (RemoteException ex) {
            Log.e(TAG, "power_save_feature_enable RemoteException:" + ex);
            error = false;
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null){
                reply.recycle();
            }
        }
        return error;
    }

    /**
     * Writes pid, then the array length, then each uid in order. For example, pid 1234 with uids
     * {10100, 10101} writes 1234, 2, 10100, 10101. A null uids array throws NullPointerException
     * out of this method after finally recycles the parcels.
     */
    public static boolean frozenApp(int pid, int[] uids) {
        boolean error;
        if (!checkNativeService()) {
            return false;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(sNativeServiceName);
            data.writeInt(pid);
            data.writeInt(uids.length);
            for (int uid : uids) {
                data.writeInt(uid);
            }
            sNativeService.transact(POWER_STATE_APP_FROZEN, data, reply, 0);
            reply.readException();
            error = (reply.readInt() == 0);
        } catch (RemoteException ex) {
            Log.e(TAG, "application_focused RemoteException:" + ex);
            error = false;
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null){
                reply.recycle();
            }
        }
        return error;
    }

    /**
     * Uses the same request layout as frozenApp but sends the thaw transaction code. Returns true
     * only when the reply int is 0.
     */
    public static boolean thawedApp(int pid, int[] uids) {
        boolean error;
        if (!checkNativeService()) {
            return false;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(sNativeServiceName);
            data.writeInt(pid);
            data.writeInt(uids.length);
            for (int uid : uids) {
                data.writeInt(uid);
            }
            sNativeService.transact(POWER_STATE_APP_THAWED, data, reply, 0);
            reply.readException();
            error = (reply.readInt() == 0);
        } catch (RemoteException ex) {
            Log.e(TAG, "setKLODumpFiles RemoteException:" + ex);
            error = false;
        } finally {
            if (data != null) {
                data.recycle();
            }
            if (reply != null){
                reply.recycle();
            }
        }
        return error;
    }
}
