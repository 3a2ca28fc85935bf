/*
 * Talks to a vendor touch-feature service over binder using one of three transports: an AIDL
 * service found through ServiceManager, or one of two HIDL services found through HwBinder. A
 * process-wide singleton probes for them in its constructor and caches the result in
 * mServiceVersion. getModeWhitelist and the three-argument setTouchMode switch on that version and
 * write the same arguments into the matching parcel type, with a transaction code specific to each
 * transport. On the HIDL paths, RemoteException and NoSuchElementException are logged and become
 * the string "NULL" or false; on the AIDL paths, RemoteException is handled the same way.
 */
package com.miui.powerkeeper.utils;

import android.os.HwBinder;
import android.os.HwParcel;
import android.os.IBinder;
import android.os.IHwBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Slog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

public class TouchFeatureUtil {
    private static final String TAG = "TouchFeatureUtil";
    private static final String DEFAULT = "default";

    /**
     * V3 selects the AIDL service, V2 the HIDL name SERVICE_NAME_V2, and V1 the HIDL name
     * SERVICE_NAME_V1. NONE means no service was found, and it also marks the cached version as
     * unset.
     */
    public static final int SERVICE_VERSION_CODE_NONE = 0;
    public static final int SERVICE_VERSION_CODE_V1 = 1;
    public static final int SERVICE_VERSION_CODE_V2 = 2;
    public static final int SERVICE_VERSION_CODE_V3 = 3;

    private static final String SERVICE_NAME_V1 = "vendor.xiaomi.hardware.touchfeature@1.0::ITouchFeature";
    /**
     * Transaction code for setting a mode, sent to both HIDL interfaces; the AIDL interface uses
     * its own codes, defined below.
     */
    private static final int SET_MODE_VALUE = 1;
    private static final String SERVICE_NAME_V2 = "vendor.xiaomi.hw.touchfeature@1.0::ITouchFeature";
    private static final int GET_MODE_WHITELIST = 10;
    private static final String AIDL_NAME_V1 = "vendor.xiaomi.hw.touchfeature.ITouchFeature";
    /**
     * Instance name used for the ServiceManager lookup, made of the descriptor plus "/default";
     * the bare AIDL_NAME_V1 is what goes into the interface token.
     */
    private static final String SERVICE_AIDL_NAME_V1 = AIDL_NAME_V1 + "/default";
    private static final int AIDL_V1_SET_MODE_VALUE = 9;
    private static final int AIDL_V1_GETMODEWHITELIST = 11;
    /**
     * volatile is what makes the double-checked locking in getInstance work, because it keeps
     * other threads from seeing a partly constructed instance.
     */
    private static volatile TouchFeatureUtil INSTANCE = null;
    /**
     * Stays NONE when the constructor's probe finds nothing, so getSupportTouchFeatureVersion
     * performs the full lookup again on every later call.
     */
    private int mServiceVersion = SERVICE_VERSION_CODE_NONE;
    private int mTouchFeatureProperties = 0;

    public static TouchFeatureUtil getInstance() {
        // The first check skips the lock once the instance exists; the second check, inside the
        // lock, stops two racing threads from each creating one.
        if (INSTANCE == null) {
            synchronized (TouchFeatureUtil.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TouchFeatureUtil();
                }
            }
        }
        return INSTANCE;
    }

    private TouchFeatureUtil() {
        mTouchFeatureProperties = SystemProperties.getInt("ro.vendor.touchfeature.type", 0x0);
        // At this point mServiceVersion is still NONE, so this call does a real lookup instead of
        // returning the cache.
        mServiceVersion = getSupportTouchFeatureVersion();
    }

    /**
     * Sends mode and the fps list and returns the service's reply string. It returns "NULL" for
     * version V1 or NONE, when the lookup fails or returns null, and when the transaction throws a
     * RemoteException.
     */
    public String getModeWhitelist(int mode, int[] fps) {
        int versionCode = getSupportTouchFeatureVersion();
        switch (versionCode) {
            case SERVICE_VERSION_CODE_V3:
                String ret1 = "NULL";
                Parcel aidlData = Parcel.obtain();
                Parcel aidlReply = Parcel.obtain();
                try {
                    IBinder binder = ServiceManager.getService(SERVICE_AIDL_NAME_V1);
                    if (binder == null) {
                        Slog.e(TAG, "[JAVA] can't get " + SERVICE_AIDL_NAME_V1 + " service!");
                        return ret1;
                    }
                    aidlData.writeInterfaceToken(AIDL_NAME_V1);
                    aidlData.writeInt(mode);
                    aidlData.writeIntArray(fps);
                    // readException must run before readString because the AIDL reply carries the
                    // exception status first; reading in a different order would misparse the
                    // reply.
                    binder.transact(AIDL_V1_GETMODEWHITELIST, aidlData, aidlReply, 0);
                    aidlReply.readException();
                    ret1 = aidlReply.readString();
                    return ret1;
                } catch (RemoteException e) {
                    Slog.e(TAG, "[JAVA] transact failed. " + e);
                } finally {
                    // Runs on every exit from the try, including the early return taken when the
                    // binder is null, so both pooled parcels are always recycled.
                    aidlData.recycle();
                    aidlReply.recycle();
                }
                Slog.e(TAG, "[JAVA] getModeWhitelist failed.");
                return ret1;
            case SERVICE_VERSION_CODE_V2:
                String ret = "NULL";
                HwParcel hidlReply = new HwParcel();
                try {
                    IHwBinder hidlBinder = HwBinder.getService(SERVICE_NAME_V2, DEFAULT);
                    if (hidlBinder != null) {
                        HwParcel hidlData = new HwParcel();
                        hidlData.writeInterfaceToken(SERVICE_NAME_V2);
                        hidlData.writeInt32(mode);
                        // HwParcel writes vectors from an ArrayList<Integer>, so the int[] is
                        // boxed, e.g. {60, 120} becomes [60, 120]. fps must be non-null here,
                        // because Arrays.stream does not accept null.
                        ArrayList<Integer> tmpFpsArr = (ArrayList<Integer>) Arrays.stream(
                                fps).boxed().collect(Collectors.toCollection(ArrayList::new));
                        hidlData.writeInt32Vector(tmpFpsArr);
                        hidlBinder.transact(GET_MODE_WHITELIST, hidlData, hidlReply, 0);
                        // verifySuccess throws when the transport status is not OK, which lands in
                        // the RemoteException handler before the reply is read.
                        hidlReply.verifySuccess();
                        hidlData.releaseTemporaryStorage();
                        ret = hidlReply.readString();
                        return ret;
                    }
                } catch (RemoteException e) {
                    Slog.e(TAG, "transact failed. " + e);
                } catch (NoSuchElementException e) {
                    Slog.e(TAG, e.toString());
                } finally {
                    hidlReply.release();
                }
                // Reached when HwBinder returned null or one of the exceptions above was caught.
                Slog.e(TAG, "getModeWhitelist failed.");
                return ret;
            default:
               return "NULL";
        }
    }

    /**
     * Returns the cached version when it is set. Otherwise it tries AIDL, then HIDL V2, then HIDL
     * V1, and returns the first transport that is found; a lookup exception is logged and the next
     * transport is tried. The result is not stored here, only by the constructor.
     */
    public int getSupportTouchFeatureVersion() {
        if (mServiceVersion != SERVICE_VERSION_CODE_NONE) {
            Slog.i(TAG, "current device and process support version:" + mServiceVersion);
            return mServiceVersion;
        }
        if (android.os.ServiceManager.getService(SERVICE_AIDL_NAME_V1) != null) {
            Slog.i(TAG, "current device and process support AIDL v1 service");
            return SERVICE_VERSION_CODE_V3;
        }
        try {
            if (HwBinder.getService(SERVICE_NAME_V2, DEFAULT) != null) {
                Slog.i(TAG, "current device and process support v2 service");
                return SERVICE_VERSION_CODE_V2;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NoSuchElementException e) {
            Slog.e(TAG, e.toString());
        }
        try {
            if (HwBinder.getService(SERVICE_NAME_V1, DEFAULT) != null) {
                Slog.i(TAG, "current device and process support v1 service");
                return SERVICE_VERSION_CODE_V1;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NoSuchElementException e) {
            Slog.e(TAG, e.toString());
        }
        Slog.e(TAG, "current device and process not support, v1/v2 HIDL service and v1 AIDL service not found");
        return SERVICE_VERSION_CODE_NONE;
    }

    /**
     * Always uses the HIDL V1 service, whatever version was detected; it returns true only when
     * the reply integer is 0.
     */
    public boolean setTouchMode(int mode, int value) {
        HwParcel hidlReply = new HwParcel();
        try {
            IHwBinder hidlBinder = HwBinder.getService(SERVICE_NAME_V1, DEFAULT);
            if (hidlBinder != null) {
                HwParcel hidlData = new HwParcel();
                hidlData.writeInterfaceToken(SERVICE_NAME_V1);
                hidlData.writeInt32(mode);
                hidlData.writeInt32(value);
                hidlBinder.transact(SET_MODE_VALUE, hidlData, hidlReply, 0);
                hidlReply.verifySuccess();
                hidlData.releaseTemporaryStorage();
                // The reply's status integer can be read only after verifySuccess has confirmed
                // the transaction itself succeeded.
                int ret = hidlReply.readInt32();
                if (ret == 0) {
                    return true;
                }
                Slog.e(TAG, "setTouchMode failed. ret = " + ret);
                return false;
            }
        } catch (RemoteException e) {
            Slog.e(TAG, "transact failed. " + e);
        } catch (NoSuchElementException e) {
            Slog.e(TAG, e.toString());
        } finally {
            hidlReply.release();
        }
        Slog.e(TAG, "setTouchMode failed.");
        return false;
    }

    /**
     * Picks the transport from the detected version; the AIDL and HIDL V2 paths send all three
     * integers.
     */
    public boolean setTouchMode(int mode, int value, int mode1) {
        int versionCode = getSupportTouchFeatureVersion();
        switch (versionCode) {
	    case SERVICE_VERSION_CODE_V3:
                Parcel aidlData = Parcel.obtain();
                Parcel aidlReply = Parcel.obtain();
                try {
                    IBinder binder = ServiceManager.getService(SERVICE_AIDL_NAME_V1);
                    if (binder == null) {
                        Slog.e(TAG, "[JAVA] can't get " + SERVICE_AIDL_NAME_V1 + " service!");
                        return false;
                    }
                    aidlData.writeInterfaceToken(AIDL_NAME_V1);
                    aidlData.writeInt(mode);
                    aidlData.writeInt(value);
                    aidlData.writeInt(mode1);
                    // A reply integer of 0 means success, as in the HIDL paths; any other value is
                    // logged and gives false.
                    binder.transact(AIDL_V1_SET_MODE_VALUE, aidlData, aidlReply, 0);
                    aidlReply.readException();
                    int ret = aidlReply.readInt();
                    if (ret == 0) {
                        return true;
                    }
                    Slog.e(TAG, "[JAVA] setTouchMode failed. ret = " + ret);
                    return false;
                } catch (RemoteException e) {
                    Slog.e(TAG, "[JAVA] transact failed. " + e);
                } finally {
                    aidlData.recycle();
                    aidlReply.recycle();
                }
                Slog.e(TAG, "[JAVA] setTouchMode failed.");
                return false;
            case SERVICE_VERSION_CODE_V2:
                HwParcel hidlReply = new HwParcel();
                try {
                    IHwBinder hidlBinder = HwBinder.getService(SERVICE_NAME_V2, DEFAULT);
                    if (hidlBinder != null) {
                        HwParcel hidlData = new HwParcel();
                        hidlData.writeInterfaceToken(SERVICE_NAME_V2);
                        hidlData.writeInt32(mode);
                        hidlData.writeInt32(value);
                        hidlData.writeInt32(mode1);
                        hidlBinder.transact(SET_MODE_VALUE, hidlData, hidlReply, 0);
                        hidlReply.verifySuccess();
                        hidlData.releaseTemporaryStorage();
                        int ret = hidlReply.readInt32();
                        if (ret == 0) {
                            return true;
                        }
                        Slog.e(TAG, "setTouchMode failed. ret = " + ret);
                        return false;
                    }
                } catch (RemoteException e) {
                    Slog.e(TAG, "transact failed. " + e);
                } catch (NoSuchElementException e) {
                    Slog.e(TAG, e.toString());
                } finally {
                    hidlReply.release();
                }
                Slog.e(TAG, "setTouchMode failed.");
                return false;
            case SERVICE_VERSION_CODE_V1:
                // The V1 interface takes two integers, so value and mode1 are forwarded as its
                // mode and value, and mode is not sent.
                return setTouchMode(value, mode1);
             // Covers NONE and any unrecognised code.
             default:
                return false;
        }
    }
}
