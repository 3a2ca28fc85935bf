/*
 * Tracks which apps own active VPN tunnels and tells registered listeners when one comes up or
 * goes down. Network-management interface events for names containing the tunnel tag are posted to
 * a handler. On an add, the handler fetches the VPN configuration by reflection, resolves the
 * owning package to a uid and records it in a shared map. On a remove, it drops the entry and
 * reports the same uid. The map and the callback list share one lock, which readers such as
 * getCurrentVpn also take.
 */
package com.miui.powerkeeper.generalcontrol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.IVpnManager;
import android.net.INetworkManagementEventObserver;
import android.os.Build;
import android.os.Handler;
import android.os.INetworkManagementService;
import android.os.Message;
import android.os.ServiceManager;
import android.util.Log;

import com.android.internal.net.VpnConfig;
import com.android.server.net.BaseNetworkObserver;
import com.miui.powerkeeper.PowerKeeperManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VpnTracker {

    private static final String TAG = "PowerKeeper.Vpn";
    private static final boolean DEBUG = true;

    /**
     * Matched with indexOf, so the tag may appear anywhere in the name, not only as a prefix:
     * "tun0" and "mytun" both count.
     */
    private static final String VPN_TAG = "tun";

    private static final int EVENT_INTERFACE_ADDED = 0;
    private static final int EVENT_INTERFACE_REMOVED = 1;

    /**
     * Maps interface name to VpnInfo and is guarded by mLock. A second add for the same name
     * replaces the earlier entry rather than keeping both.
     */
    final Map mVpns = new HashMap();
    private List mCallbacks;
    private Object mLock = new Object();

    private final INetworkManagementService mNetworkManager;
    private final IVpnManager mVpnManager;

    /**
     * At most one of these is set, chosen by the same SDK check used in the handler. A field stays
     * null if the lookup threw, and then add events are silently ignored.
     */
    private Method getVpnConfigV21 = null;
    private Method getVpnConfigV23 = null;

    private Context mContext;

    public VpnTracker(Context context) {
        Log.d(TAG, "create vpn tracker");
        mContext = context;
        mCallbacks = new ArrayList();
        mNetworkManager = INetworkManagementService.Stub.asInterface(
                ServiceManager.getService("network_management"));
        // Android 12 moved getVpnConfig from the connectivity service to the VPN service.
        mVpnManager = IVpnManager.Stub.asInterface(
                ServiceManager.getService(Context.VPN_MANAGEMENT_SERVICE));

        // Registration and both lookups share one try block, so if registerObserver throws, no
        // reflective method is looked up either.
        try {
            mNetworkManager.registerObserver(mIfaceObserver);

            // getVpnConfig takes a user id on newer releases
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                getVpnConfigV21 = mVpnManager.getClass().getMethod("getVpnConfig");
            } else {
                getVpnConfigV23 = mVpnManager.getClass().getMethod("getVpnConfig", int.class);
            }
        } catch (Exception e) {
            Log.d(TAG, "error: " + e);
        }
    }

    /**
     * Observer callbacks only filter and forward, so config lookup and listener dispatch run one
     * at a time on mHandler's thread, in arrival order.
     */
    private final INetworkManagementEventObserver mIfaceObserver = new BaseNetworkObserver() {
        @Override
        public void interfaceAdded(String iface) {
            if (iface.indexOf(VPN_TAG) >= 0) {
                if (DEBUG) {
                    Log.d(TAG, "added vpn iface: " + iface);
                }
                mHandler.obtainMessage(EVENT_INTERFACE_ADDED, iface).sendToTarget();
            }
        }

        @Override
        public void interfaceLinkStateChanged(String iface, boolean up) {
            // do nothing
        }

        @Override
        public void interfaceRemoved(String iface) {
            if (iface.indexOf(VPN_TAG) >= 0) {
                if (DEBUG) {
                    Log.d(TAG, "removed vpn iface: " + iface);
                }
                mHandler.obtainMessage(EVENT_INTERFACE_REMOVED, iface).sendToTarget();
            }
        }
    };

    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so VpnTracker
     * must be created on a thread that has one.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String vpnIface = (String) msg.obj;
            switch (msg.what) {
                case EVENT_INTERFACE_ADDED:
                    // Repeats the constructor's SDK test so the variant called always matches the
                    // method handle that was filled in.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        handleVpnAddedV21(vpnIface);
                    } else {
                        handleVpnAddedV23(vpnIface);
                    }
                    break;
                case EVENT_INTERFACE_REMOVED:
                    handleVpnRemoved(vpnIface);
                    break;
            }
        }
    };

    public interface StatusCallback {

        void onConnected(int owner);

        void onDisconnected(int owner);
    }

    public static class VpnInfo {
        public int ownerUid;
        public String vpnIface;
    }

    public void notifyVpnStart(int userId) {

    }

    /**
     * Returns true only for a first registration; a null or already-present callback returns
     * false.
     */
    public boolean registerVpnStatusCallback(StatusCallback callback) {
        boolean registerSuccess = false;
        if (callback != null) {
            synchronized (mLock) {
                if (mCallbacks.contains(callback)) {
                    Log.d(TAG, "vpn StatusCallback already registered");
                } else {
                    mCallbacks.add(callback);
                    registerSuccess = true;
                }
            }
        }
        return registerSuccess;
    }

    /**
     * Returns true only when the callback was present and removed; null or unknown returns false.
     */
    public boolean unregisterVpnStatusCallback(StatusCallback callback) {
        boolean unregisterSuccess = false;
        if (callback != null) {
            synchronized (mLock) {
                if (!mCallbacks.contains(callback)) {
                    Log.d(TAG, "vpn StatusCallback not registered");
                } else {
                    mCallbacks.remove(callback);
                    unregisterSuccess = true;
                }
            }
        }
        return unregisterSuccess;
    }

    public void notifyVpnStatusChanged(String status){

    }

    /**
     * Asks every running user for its VPN config and compares the configured interface name with
     * the event's. Each matching user produces its own put and onConnected, and later puts
     * overwrite earlier ones for the same name. Listeners run while mLock is held. A listener that
     * registers or unregisters from inside onConnected would modify mCallbacks during this loop.
     * Any exception, including one thrown by a listener, ends the whole scan and is only logged.
     */
    final void handleVpnAddedV23(String vpnIface) {
        if (getVpnConfigV23 == null) {
            return;
        }

        try {
            for (int userId : PowerKeeperManager.getInstance(mContext).
                    getUserCheckManager().getRunningUsers()) {
                // Reflection failures such as IllegalAccessException or InvocationTargetException
                // land in the catch below.
                VpnConfig vpnConfig = (VpnConfig) getVpnConfigV23.invoke(mVpnManager, userId);
                if (vpnConfig != null && vpnConfig.interfaze.equals(vpnIface)) {
                    VpnInfo vpnInfo = new VpnInfo();
                    vpnInfo.ownerUid = getAppUid(vpnConfig.user, userId);
                    vpnInfo.vpnIface = vpnIface;
                    if (DEBUG) {
                        Log.d(TAG, "add vpn: user = " + vpnConfig.user + ", uid = "
                                + vpnInfo.ownerUid + ", userId = " + userId);
                    }
                    synchronized (mLock) {
                        mVpns.put(vpnIface, vpnInfo);
                        for (Object object : mCallbacks) {
                            StatusCallback callback = (StatusCallback)object;
                            callback.onConnected(vpnInfo.ownerUid);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error: " + e);
        }
    }

    /**
     * Takes the single config that the user-less call returns and resolves its package in the
     * foreground user only.
     */
    final void handleVpnAddedV21(String vpnIface) {
        if (getVpnConfigV21 == null) {
            return;
        }

        try {
            VpnConfig vpnConfig = (VpnConfig) getVpnConfigV21.invoke(mVpnManager);
            if (vpnConfig.interfaze.equals(vpnIface)) {
                int userId = PowerKeeperManager.getInstance(mContext).
                        getUserCheckManager().getForgroundUser();
                VpnInfo vpnInfo = new VpnInfo();
                vpnInfo.ownerUid = getAppUid(vpnConfig.user, userId);
                vpnInfo.vpnIface = vpnIface;
                if (DEBUG) {
                    Log.d(TAG, "userId = " + userId + ", uid = " + vpnInfo.ownerUid);
                }
                synchronized (mLock) {
                    mVpns.put(vpnIface, vpnInfo);
                    for (Object object : mCallbacks) {
                        StatusCallback callback = (StatusCallback)object;
                        callback.onConnected(vpnInfo.ownerUid);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error: " + e);
        }
    }

    /**
     * Compares each key to the event's name and removes through the iterator, which avoids a
     * ConcurrentModificationException. An interface that was never recorded, for example because
     * its add found no matching config, triggers no callback.
     */
    final void handleVpnRemoved(String vpnIface) {
        synchronized (mLock) {
            for (Iterator<Map.Entry<String, VpnInfo>> iter =
                 mVpns.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<String, VpnInfo> item = iter.next();
                if (item.getKey().equals(vpnIface)) {
                    Log.d(TAG, "removed vpn: " + item.getValue().ownerUid);
                    iter.remove();
                    for (Object object : mCallbacks) {
                        StatusCallback callback = (StatusCallback) object;
                        // Reports the uid stored at add time, so listeners see the same value,
                        // possibly -1, that onConnected reported.
                        callback.onDisconnected(item.getValue().ownerUid);
                    }
                }
            }
        }
    }

    /**
     * Returns a copy in HashMap iteration order. It can hold one uid several times when one app
     * owns several interfaces, and -1 for owners that could not be resolved.
     */
    public int[] getCurrentVpn() {
        int[] owners;
        synchronized (mLock) {
            owners = new int[mVpns.values().size()];
            int i = 0;
            for (Iterator iterator = mVpns.values().iterator(); iterator.hasNext(); i++) {
                VpnInfo vpn = (VpnInfo) iterator.next();
                owners[i] = vpn.ownerUid;
            }
        }
        return owners;
    }

    /**
     * Returns -1 when the package is not installed for that user or the lookup fails. That -1 is
     * stored and passed to listeners unchanged.
     */
    private int getAppUid(String packName, int userId) {
        int uid = -1;
        PackageManager pm = mContext.getPackageManager();
        try {
            uid = pm.getPackageUidAsUser(packName, userId);
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
            Log.e(TAG, "error: " + e);
        }
        return uid;
    }
}
