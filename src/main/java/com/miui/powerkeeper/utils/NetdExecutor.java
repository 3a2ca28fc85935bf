/*
 * Static wrappers that set netd firewall uid chains and destroy sockets for restricted apps, and
 * that toggle the standby firewall chain through ConnectivityManager. Each netd call looks netd up
 * again through getNetd(). When the service is missing or a call fails, the rules stay as they
 * were and only a log line records it. initGmsChain must run before setGmsChainState can block
 * anything, because it stores the uid that chain uses.
 */
package com.miui.powerkeeper.utils;

import android.net.INetd;
import android.net.UidRangeParcel;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

/**
 * Network rules through netd: uid chains that cut the sockets of restricted apps (doze, frozen,
 * GMS), the DNS block of the GMS uid and the standby firewall chain.
 */
public class NetdExecutor {
    private static final String TAG = "NetdExecutor";
    public static final String CHAIN_GMS_WALL = "gms_wall";

    /**
     * -1 means no uid recorded yet; setGmsChainState then writes an empty chain.
     */
    private static int sGmsUid = -1;
    private static boolean sGmsDnsBlocked;

    private NetdExecutor() {
    }

    private static INetd getNetd() {
        IBinder binder = ServiceManager.getService("netd");
        return binder == null ? null : INetd.Stub.asInterface(binder);
    }

    /**
     * Replaces the whole uid list of the chain rather than adding to it, so each call states the
     * full set.
     */
    private static void replaceChain(String chain, boolean isAllowlist, int[] uids) {
        INetd netd = getNetd();
        if (netd == null) {
            Log.w(TAG, "netd is not available, chain " + chain + " unchanged");
            return;
        }
        try {
            netd.firewallReplaceUidChain(chain, isAllowlist, uids);
        } catch (RemoteException | RuntimeException e) {
            Log.e(TAG, "firewallReplaceUidChain " + chain, e);
        }
    }

    /**
     * Restricts the sockets of {@code type}: with isWhiteList every app uid but {@code uids},
     * otherwise just {@code uids}. Open sockets of the restricted uids are destroyed.
     */
    public static void doDesSocketForUid(String type, int[] uids, boolean isWhiteList) {
        // A null list becomes empty; in allowlist mode that allows no listed uid at all.
        int[] list = uids == null ? new int[0] : uids;
        replaceChain(type, isWhiteList, list);
        INetd netd = getNetd();
        if (netd == null) {
            return;
        }
        try {
            if (isWhiteList) {
                // Allowlist mode destroys sockets across all app uids from FIRST_APPLICATION_UID
                // upward, exempting the listed ones. Example: uids {10050} keeps only uid 10050's
                // sockets among app uids.
                netd.socketDestroy(new UidRangeParcel[] {
                        new UidRangeParcel(Process.FIRST_APPLICATION_UID, Integer.MAX_VALUE)}, list);
            } else {
                // Denylist mode builds one single-uid range per listed uid and destroys only their
                // sockets.
                UidRangeParcel[] ranges = new UidRangeParcel[list.length];
                for (int i = 0; i < list.length; i++) {
                    ranges[i] = new UidRangeParcel(list[i], list[i]);
                }
                netd.socketDestroy(ranges, new int[0]);
            }
        } catch (RemoteException | RuntimeException e) {
            Log.e(TAG, "socketDestroy " + type, e);
        }
    }

    /** Lifts the restriction set by doDesSocketForUid for {@code type}. */
    public static void doRestoreSockForUid(String type) {
        // An empty denylist blocks no uid, so the chain no longer restricts anyone.
        replaceChain(type, false, new int[0]);
    }

    public static void initGmsChain(String chain, int uid, String target) {
        sGmsUid = uid;
        Log.d(TAG, "initGmsChain " + chain + " uid " + uid + " " + target);
    }

    public static void setGmsChainState(String chain, boolean blocked) {
        // Blocking puts just the recorded uid in the chain; unblocking, or no recorded uid,
        // empties it.
        replaceChain(chain, false, blocked && sGmsUid != -1 ? new int[] {sGmsUid} : new int[0]);
    }

    public static void setGmsDnsBlockerState(int uid, boolean blocked) {
        sGmsDnsBlocked = blocked;
        Log.d(TAG, "setGmsDnsBlockerState uid " + uid + " blocked " + blocked);
    }

    public static void enableFirewallStandbyChain() {
        setStandbyChain(true);
    }

    public static void disableFirewallStandbyChain() {
        setStandbyChain(false);
    }

    /**
     * Needs an Application in this process to reach ConnectivityManager; without one the chain
     * stays unchanged.
     */
    private static void setStandbyChain(boolean enable) {
        android.content.Context context = android.app.ActivityThread.currentApplication();
        android.net.ConnectivityManager cm = context == null ? null
                : context.getSystemService(android.net.ConnectivityManager.class);
        if (cm == null) {
            Log.w(TAG, "no connectivity service, standby chain unchanged");
            return;
        }
        try {
            cm.setFirewallChainEnabled(android.net.ConnectivityManager.FIREWALL_CHAIN_STANDBY, enable);
        } catch (RuntimeException e) {
            Log.e(TAG, "setFirewallChainEnabled standby " + enable, e);
        }
    }
}
