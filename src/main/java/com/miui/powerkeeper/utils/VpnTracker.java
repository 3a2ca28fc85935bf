/*
 * Tracks which apps own active VPNs by watching for network interfaces whose names contain "tun",
 * and tells registered callbacks when one comes or goes. Interface events from the network
 * management observer, and the startup scan of existing interfaces, are all posted to one handler
 * on the PowerKeeperManager thread, so adds and removes are handled one at a time in order. For
 * each added interface, the running users' VPN configs are searched to find the owning package,
 * which is turned into a UID and stored in mVpns. mLock guards both mVpns and mCallbacks, which
 * the handler thread and callers of the public methods share.
 */
package com.miui.powerkeeper.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.IConnectivityManager;
import android.net.INetworkManagementEventObserver;
import android.os.Handler;
import android.os.INetworkManagementService;
import android.os.Message;
import android.os.ServiceManager;
import android.util.Log;

import com.android.internal.net.VpnConfig;
import com.android.server.net.BaseNetworkObserver;
import com.miui.powerkeeper.PowerKeeperManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VpnTracker {

    private static final String TAG = "PowerKeeper.Vpn";
    private static final boolean DEBUG = true;
    private static final String VPN_TAG = "tun"; // treat all tun type devices as vpn

    private static final int EVENT_INTERFACE_ADDED = 0;
    private static final int EVENT_INTERFACE_REMOVED = 1;

    private Context mContext;
    private List<StatusCallback> mCallbacks;
    /**
     * Maps interface name to its VpnInfo; an interface appears here only after a running user's
     * VPN config matched it.
     */
    final Map<String, VpnInfo> mVpns = new HashMap<>();

    /**
     * Held for every read or write of mVpns and mCallbacks, and while callbacks are invoked, so a
     * callback never sees the map change mid-notification.
     */
    private Object mLock = new Object();
    private Handler mHandler;

    private final IConnectivityManager mConnManager;
    private final INetworkManagementService mNetworkManager;

    public VpnTracker(Context context) {
        if (DEBUG) Log.d(TAG, "create vpn tracker");
        mContext = context;
        mCallbacks = new ArrayList<>();
        mNetworkManager = INetworkManagementService.Stub.asInterface(
                ServiceManager.getService(Context.NETWORKMANAGEMENT_SERVICE));
        mConnManager = IConnectivityManager.Stub.asInterface(
                ServiceManager.getService(Context.CONNECTIVITY_SERVICE));
        // Created before the observer is registered and before the startup scan, because both post
        // messages to this handler.
        mHandler = new Handler(PowerKeeperManager.getThread().getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String vpn = (String) msg.obj;
                switch (msg.what) {
                    case EVENT_INTERFACE_ADDED:
                        handleVpnAdded(vpn);
                        break;
                    case EVENT_INTERFACE_REMOVED:
                        handleVpnRemoved(vpn);
                        break;

                    default:
                        break;
                }
            }
        };

        try {
            mNetworkManager.registerObserver(mIfaceObserver);
        } catch (Exception e) {
            Log.d(TAG, "error: " + e);
        }

        // Picks up VPN interfaces that were already up before the observer was registered, since
        // the observer reports only later changes.
        checkExistInterfaces();
    }

    private final INetworkManagementEventObserver mIfaceObserver = new BaseNetworkObserver() {

        @Override
        public void interfaceAdded(String iface) {
            // Substring match, so "tun0" or any name containing "tun" counts; other interfaces are
            // ignored without posting anything.
            if (iface.indexOf(VPN_TAG) >= 0) {
                if (DEBUG) Log.d(TAG, "added vpn iface: " + iface);
                mHandler.obtainMessage(EVENT_INTERFACE_ADDED, iface).sendToTarget();
            }
        }

        @Override
        public void interfaceRemoved(String iface) {
            if (iface.indexOf(VPN_TAG) >= 0) {
                if (DEBUG) Log.d(TAG, "removed vpn iface: " + iface);
                mHandler.obtainMessage(EVENT_INTERFACE_REMOVED, iface).sendToTarget();
            }
        }

        @Override
        public void interfaceLinkStateChanged(String iface, boolean up) {
            // do nothing
        }
    };

    private void checkExistInterfaces() {
        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            Log.i(TAG, "error: " + e);
        }

        if (interfaces == null) return;

        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (networkInterface.getName().indexOf(VPN_TAG) >= 0) {
                Log.i(TAG, "added vpn iface: " + networkInterface.getName());
                mHandler.obtainMessage(EVENT_INTERFACE_ADDED, networkInterface.getName()).sendToTarget();
            }
        }
    }

    /**
     * Returns -1 when the package is unknown or the lookup throws, so a VpnInfo can carry -1 as
     * its ownerUid.
     */
    private int getAppUid(String packageName, int uid) {
        PackageManager pm = mContext.getPackageManager();
        int id = -1;
        try {
            id =  pm.getPackageUidAsUser(packageName, uid);
        } catch (PackageManager.NameNotFoundException ne) {
            // ignore
        } catch (Exception e) {
            Log.e(TAG, "error: " + e);
        }
        return id;
    }

    /**
     * Runs on the handler thread. It asks each running user for its VPN config and keeps only
     * configs whose interface equals the added name. Each match records the owner and notifies
     * every callback; a later match for the same name replaces the earlier map entry.
     */
    private void handleVpnAdded(String vpn) {
        try {
            PowerKeeperManager manager = PowerKeeperManager.getInstance(mContext);
            List<Integer> users = manager.getUserCheckManager().getRunningUsers();
            for (int userId : users) {
                VpnConfig config = mConnManager.getVpnConfig(userId);
                if (config != null && config.interfaze.equals(vpn)) {
                    VpnInfo info = new VpnInfo();
                    info.ownerUid = getAppUid(config.user, userId);
                    info.vpnIface = vpn;

                    if (DEBUG) Log.d(TAG, "add vpn: user = " + config.user + ", uid = " + info.ownerUid + ", userId = " + userId);
                    synchronized (mLock) {
                        mVpns.put(vpn, info);
                        for (StatusCallback callback : mCallbacks) {
                            callback.onConnected(info.ownerUid);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error: " + e);
        }
    }

    /**
     * Removes the entry whose key equals the interface name and reports its stored owner UID; a
     * name that was never tracked produces no callback.
     */
    private void handleVpnRemoved(String vpn) {
        synchronized (mLock) {
            Iterator<Map.Entry<String, VpnInfo>> iterator = mVpns.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, VpnInfo> entry = iterator.next();
                if (entry.getKey().equals(vpn)) {
                    if (DEBUG) Log.d(TAG, "removed vpn: " + entry.getValue().ownerUid);
                    iterator.remove();
                    for (StatusCallback callback : mCallbacks) {
                        callback.onDisconnected(entry.getValue().ownerUid);
                    }
                }
            }
        }
    }

    /**
     * Returns a snapshot of owner UIDs in HashMap iteration order; an empty array when no VPN is
     * tracked, and entries may be -1 if the owner lookup failed.
     */
    public int[] getCurrentVpn() {
        synchronized (mLock) {
            int[] ret = new int[mVpns.values().size()];
            int i = 0;
            for (VpnInfo key : mVpns.values()) {
                ret[i++] = key.ownerUid;
            }
            return ret;
        }
    }

    /**
     * Returns false for null or an already registered callback. A new callback is immediately sent
     * onConnected for every VPN already tracked, under the lock, so it misses no VPN that is up
     * when it joins.
     */
    public boolean registerVpnStatusCallback(StatusCallback callback) {
        if (callback == null) return false;
        synchronized (mLock) {
            if (mCallbacks.contains(callback)) {
                Log.d(TAG, "vpn StatusCallback already registered");
                return false;
            }
            mCallbacks.add(callback);

            if (mVpns.size() > 0) {
                for (Map.Entry<String, VpnInfo> entry : mVpns.entrySet()) {
                    callback.onConnected(entry.getValue().ownerUid);
                }
            }
        }
        return true;
    }

    /**
     * Returns false for null or a callback that was never registered; after this returns true, the
     * callback gets no further events.
     */
    public boolean unregisterVpnStatusCallback(StatusCallback callback) {
        if (callback == null) return false;
        synchronized (mLock) {
            if (!mCallbacks.contains(callback)) {
                Log.d(TAG, "vpn StatusCallback not registered");
                return false;
            }
            mCallbacks.remove(callback);
        }
        return true;
    }

    public static class VpnInfo {
        public int ownerUid;
        public String vpnIface;
    }

    public interface StatusCallback {
         void onConnected(int uid);
         void onDisconnected(int uid);
    }
}
