/*
 * Adds and removes package names in a whitelist kept by the "migard" system service, with one
 * Binder transaction per change. A singleton holds the service binder and a local list mirroring
 * the packages already sent. The public methods first filter the request against that mirror, so
 * only new packages are added and only known packages are deleted. The filter, the transaction and
 * the mirror update all happen under the lock on mWhitelist. When the service lookup in the
 * constructor fails, every public method returns at once.
 */
package com.miui.powerkeeper.migard;

import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MigardWhitelistUpdate {

    private static final String TAG = MigardWhitelistUpdate.class.getSimpleName();
    private static boolean DEBUG = Build.IS_DEBUGGABLE;

    private static final String MIGARD_SERVICE_NAME = "miui.migard.IMiGard";
    private static final int ADD_WHITELIST_CMD = 1;
    private static final int DEL_WHITELIST_CMD = 2;

    private static MigardWhitelistUpdate sInstance = new MigardWhitelistUpdate();

    /**
     * Only the constructor assigns this, so a failed lookup is never tried again.
     */
    private IBinder mMigardService = null;
    /**
     * Doubles as the lock for the filter, transaction and mirror update sequence.
     */
    private ArrayList<String> mWhitelist = new ArrayList<>();

    /**
     * The request parcel holds the interface token, the package list and the flag, and is sent as
     * transaction code 1. readException rethrows an error reported by the service, and that error
     * is only logged.
     */
    private void addWhiteListLocked(List<String> packages, boolean isWhiteList) {
        if (DEBUG) Log.d(TAG, "addWhiteList: "+packages);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MIGARD_SERVICE_NAME);
            data.writeStringList(packages);
            data.writeBoolean(isWhiteList);
            mMigardService.transact(ADD_WHITELIST_CMD, data, reply, 0);
            reply.readException();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.e(TAG, "add whilte list failed:" + e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Same layout as the add call but without the flag, sent as transaction code 2.
     */
    private void delWhiteListLocked(List<String> packages) {
        if (DEBUG) Log.d(TAG, "delWhiteList: "+packages);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MIGARD_SERVICE_NAME);
            data.writeStringList(packages);
            mMigardService.transact(DEL_WHITELIST_CMD, data, reply, 0);
            reply.readException();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.e(TAG, "del whilte list failed:" + e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    public static MigardWhitelistUpdate getInstance() {
        return sInstance;
    }

    private MigardWhitelistUpdate() {
        try {
            if (mMigardService == null) {
                mMigardService = ServiceManager.getService("migard");
            }
        } catch (Exception e) {
            Log.e(TAG, "get migard service failed:" + e);
        }
    }

    public void addWhiteList(String pkgName, boolean isWhiteList) {
        // Wrapping the name in a fresh list keeps the list overload's in-place edits away from
        // caller data.
        if (mMigardService == null || pkgName == null || pkgName.isEmpty()) return;

        List<String> packages = new ArrayList<>();
        packages.add(pkgName);
        addWhiteList(packages, isWhiteList);
    }

    /**
     * The caller's list is edited in place: packages already mirrored are removed from it before
     * sending. For example, with mirror [a] and request [a, b], only [b] is sent and the mirror
     * becomes [a, b]. The flag is not kept in the mirror, so a mirrored package is not sent again
     * even with a different flag.
     */
    public void addWhiteList(List<String> packages, boolean isWhiteList) {
        if (mMigardService == null || packages == null || packages.isEmpty()) return;

        synchronized (mWhitelist) {
            packages.removeAll(mWhitelist);
            if (!packages.isEmpty()) {
                addWhiteListLocked(packages, isWhiteList);
                mWhitelist.addAll(packages);
            }
        }
    }

    public void delWhiteList(String pkgName) {
        if (mMigardService == null || pkgName == null || pkgName.isEmpty()) return;

        List<String> packages = new ArrayList<>();
        packages.add(pkgName);
        delWhiteList(packages);
    }

    /**
     * retainAll also edits the caller's list, keeping only mirrored packages. For example, with
     * mirror [a, b] and request [b, c], only [b] is sent and the mirror becomes [a].
     */
    public void delWhiteList(List<String> packages) {
        if (mMigardService == null || packages == null || packages.isEmpty()) return;

        synchronized (mWhitelist) {
            packages.retainAll(mWhitelist);
            if (!packages.isEmpty()) {
                delWhiteListLocked(packages);
                mWhitelist.removeAll(packages);
            }
        }
    }
}
