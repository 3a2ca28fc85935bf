/*
 * Tracks which app uids hold Bluetooth sockets or Bluetooth profile connections, using event
 * bundles and process deaths. It saves a text snapshot of both maps in the Global setting
 * "bright_millet_bluetooth", and the constructor restores from it. isBluetoothActive answers from
 * these maps and from bluetoothUids. The observer on "RECORD_BLE_APPNAME" rebuilds bluetoothUids
 * from a '#'-separated package list and posts freeze and thaw messages through the handler. The
 * collections are plain HashMap and HashSet with no locking. getInstance keeps the context and
 * handler from its first call.
 */
package com.miui.powerkeeper.millet;

import android.app.ActivityManager;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import com.miui.powerkeeper.utils.PackageUtil;
import com.miui.powerkeeper.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothEvent {
    private String TAG = "BluetoothEvent";
    private Context mContext;
    private Handler mHandler;
    /**
     * Maps each uid to the fd strings of its open Bluetooth sockets.
     */
    private Map<Integer, Set<String>> bluetoothSsp = new HashMap<>();
    /**
     * Package names from the previous read of RECORD_BLE_APPNAME, used to find the names that have
     * since dropped off.
     */
    private Set<String> bluetoothNames = new HashSet<>();
    private Set<Integer> bluetoothUids = new HashSet<>();
    private SettingsObserver mSettingsObserver;
    /**
     * The last snapshot written; checkState sets it to null after blanking the setting.
     */
    private String mCurrentState = "null";

    /**
     * Maps each uid to its profile order codes: the type itself, or (data+1)*10 for type 3.
     */
    private Map<Integer, Set<Integer>> mUidProfile = new HashMap<>();
    /**
     * Any member here makes isBluetoothActive true for every uid, not only for its own.
     */
    private Set<Integer> socketApps = new HashSet<>();

    private String mBluetoothKey = "bright_millet_bluetooth";

    BluetoothEvent(Context context, Handler handler) {
        mHandler = handler;
        mContext = context;
        mSettingsObserver = new SettingsObserver(mHandler);
        mContext.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor("RECORD_BLE_APPNAME"),
                false, mSettingsObserver, UserHandle.USER_ALL);
        // Restores state before the first Bluetooth event so that a restart of this process keeps
        // the socket and profile holders.
        restoreAppsState();
        Log.d(TAG, "initState = "+getState());
    }

    /**
     * When Bluetooth is neither connected nor connecting, clears the profile and name state and
     * blanks the saved snapshot if one was last known. bluetoothSsp and socketApps are left as
     * they are.
     */
    public void checkState() {
        if (!Utils.isBlueToothConnectedOrConnecting(mContext)) {
            bluetoothUids.clear();
            bluetoothNames.clear();
            mUidProfile.clear();
            if (mCurrentState != null && !mCurrentState.isEmpty()) {
                Settings.Global.putString(mContext.getContentResolver(), mBluetoothKey, "");
                mCurrentState = null;
                Log.d(TAG, "state= "+ getState());
            }
        }
    }

    /**
     * A socket entry is dropped when the uid has no processes left, or when its single remaining
     * pid is the persistent GMS process. A profile entry is dropped only when no processes remain.
     */
    public void dealBluetoothUidDied(int uid) {
        if (bluetoothSsp.containsKey(uid)) {
            int[] pids = MilletUtils.getPidsForUid(uid, mContext);
            boolean need2Write = false;
            if (pids.length == 0) {
                need2Write = true;
            } else if (pids.length == 1) {
                need2Write = checkGmsPersist(pids, uid);
            }
            if (need2Write) {
                bluetoothSsp.remove(uid);
                write();
            }
        }
        if (mUidProfile.containsKey(uid)) {
            int[] pids = MilletUtils.getPidsForUid(uid, mContext);
            if (pids.length == 0) {
                mUidProfile.remove(uid);
                write();
            }
        }
    }

    /**
     * Only pids[0] is checked against the running processes. A match also removes the uid from
     * socketApps. A null process list counts as no match.
     */
    private boolean checkGmsPersist(int[] pids, int uid) {
        ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> ls = am.getRunningAppProcesses();
        if (ls == null) return false;
        for (ActivityManager.RunningAppProcessInfo a : ls) {
            if (a!=null&& pids[0]==a.pid && "com.google.android.gms.persistent".equals(a.processName)) {
                socketApps.remove(uid);
                return true;
            }
        }
        return false;
    }

    public boolean isBluetoothActive(int uid) {
        return bluetoothUids.contains(uid) || socketApps.size()>0 || mUidProfile.containsKey(uid);
    }

    /**
     * Bundles with profile "y" go to dealProfile. Otherwise state 1 records the fd under the uid
     * and state 0 removes it, dropping the uid once its set is empty. Non-application uids and any
     * other state return before write.
     */
    public void dealBluetoothEvent(Bundle b) {
        if (b.getString("profile")!=null&&b.getString("profile").equals("y")) {
            dealProfile(b);
            return;
        }
        int uid = b.getInt("uid");
        String fd = b.getString("fd");
        int state = b.getInt("state");

        // This log runs before the uid filter, so events from system uids are logged too.
        if (state==1 || bluetoothSsp.containsKey(uid)) {
            Log.d(TAG, "socket uid="+uid+" state="+state+" fd="+fd);
        }

        if (uid < Process.FIRST_APPLICATION_UID) {
            return;
        }

        if (state == 1) {
            if (!bluetoothSsp.containsKey(uid)) {
                bluetoothSsp.put(uid, new HashSet<>());
                // The WearOS check runs only when a uid opens its first socket.
                checkWearOs(uid);
            }
            bluetoothSsp.get(uid).add(fd);
        } else if (state == 0) {
            if (bluetoothSsp.containsKey(uid)) {
                bluetoothSsp.get(uid).remove(fd);
            }
            if (bluetoothSsp.containsKey(uid)&&bluetoothSsp.get(uid)!=null&&bluetoothSsp.get(uid).size()==0) {
                bluetoothSsp.remove(uid);
                socketApps.remove(uid);
            }
        } else {
            return;
        }
        write();
    }

    private void dealProfile(Bundle b) {
        int uid = b.getInt("uid");
        int state = b.getInt("state");
        int type = b.getInt("type");
        // For type 1, a system uid is replaced by the uid of the package in "pkg".
        if (uid < Process.FIRST_APPLICATION_UID && type == 1) {
            uid = PackageUtil.getUidByPackageName(mContext, b.getString("pkg"));
        }
        int order = 0;
        // For example, type 3 with data 2 gives order (2+1)*10 = 30, and type 2 gives order 2.
        if (type == 3)
            order = (b.getInt("data") + 1) * 10;
        else order = type;
        Log.d(TAG, "profile state="+state+" uid="+uid+" type="+type+ " order="+order);

        if (uid < Process.FIRST_APPLICATION_UID) {
            return;
        }
        if (state == 1) {
            dealConnect(uid, order);
        } else if (state == 0) {
            if (mUidProfile.containsKey(uid)) {
                if (mUidProfile.get(uid).contains(order)) {
                    mUidProfile.get(uid).remove(order);
                }
                if (mUidProfile.get(uid).size() == 0) {
                    mUidProfile.remove(uid);
                }
            }
        }
        // This write also runs for states other than 0 and 1, which change nothing.
        write();
    }

    private void dealConnect(int uid, int order) {
        if (!mUidProfile.containsKey(uid)) {
            Set<Integer> ls = new HashSet<>();
            ls.add(order);
            mUidProfile.put(uid, ls);
        } else {
            if (!mUidProfile.get(uid).contains(order)) {
                mUidProfile.get(uid).add(order);
            }
        }
    }

    private void checkWearOs(int uid) {
        int wearUid = PackageUtil.getUidByPackageName(mContext, "com.google.android.wearable.app.cn");
        if (uid == wearUid) {
            socketApps.add(uid);
        }
    }

    /**
     * Parses the format built by getState. Profile records come first, then "socket:" marks the
     * start of socket records, and every record after that marker is read as a socket. For
     * example, "10100:1,30,,socket:10200:5,," splits on ",," into "10100:1,30", which gives
     * profile codes {1, 30}, and "socket:10200:5", which gives socket uid 10200 with fd "5". A
     * parse error ends the restore, but records read before it stay.
     */
    private void restoreAppsState() {
        String result = Settings.Global.getString(mContext.getContentResolver(), mBluetoothKey);
        if (result == null || result.isEmpty()) return;
        String[] recordsApp = result.split(",,");
        boolean inSockets = false;
        try {
            for (String recordApp : recordsApp) {
                if (recordApp.startsWith("socket:")) {
                    inSockets = true;
                    recordApp = recordApp.substring(7);
                }
                if (inSockets) {
                    String[] sockets = recordApp.split(",,");
                    for (String s : sockets) {
                        String[] socket = s.split(":");
                        int uid = Integer.valueOf(socket[0]);
                        bluetoothSsp.put(uid, new HashSet<>());
                        String[] a = socket[1].split(",");
                        for (String ss : a) {
                            bluetoothSsp.get(uid).add(ss);
                        }
                        checkWearOs(uid);
                    }
                } else {
                    String[] profile = recordApp.split(":");
                    int uid = Integer.valueOf(profile[0]);
                    mUidProfile.put(uid, new HashSet<>());
                    String[] a = profile[1].split(",");
                    for (String s : a) {
                        mUidProfile.get(uid).add(Integer.valueOf(s));
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "restore", e);
        }
    }

    /**
     * Each uid is written as "uid:" followed by its values, each ending with ",", plus one extra
     * ",", so records end in ",," and restoreAppsState splits on that.
     */
    private String getState() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Set<Integer>> e : mUidProfile.entrySet()) {
            sb.append(e.getKey() + ":");
            for (int i : e.getValue()) {
                sb.append(i + ",");
            }
            sb.append(",");
        }
        if (bluetoothSsp.size() > 0) {
            sb.append("socket:");
        }
        for (Map.Entry<Integer, Set<String>> e : bluetoothSsp.entrySet()) {
            sb.append(e.getKey() + ":");
            for (String i : e.getValue()) {
                sb.append(i + ",");
            }
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Publishes the snapshot to the setting that the constructor reads back through
     * restoreAppsState.
     */
    private void write() {
        String s = getState();
        if (mCurrentState != s) {
            mCurrentState = s;
            Log.d(TAG, "write state = "+mCurrentState);
            Settings.Global.putString(mContext.getContentResolver(), mBluetoothKey, mCurrentState.toString());
        }
    }

    /**
     * A uid of -1 means the uid is resolved from name. The message is MSG_ADD_FROZENLIST and
     * carries the uid in arg1.
     */
    private void dealFrozenThaw(String name, boolean frozen, int uid) {
        // Without a handler no message is sent at all.
        if (mHandler != null) {
            if (uid == -1) {
                uid = PackageUtil.getUidByPackageName(mContext, name);
            }
            // the freeze flag travels in arg2; freezing is delayed and dropped if the uid left the list
            final Message msg = mHandler.obtainMessage(MilletHandler.MSG_ADD_FROZENLIST, uid, frozen ? 1 : 0);
            msg.obj = "bluetooth change";
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (frozen && bluetoothUids.contains(msg.arg1) || !frozen) {
                        mHandler.sendMessage(msg);
                    }
                }
            }, frozen ? 5000L : 0L);
        }
    }

    /**
     * On each change of RECORD_BLE_APPNAME, rebuilds bluetoothUids from the current names. Any of
     * these uids that is frozen gets an immediate thaw request. If the screen is off, each name
     * present in the previous read but missing now gets a delayed freeze request. Finally the
     * current names replace bluetoothNames for the next comparison.
     */
    private final class SettingsObserver extends ContentObserver {

        public SettingsObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange, Uri uri) {
            String ls = Settings.Global.getString(mContext.getContentResolver(), "RECORD_BLE_APPNAME");

            // A null list or handler returns before bluetoothUids is cleared, so the previous
            // state stays.
            if (mHandler == null || ls == null) return;

            String[] apps = ls.split("#");
            Set<String> swap = new HashSet<>();
            bluetoothUids.clear();
            for (String packageName : apps) {
                // Names of five characters or fewer, including empty pieces from a trailing '#',
                // are skipped.
                if (packageName != null&& packageName.length() > 5) {
                    swap.add(packageName);
                    int uid = PackageUtil.getUidByPackageName(mContext, packageName);
                    bluetoothUids.add(uid);
                }
            }

            Log.d(TAG, "onChange ls=" + ls + " uids:"+bluetoothUids.toString());
            int [] frozens = FreezeBinder.getInstance().getFrozenUids(1);
            List<Integer> frozenList = new ArrayList<>();
            for (int i : frozens) frozenList.add(i);

            boolean screenOn = MilletHandler.isScreenOn();
            if (!screenOn) {
                bluetoothNames.removeAll(swap);
                for (String packageName : bluetoothNames) {
                    dealFrozenThaw(packageName, true, -1);
                }
            }
            for (int uid : bluetoothUids) {
                if (frozenList.contains(uid)) {
                    dealFrozenThaw(null, false, uid);
                }
            }
            bluetoothNames.clear();
            bluetoothNames.addAll(swap);
        }
    }


    /**
     * volatile makes a fully built instance visible to threads that pass the unsynchronized null
     * check in getInstance.
     */
    private static volatile BluetoothEvent mInstance = null;

    /**
     * Double-checked locking builds one instance; the arguments of later calls are ignored.
     */
    public static BluetoothEvent getInstance(Context context, Handler handler) {
        if (mInstance == null) {
            synchronized (BluetoothEvent.class) {
                if (mInstance == null) {
                    mInstance = new BluetoothEvent(context, handler);
                }
            }
        }
        return mInstance;
    }
}
