/*
 * Forwards requests to a native binder service, found by name through reflection on the hidden
 * android.os.ServiceManager class, as synchronous Parcel transactions. Every public method first
 * calls checkNativeService, which caches the reflected class and method in static fields and looks
 * up sNativeService again. It then writes the interface token and its arguments, transacts with a
 * fixed code, and reads back the exception header and a result. Absence of the service or a
 * RemoteException yields -1, false or an empty Bundle instead of an exception.
 */
package com.miui.powerkeeper.utils;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OctVmNativeProxy {
    /**
     * Transaction codes understood by the service; the methods pass equal literals
     * (application_focused sends 5, get_pid_by_name sends 9).
     */
    private static final int APPLICATION_FOCUSED = 5;
    private static final int APPLICATION_INACTIVE = 6;
    private static final int APPLICATION_STARTED_BG = 7;
    private static final int GET_PID_BY_NAME = 9;
    private static final int MAX_RETRY = 5;
    private static final int NET_DNS_DISABLE = 2;
    private static final int NET_DNS_ENABLE = 1;
    private static final int NET_DNS_RELOAD = 3;
    private static final int SET_MEMORY_MODE = 4;
    private static final int SUDEBUG_CAMERA_COMMAND_EXECUTE = 11;
    private static final int SUDEBUG_COMMAND_EXECUTE = 8;
    private static final String TAG = "OctVmNativeProxy";
    /**
     * Reflected ServiceManager.checkService, resolved once and reused by later lookups.
     */
    private static Method sCheckService = null;
    /**
     * Overwritten by each lookup that reaches checkService, so a null result makes later calls
     * return their failure value instead of using a stale binder.
     */
    private static IBinder sNativeService = null;
    private static final String sNativeServiceName = "miui.whetstone.mcd";
    private static Class<?> sServiceManager = null;

    /**
     * Sends package name, pid and type with code 5 and returns the int the service replies with,
     * or -1 if the service is absent or the call throws RemoteException.
     */
    public static int application_focused(String packageName, int pid, int type) {
        int status = -1;
        if (checkNativeService()) {
            try {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken(sNativeServiceName);
                data.writeString(packageName);
                data.writeInt(pid);
                data.writeInt(type);
                // Flags 0 makes the call synchronous, so reply is filled when transact returns.
                sNativeService.transact(5, data, reply, 0);
                // The reply begins with an exception header, which must be consumed (and rethrown
                // if set) before the status int can be read.
                reply.readException();
                status = reply.readInt();
                data.recycle();
                reply.recycle();
            } catch (RemoteException e) {
                Log.e(TAG, "application_focused RemoteException:" + e);
            }
        }
        return status;
    }

    /**
     * Same request layout as application_focused, sent with code 6; returns the replied int or -1.
     */
    public static int application_inactive(String packageName, int pid, int type) {
        int status = -1;
        if (checkNativeService()) {
            try {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken(sNativeServiceName);
                data.writeString(packageName);
                data.writeInt(pid);
                data.writeInt(type);
                sNativeService.transact(6, data, reply, 0);
                reply.readException();
                status = reply.readInt();
                data.recycle();
                reply.recycle();
            } catch (RemoteException e) {
                Log.e(TAG, "application_focused RemoteException:" + e);
            }
        }
        return status;
    }

    /**
     * Same request layout as application_focused, sent with code 7; returns the replied int or -1.
     */
    public static int application_started_bg(String packageName, int pid, int type) {
        int status = -1;
        if (checkNativeService()) {
            try {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken(sNativeServiceName);
                data.writeString(packageName);
                data.writeInt(pid);
                data.writeInt(type);
                sNativeService.transact(7, data, reply, 0);
                reply.readException();
                status = reply.readInt();
                data.recycle();
                reply.recycle();
            } catch (RemoteException e) {
                Log.e(TAG, "application_focused RemoteException:" + e);
            }
        }
        return status;
    }

    /**
     * Resolves the class and method lazily so reflection cost is paid once, then queries the
     * service on every call; each reflection failure is only logged and the result falls back to
     * whatever sNativeService already holds.
     */
    private static boolean checkNativeService() {
        try {
            if (sServiceManager == null) {
                sServiceManager = Class.forName("android.os.ServiceManager");
            }
            if (sCheckService == null && sServiceManager != null) {
                sCheckService = sServiceManager.getDeclaredMethod("checkService", new Class[]{String.class});
            }
            if (sCheckService != null) {
                // Null receiver because checkService is static.
                sNativeService = (IBinder) sCheckService.invoke(null, new Object[]{sNativeServiceName});
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "checkNativeService ClassNotFoundException:" + e);
        } catch (NoSuchMethodException e2) {
            Log.e(TAG, "checkNativeService NoSuchMethodException:" + e2);
        } catch (InvocationTargetException e3) {
            Log.e(TAG, "checkNativeService InvocationTargetException:" + e3);
        } catch (IllegalAccessException e4) {
            Log.e(TAG, "checkNativeService IllegalAccessException:" + e4);
        }
        if (sNativeService == null) {
            return false;
        }
        return true;
    }

    /**
     * Request is a count followed by that many names; the reply is a count num followed by num
     * string pairs, each stored as key and value in the Bundle. Null or empty input or a missing
     * service returns an empty Bundle, and any exception returns the entries read so far.
     */
    public static Bundle get_pid_by_name(String[] pkgName) {
        Bundle bundle = new Bundle();
        if (pkgName == null || pkgName.length == 0 || !checkNativeService()) {
            return bundle;
        }
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            data.writeInterfaceToken(sNativeServiceName);
            data.writeInt(pkgName.length);
            for (String name : pkgName) {
                data.writeString(name);
            }
            sNativeService.transact(9, data, reply, 0);
            reply.readException();
            int num = reply.readInt();
            for (int i = 0; i < num; i++) {
                // Java evaluates arguments left to right, so the first string of each pair is the
                // key and the second the value; with num 2 four strings are read, and a repeated
                // key keeps its last value.
                bundle.putString(reply.readString(), reply.readString());
            }
            data.recycle();
            reply.recycle();
        } catch (Exception e) {
            Log.e(TAG, "get_pid_by_name RemoteException:" + e);
        }
        return bundle;
    }

    /**
     * Sends only the interface token with code 2; a nonzero reply int means success, and a missing
     * service or RemoteException gives false.
     */
    public static boolean local_dns_disable() {
        if (!checkNativeService()) {
            return false;
        }
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            data.writeInterfaceToken(sNativeServiceName);
            sNativeService.transact(2, data, reply, 0);
            reply.readException();
            boolean success = reply.readInt() != 0;
            data.recycle();
            reply.recycle();
            return success;
        } catch (RemoteException e) {
            Log.e(TAG, "local_dns_disable RemoteException:" + e);
            return false;
        }
    }

    /**
     * Sends the conf string with code 1; returns true only when the service replies with a nonzero
     * int.
     */
    public static boolean local_dns_enable(String conf) {
        if (!checkNativeService()) {
            return false;
        }
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            data.writeInterfaceToken(sNativeServiceName);
            data.writeString(conf);
            sNativeService.transact(1, data, reply, 0);
            reply.readException();
            boolean success = reply.readInt() != 0;
            data.recycle();
            reply.recycle();
            return success;
        } catch (RemoteException e) {
            Log.e(TAG, "local_dns_enable RemoteException:" + e);
            return false;
        }
    }

    /**
     * Sends only the interface token with code 3; returns true only for a nonzero reply int.
     */
    public static boolean local_dns_reload() {
        if (!checkNativeService()) {
            return false;
        }
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            data.writeInterfaceToken(sNativeServiceName);
            sNativeService.transact(3, data, reply, 0);
            reply.readException();
            boolean success = reply.readInt() != 0;
            data.recycle();
            reply.recycle();
            return success;
        } catch (RemoteException e) {
            Log.e(TAG, "local_dns_reload RemoteException:" + e);
            return false;
        }
    }

    /**
     * Sends one int with code 4 and returns the replied int, or -1 on a missing service or
     * RemoteException.
     */
    public static int set_memory_mode(int memoryScene) {
        int status = -1;
        if (checkNativeService()) {
            try {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken(sNativeServiceName);
                data.writeInt(memoryScene);
                sNativeService.transact(4, data, reply, 0);
                reply.readException();
                status = reply.readInt();
                data.recycle();
                reply.recycle();
            } catch (RemoteException e) {
                Log.e(TAG, "set_memory_mode RemoteException:" + e);
            }
        }
        return status;
    }

    /**
     * Sends the array length followed by each string with code 11 and returns the replied int, or
     * -1 on a missing service or RemoteException.
     */
    public static int sudebug_camera_command_execute(String[] command) {
        int status = -1;
        if (checkNativeService()) {
            try {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken(sNativeServiceName);
                // The length prefix tells the service how many strings to read next; for two
                // strings the request is token, 2, first string, second string.
                data.writeInt(command.length);
                for (String writeString : command) {
                    data.writeString(writeString);
                }
                sNativeService.transact(11, data, reply, 0);
                reply.readException();
                status = reply.readInt();
                data.recycle();
                reply.recycle();
            } catch (RemoteException e) {
                Log.e(TAG, "setKLODumpFiles RemoteException:" + e);
            }
        }
        return status;
    }

    /**
     * Same request layout as sudebug_camera_command_execute but with code 8; returns the replied
     * int or -1.
     */
    public static int sudebug_command_execute(String[] command) {
        int status = -1;
        if (checkNativeService()) {
            try {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                data.writeInterfaceToken(sNativeServiceName);
                data.writeInt(command.length);
                for (String writeString : command) {
                    data.writeString(writeString);
                }
                sNativeService.transact(8, data, reply, 0);
                reply.readException();
                status = reply.readInt();
                data.recycle();
                reply.recycle();
            } catch (RemoteException e) {
                Log.e(TAG, "setKLODumpFiles RemoteException:" + e);
            }
        }
        return status;
    }
}
