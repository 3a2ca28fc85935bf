/*
 * Static helpers behind the freeze checks and notices. The per-pid probes read /proc (oom_adj and
 * the stat state) or ask the whetstone activity service about executing services and receiving
 * broadcasts, and each list check stops at the first matching pid. Whetstone notices and
 * location-policy calls use cached service handles. Kernel notices reach FrozenAppController's
 * natives only when its kernel flag is set. init must run first, since it is the only place that
 * sets the location policy manager.
 */
package com.miui.powerkeeper.controller;

import android.content.Context;
import android.location.LocationPolicyManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

class FrozenUtil {

    /**
     * Reused output buffer for readProcFile; index 1 receives the process state field.
     */
    private static final String[] mSytemPidStatData = new String[2];
    private static final int PROC_SPACE_TERM = android.os.Process.PROC_SPACE_TERM;
    private static final int PROC_COMBINE = android.os.Process.PROC_COMBINE;
    private static final int PROC_OUT_STRING = android.os.Process.PROC_OUT_STRING;
    /**
     * Skips the first token, then outputs the name and the state as strings.
     */
    private static final int[] SYSTEM_PID_STAT_FORMAT = new int[]{
            PROC_SPACE_TERM | PROC_COMBINE,
            PROC_SPACE_TERM | PROC_OUT_STRING, // 0: name
            PROC_SPACE_TERM | PROC_OUT_STRING, // 1: state
    };

    private static IWhetstoneActivityManager mWSProxy = null;
    private static LocationPolicyManager mLocationPolicyManager  = null;

    private FrozenUtil() {
        // this is a util class
    }

    /**
     * An unreadable file gives UNKNOWN_ADJ (16), which never counts as too low. An empty file
     * gives -100, which does. Otherwise the first line is parsed, so "0" gives 0 and blocks
     * freezing, and a non-numeric line throws NumberFormatException to the caller.
     */
    private static int getOomAdjByPid(int pid) {
        boolean isReadActualOom = true;
        String result = null;
        FileInputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            File file = new File("/proc/" + pid + "/oom_adj");
            inputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);
            result = reader.readLine();
        } catch (Exception e) {
            isReadActualOom = false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(FrozenAppController.TAG, "getOomAdjByPid" + e);
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    Log.e(FrozenAppController.TAG, "getOomAdjByPid" + e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(FrozenAppController.TAG, "getOomAdjByPid" + e);
                }
            }
        }
        int oomAdj = FrozenAppController.UNKNOWN_ADJ;
        if (!isReadActualOom) {
            Log.d(FrozenAppController.TAG, "getOomAdjByPid, don't read " +
                    "actual proc, pass it" + " pid = " + pid);
        } else if (result != null) {
            oomAdj = Integer.valueOf(result);
        } else {
            oomAdj = -100;
        }
        return oomAdj;
    }

    /**
     * True only when the state field is exactly R; a failed read counts as not running.
     */
    private static boolean isProcessStateEqualRunning(int pid) {
        final String[] procStatsData = mSytemPidStatData;
        boolean isReadSuc = android.os.Process.readProcFile("/proc/" + pid + "/stat",
                SYSTEM_PID_STAT_FORMAT, procStatsData, null, null);
        if (isReadSuc) {
            return procStatsData[1].equals("R");
        }
        return false;
    }

    /**
     * Looks the service up when forced or when no proxy is cached, and returns false only when the
     * lookup yields null. A cached proxy is not rechecked, so a dead service shows up as
     * RemoteException in the callers.
     */
    private static boolean checkWhetstoneAMProxy(boolean isForce) {
        if ((mWSProxy == null) || (isForce)) {
            mWSProxy = IWhetstoneActivityManager.Stub.
                    asInterface(ServiceManager.getService("whetstone.activity"));
            if (null == mWSProxy) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports false when the proxy is missing or the call fails.
     */
    private static boolean getUidBroadcastStat(int pid) {
        boolean resultBoolean = false;
        if (true == checkWhetstoneAMProxy(false)) {
            try {
                resultBoolean = mWSProxy.getProcessReceiverState(pid);
            } catch (RemoteException e) {
                Log.e(FrozenAppController.TAG, "Occur RemoteException when " +
                        "IWhetstoneActivityManager");
            }
            return resultBoolean;
        } else {
            return resultBoolean;
        }
    }

    /**
     * Reports false when the proxy is missing or the call fails.
     */
    private static boolean isProcessExecutingServices(int pid) {
        boolean resultBoolean = false;
        if (true == checkWhetstoneAMProxy(false)) {
            try {
                resultBoolean = mWSProxy.isProcessExecutingServices(pid);
            } catch (RemoteException e) {
                Log.e(FrozenAppController.TAG, "Occur RemoteException when " +
                        "IWhetstoneActivityManager");
            }
            return resultBoolean;
        } else {
            return resultBoolean;
        }
    }

    public static boolean isHasRunningStateProcess(ArrayList pids) {
        boolean isRunning = false;
        for (Integer p : (ArrayList<Integer>) pids) {
            if (isProcessStateEqualRunning(p)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public static boolean isReceivingBroadcast(ArrayList pids) {
        boolean isReceiving = false;
        for (Integer p : (ArrayList<Integer>) pids) {
            if (getUidBroadcastStat(p)) {
                isReceiving = true;
                break;
            }
        }
        return isReceiving;
    }

    public static boolean isExectingService(ArrayList pids) {
        boolean isExecing = false;
        for (Integer p : (ArrayList<Integer>) pids) {
            if (isProcessExecutingServices(p)) {
                isExecing = true;
                break;
            }
        }
        return isExecing;
    }

    /**
     * Any pid at or below PERCEPTIBLE_APP_ADJ (2) blocks freezing of the whole uid.
     */
    public static boolean isHasProcessOOMTooLow(ArrayList pids) {
        boolean isOOMTooLow = false;
        for (Integer p : (ArrayList<Integer>) pids) {
            if ((getOomAdjByPid(p) <= FrozenAppController.PERCEPTIBLE_APP_ADJ)) {
                isOOMTooLow = true;
                break;
            }
        }
        return isOOMTooLow;
    }

    /**
     * Skipped silently when whetstone is unavailable; a remote failure is only logged.
     */
    static void noticeFrozenEventToWhetstone(int uid, int frozenState) {
        if (true == checkWhetstoneAMProxy(false)) {
            try {
                mWSProxy.putUidFrozenState(uid, frozenState);
            } catch (RemoteException e) {
                Log.e(FrozenAppController.TAG, "Occur RemoteException when " +
                        "IWhetstoneActivityManager");
            }
        }
    }

    static void noticeThawedEventToWhetstone(int uid, int frozenState) {
        if (true == checkWhetstoneAMProxy(false)) {
            try {
                mWSProxy.putUidFrozenState(uid, frozenState);
            } catch (RemoteException e) {
                Log.e(FrozenAppController.TAG, "Occur RemoteException when " +
                        "IWhetstoneActivityManager");
            }
        }
    }

    static void noticeFrozenEventToKernel(int uid, int[] pids) {
        if (FrozenAppController.mKernelThawedFrozenEnabled) {
            FrozenAppController.nativeProcessControlfrozen(uid, pids);
        }
    }

    static void noticeThawedEventToKernel(int uid) {
        if (FrozenAppController.mKernelThawedFrozenEnabled) {
            FrozenAppController.nativeProcessControlthawed(uid);
        }
    }

    /**
     * Requires init, which sets the location policy manager.
     */
    public static int getCurLocationPolicyByUid(int uid) {
        return mLocationPolicyManager.getUidPolicy(uid);
    }

    public static void setLocationPolicyByUid(int uid, int locationPoliy) {
        mLocationPolicyManager.setUidPolicy(uid, locationPoliy);
    }

    public static void init(Context context) {
        checkWhetstoneAMProxy(true);
        mLocationPolicyManager = LocationPolicyManager.from(context);
    }

}
