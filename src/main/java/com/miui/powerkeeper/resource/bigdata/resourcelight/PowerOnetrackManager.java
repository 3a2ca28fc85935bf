/*
 * Binds to GreenifyService only on a fixed list of device codenames and hands out the bound
 * interface. onCreate must run first: it checks Build.DEVICE and starts the bind, and the
 * connection callback fills mGreenifyServiceManager once the service connects, clearing it again
 * on disconnect. getGreenifyServiceManager re-checks the device and returns null on unsupported
 * devices or before the connection has arrived. A single lazily created instance, built on the
 * application context from Utils, serves all callers.
 */
package com.miui.powerkeeper.resource.bigdata.resourcelight;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.miui.powerkeeper.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PowerOnetrackManager {
    private IGreenifyService mGreenifyServiceManager;
    private List<String> mSupportDeviceList = new ArrayList<>(Arrays.asList(
            "liuqin", "pipa", "yuechu", "yudi", "xun", "sheng", "ruyi", "muyu", "uke"));
    private static PowerOnetrackManager sInstance = null;
    private Context mContext;
    private boolean mIsSupport= false;
    public static final String TAG = "PowerOnetrackManager";
    /**
     * Read once when the class loads, so later changes to the log property are not seen.
     */
    protected static final boolean DEBUG = Log.isLoggable("onetrack.data", Log.DEBUG);
    private PowerOnetrackManager(Context context) {
        mContext = context;
    }

    public static synchronized PowerOnetrackManager getInstance() {
        if (sInstance == null) {
            if (DEBUG) {
                // Logs the caller's stack to show which path first created the singleton.
                Log.d(TAG, Log.getStackTraceString(new Throwable()));
            }
            sInstance = new PowerOnetrackManager(Utils.APP_CONTEXT);
        }
        return sInstance;
    }

    public IGreenifyService getGreenifyServiceManager() {
        mIsSupport = mSupportDeviceList.contains(Build.DEVICE);
        return mIsSupport ? mGreenifyServiceManager : null;
    }

    public void onCreate() {
        if (DEBUG) {
            Log.i(TAG, "onCreate");
        }
        mIsSupport = mSupportDeviceList.contains(Build.DEVICE);
        if (mIsSupport) {
            Intent intentgr = new Intent();
            intentgr.setClass(mContext, GreenifyService.class);
            // BIND_AUTO_CREATE starts the service if needed; the binder comes back asynchronously
            // through GreenifyServiceConn, not from this call.
            mContext.bindService(intentgr, GreenifyServiceConn, Context.BIND_AUTO_CREATE);
        }
    }

    private ServiceConnection GreenifyServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mGreenifyServiceManager = IGreenifyService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mGreenifyServiceManager = null;
        }
    };
}
