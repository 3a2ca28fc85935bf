/*
 * Obtains an OAID by binding to a system identifier service and calling it through a raw Binder
 * transaction. The constructor starts the bind and sets the state to binding, or to ended if the
 * bind fails. When the connection arrives, a worker thread sends the app's package name and the
 * SHA-1 of its signing certificate, stores the returned ID, unbinds, marks the state ended and
 * wakes any waiters. getOAID called off the main thread blocks for up to three seconds while
 * binding; on the main thread it returns whatever is already stored, possibly null. isSupported
 * reports a static flag that only isOppoPhone sets.
 */
package com.xiaomi.channel.commonutils.msa;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.channel.commonutils.logger.MyLog;

import java.security.MessageDigest;

/**
 * 通过OPPO的OpenID服务获取OAID
 */
class OppoIdManager implements IdManager {

    /**
     * Minimum version code of the service package for isSupported to report true; isOppoPhone does
     * the comparison.
     */
    private static final int OAID_SUPPORT_VERSION = 1;
    private static final String SERVICE_PACKAGE_NAME = "com.heytap.openid";
    private static final String SERVICE_ACTION = "action.com.heytap.openid.OPEN_ID_SERVICE";
    private static final String SERVICE_CLASS = "com.heytap.openid.IdentifyService";

    /**
     * mState moves from NONE to BINDING or END in bindService, then to END when the worker thread
     * finishes; waitIfNeed blocks only in BINDING.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_BINDING = 1;
    private static final int STATE_END = 2;

    // 等待同步锁的最大时间，单位毫秒
    private static final int TIME_WAIT_LOCK = 3000;

    private Context mContext;
    private ServiceConnection mServiceConnection;
    private volatile int mState = STATE_NONE;
    /**
     * Written by the worker thread; volatile so that callers on other threads see the result once
     * they are woken.
     */
    private volatile IdData mIdData = null;
    /**
     * Monitor shared by waitIfNeed's wait and the worker thread's notifyAll.
     */
    private final Object mLockObj = new Object();
    /**
     * Static, so the last isOppoPhone call decides the result for every instance; it stays false
     * until that method finds the package.
     */
    private static boolean sIsSupport;

    public OppoIdManager(Context context) {
        mContext = context;
        bindService();
    }

    /**
     * Returns true only when the service package is installed as a system app, and sets sIsSupport
     * from its version code even when the app is not a system app. Any lookup failure, including a
     * missing package, gives false and leaves sIsSupport unchanged.
     */
    public static boolean isOppoPhone(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(SERVICE_PACKAGE_NAME,
                    PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                long versionCode = packageInfo.getLongVersionCode();
                boolean isSystem = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                // For example, version code 1 gives true and 0 gives false.
                sIsSupport = versionCode >= OAID_SUPPORT_VERSION;
                if (isSystem) {
                    return true;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    private void bindService() {
        mServiceConnection = new IdentifierServiceConnection();
        Intent intent = new Intent();
        intent.setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS);
        intent.setAction(SERVICE_ACTION);

        boolean isBinded = false;
        try {
            // An exception here, such as a SecurityException, is treated like a failed bind.
            isBinded = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // ignore
        }
        // A failed bind goes straight to END, so getOAID never waits for a callback that will not
        // arrive.
        mState = isBinded ? STATE_BINDING : STATE_END;
    }


    private void unbindService() {
        if (mServiceConnection != null) {
            try {
                mContext.unbindService(mServiceConnection);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Builds the SHA-1 of the first signing certificate as lowercase hex, 40 characters for the
     * 20-byte digest. Any failure yields an empty string, which is still sent to the service.
     */
    private String getAppSignaturesSha1() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signature = packageInfo.signatures[0];
            byte[] signatureBytes = signature.toByteArray();

            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            StringBuilder stringBuilder = new StringBuilder();
            byte[] digests = messageDigest.digest(signatureBytes);
            for (int i = 0; i < digests.length; i++) {
                // OR-ing in 0x100 forces three hex digits so that substring keeps the leading
                // zero: byte 0x0A becomes 0x10A, then "10a", then "0a".
                stringBuilder.append(Integer.toHexString((digests[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Blocks only while a bind is pending and not on the main thread, where it returns at once.
     * The wait ends at notifyAll or after TIME_WAIT_LOCK, whichever comes first.
     */
    private void waitIfNeed(String key) {
        if (mState == STATE_BINDING && Looper.myLooper() != Looper.getMainLooper()) {
            synchronized (mLockObj) {
                try {
                    MyLog.w("oppo's " + key + " wait...");
                    mLockObj.wait(TIME_WAIT_LOCK);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public boolean isSupported() {
        return sIsSupport;
    }

    @Override
    public String getVAID() {
        return null;
    }

    @Override
    public String getAAID() {
        return null;
    }

    @Override
    public boolean isAllowOAID() {
        return true;
    }

    @Override
    public String getOAID() {
        waitIfNeed("getOAID");
        // After the wait the ID can still be null if the timeout expired or the remote call
        // failed.
        return mIdData == null ? null : mIdData.oaid;
    }

    @Override
    public String getUDID() {
        return null;
    }

    private class IdentifierServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder iBinder) {
            // Ignores a repeated connection once an ID has been stored.
            if (mIdData != null) {
                return;
            }
            // The Binder call runs on a new thread because onServiceConnected is delivered on the
            // main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String packageName = mContext.getPackageName();
                        String sha1 = getAppSignaturesSha1();

                        IdData idData = new IdData();
                        // The last argument is passed to the service as the ID type, and the reply
                        // string is stored as the OAID.
                        idData.oaid = ServiceRemote.getOpenId(iBinder, packageName, sha1, "OUID");
                        mIdData = idData;
                    } catch (Exception e) {
                        // ignore
                    } finally {
                        // Runs whether or not the call succeeded, so a failure still releases the
                        // binding, ends the state and frees any waiters.
                        unbindService();
                        mState = STATE_END;
                        synchronized (mLockObj) {
                            try {
                                mLockObj.notifyAll();
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                }
            }).start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Only oaid is ever assigned; the other fields stay null.
     */
    private class IdData {
        String udid = null;
        String oaid = null;
        String vaid = null;
        String aaid = null;
    }

    /**
     * Hand-written Binder proxy that writes the interface token and three strings in the order the
     * remote interface expects, then reads back one string.
     */
    private static class ServiceRemote {
        static final String DESCRIPTOR = "com.heytap.openid.IOpenID";
        static final int TRANSACTION_getOpenId = 1;

        static String getOpenId(IBinder remote, String packageName, String sha1, String type)
            throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(packageName);
                data.writeString(sha1);
                data.writeString(type);
                remote.transact(TRANSACTION_getOpenId, data, reply, 0);
                // Rethrows any exception the remote side reported, before the result is read.
                reply.readException();
                return reply.readString();
            } finally {
                // Both parcels come from the shared pool and go back to it even if transact
                // throws.
                reply.recycle();
                data.recycle();
            }
        }
    }

}
