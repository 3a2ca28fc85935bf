/*
 * Decides which app uids may be frozen and tracks uids whose handling must be delayed. The
 * constructor copies the static package lists into the working sets mUseDataWhiteList and
 * mUseSystemBlackList. Those sets are then adjusted by system settings strings, cloud config, the
 * user's no-restrict apps and sleep mode, and isAllowFreeze reads them together with wallpaper,
 * VPN, IME, Bluetooth, foreground-service and active-uid checks. Work is posted to the Handler
 * passed to setHandler, which also creates mBluetoothEvent, so it must be called before the
 * handler, display, sleep-mode and Bluetooth paths can act. Screen state is cached in
 * mOldScreenState by the display listener and read by the wallpaper and freeze checks.
 */
package com.miui.powerkeeper.millet;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PackageManagerCompat;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Slog;
import android.view.Display;
import android.view.WindowManager;

import com.miui.powerkeeper.DeviceIdlePolicyHelper;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.provider.UserConfigureHelper;
import com.miui.powerkeeper.statemachine.SleepModeControllerNew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import miui.os.Build;
import miui.process.ProcessManager;

/**
 * Receives sleep-mode changes through onSleepMode once setHandler's delayed task has registered
 * this instance.
 */
public class MilletPolicy implements PowerKeeperInterface.SleepModeListener{
    public static String TAG = "MilletPolicy";
    /**
     * Static and shared, and changed at runtime: the constructor drops entries on international
     * builds before the list is copied into mUseSystemBlackList.
     */
    public static List<String> mSystemBlackList = new ArrayList<>(Arrays.asList(
            "com.miui.gallery",                     //  1
            "com.miui.player",                      //　2
            "com.android.contacts",                 //　3
            "com.android.browser",                  //　4
            "com.miui.cloudservice",                //　5
            "com.android.soundrecorder",            //　6
            "com.miui.micloudsync",                 //　7
            "com.android.quicksearchbox",        //　8
            "com.google.android.gms",              //　9
            "com.miui.hybrid",                     //  10
            "com.android.thememanager",            //  11
            "com.xiaomi.misettings",              // 12
            "com.miui.fm",                        // 13
            "com.miui.systemAdSolution"           // 14
    ));
    /**
     * Base data whitelist. Its packages are also put into the device-idle power-save whitelist
     * after setHandler and taken out while sleep mode is active; checkMessageApp and
     * dealFindDeviceOpen change it in place.
     */
    public static List<String> mDataWhiteList = new ArrayList<>(Arrays.asList(
            "com.xiaomi.mibrain.speech",          //  1
            "com.miui.virtualsim",                //　2
            "com.xiaomi.xmsf",                    //  3
            "com.xiaomi.account",                 //  4
            "com.miui.newhome",                   //  5
            "com.tencent.mobileqq",               //  6
            "com.google.android.tts",             //  7
            "com.xiaomi.aiasst.service",          //  8
            "com.sinovoice.voicebook",            //  9
            "com.tencent.mm",                     //  10
            "com.flyersoft.moonreaderp",          //  11
            "com.wyfc.itingtxt2",                 //  12
            "com.gedoor.monkeybook",              //  13
            "com.iflytek.vflynote",               //  14
            "com.flyersoft.seekbooks",            //  15
            "com.flyersoft.moonreader",           //  16
            "com.ss.android.lark.kami",           //  17
            "com.google.android.wearable.app.cn", //  18
            "com.xiaomi.wearable"                 // 19
    ));

    /**
     * Packages that isNotAllowFrozenMusic still lets freeze even when they hold a foreground
     * service.
     */
    public static List<String> musicApp = new ArrayList<String>(Arrays.asList(
             "com.ximalaya.ting.android",
             "fm.qingting.qtradio",
             "com.kugou.android",
             "com.netease.cloudmusic",
             "com.tencent.qqmusic",
             "fm.xiami.main"
    ));

    /**
     * Read only by dealWhiteApp on non-VERSION_TWO builds to add or remove uids from the
     * power-save whitelist.
     */
    private static List<String> whiteApps = new ArrayList<>(Arrays.asList(
            "com.google.android.gms",
            "com.miui.hybrid",
            "com.miui.player",
            "com.miui.systemAdSolution",
            "com.miui.weather2",
            "com.google.android.ext.services"
    ));

    private static String ACTION_BLUETOOTH_NOTIFY_APP_DEVICE_FOUND = "android.miuibluetooth.action.notifyappdevicefound";

    /**
     * dealPacket forwards freeze and unfreeze events only for these packages; on VERSION_TWO
     * builds they are also dropped from mDataWhiteList.
     */
    public static List<String> MESSAGE_APPS = new ArrayList<>(Arrays.asList(
            "com.tencent.mobileqq",
            "com.tencent.mm",
            "com.alibaba.android.rimet",
            "com.ss.android.lark",
            "com.ss.android.lark.kami"
    ));

    private static List<String> SYSTEM_BLACK = new ArrayList<>(Arrays.asList(
            "com.xiaomi.market"
    ));

    /**
     * One action string serves both the alarm sent by setAlarm and the filter in
     * registerScreenEvent, so the alarm arrives at mReceiver.
     */
    private static String ACTION_PKG_ALARM = "com.miui.powerkeeper.PKG_ALARM";
    private static String ACTION_FROZEN_DELAY_ALARM = "com.miui.powerkeeper.FROZEN_DELAY_ALRM";
    private Context mContext;
    /**
     * Delay window length in ms; the handler message fires at this delay and the backup alarm 500
     * ms later.
     */
    private static int PKG_BINDER_TIMEOUT = 5000;
    /**
     * Filled by setList; addDelayPkg skips delaying any uid whose package is here.
     */
    private List<String> pkgWhiteList = new ArrayList<>();
    private List<String> pkgBlackList = new ArrayList<>();
    /**
     * Filled by setList and reported together with pkgWhiteList by getReportList.
     */
    private List<String> pkgGrayList = new ArrayList<>();
    /**
     * Working whitelist: the base list plus settings, cloud and no-restrict entries, minus the
     * base entries removed during sleep mode.
     */
    private Set<String> mUseDataWhiteList = new HashSet<>();
    private Set<String> mUseSystemBlackList = new HashSet<>();
    /**
     * Cloud entries kept separately so a cloud refresh can withdraw exactly what it added before.
     */
    private Set<String> mCloudWhiteList = new HashSet<>();

    private PackageManager pm = null;
    /**
     * -1 means no wallpaper uid is known.
     */
    private int uidWallpaper = -1;
    private int uidVpnActive = -1;
    private BluetoothEvent mBluetoothEvent = null;
    /**
     * 0 means no delay window is open; set to the elapsed-realtime start when the first uid is
     * delayed.
     */
    private long pkgFirstTime = 0;
    private Handler mHandler = null;
    private Set<Integer> delayList = new HashSet<>();
    private AlarmManager alarm = null;
    /**
     * No-restrict packages that this class added to mUseDataWhiteList, tracked so they can be
     * withdrawn without touching other sources.
     */
    private Set<String> mNoRestrictSet = new HashSet<>();
    /**
     * -1 until the display listener first records a state.
     */
    private int mOldScreenState = -1;
    private Display mDisplay;
    private AppOpsManager mAppOpsManager;
    private int mMilletMode = MilletUtils.CLOUD_WHITE_BLACK_INVALID;

    /**
     * Order matters: the static lists are trimmed and checkMessageApp runs before their contents
     * are copied into the working sets; settings entries come next so they can override the
     * defaults; cloud entries come last.
     */
    public MilletPolicy(Context mContext) {
        this.mContext = mContext;
        alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mAppOpsManager = mContext.getSystemService(AppOpsManager.class);
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        pm = mContext.getPackageManager();
        mDisplay = windowManager.getDefaultDisplay();
        if (Build.IS_INTERNATIONAL_BUILD) {
            mSystemBlackList.remove("com.google.android.gms");
            whiteApps.remove("com.google.android.gms");
            whiteApps.remove("com.google.android.ext.services");
        }
        if (MilletUtils.VERSION_TWO) {
            mSystemBlackList.remove(SYSTEM_BLACK);
        }
        checkMessageApp();
        mUseDataWhiteList.addAll(mDataWhiteList);
        mUseSystemBlackList.addAll(mSystemBlackList);
        getExternalApps(mContext);
        dealCloudWhiteList();
        CloudFunctionConfig.getInstance().registerCloudFunctionConfig(mFunctionListener);
    }

    /**
     * Resolves each package to its uid for the current user and appends it. Uids below
     * FIRST_APPLICATION_UID are left out, missing packages are skipped quietly, and other errors
     * are logged and skipped.
     */
    private void addList(List<Integer> list, List<String> pkgs) {
        for (String pkg : pkgs) {
            try {
                int uid = PackageManagerCompat.getPackageUidAsUser(pm, pkg, mContext.getUserId());
                if (uid >= Process.FIRST_APPLICATION_UID) {
                    list.add(uid);
                }
            } catch (PackageManager.NameNotFoundException ex) {
                continue;
            } catch (Exception e) {
                Log.e(TAG, "addList name=" + pkg, e);
            }
        }
    }

    private void checkMessageApp() {
        if (MilletUtils.VERSION_TWO) {
            Log.d(TAG, "checkMessage d=" + android.os.Build.DEVICE);
            mDataWhiteList.removeAll(MESSAGE_APPS);
        }
    }

    /**
     * A changed wallpaper uid is adopted only while the screen is on, or when the package has the
     * given prefix and the always-on setting is 1. Example: screen off, setting 0 and a new
     * wallpaper leaves uidWallpaper unchanged until a later check with the screen on. A null
     * wallpaper name resets it to -1.
     */
    private void checkWallpaper() {
        try {
            String pkg = MilletUtils.getWallpaperName(mContext);
            if (pkg != null) {
                int uid = PackageManagerCompat.getPackageUidAsUser(pm, pkg, mContext.getUserId());
                int alwaysOn = Settings.Secure.getInt(mContext.getContentResolver(), "doze_always_on", 0);
                if (uid != uidWallpaper) {
                    if (mOldScreenState == Display.STATE_ON ||
                            (pkg.startsWith("com.miui.mi") && (alwaysOn == 1))) {
                        Log.d(TAG, "new wallpaper uid: " + uid);
                        uidWallpaper = uid;
                    }
                }
            } else {
                uidWallpaper = -1;
            }
        } catch (Exception e) {
            Log.e(TAG, "checkWallpaper err", e);
        }
    }

    // state 1: sleep entered, state 2: sleep exited
    private void dealSleepMode(int state) {
        // The uid lookup below uses this snapshot of the base whitelist.
        List<String> tmpWhiteList = new ArrayList<>();
        tmpWhiteList.addAll(mDataWhiteList);
        // Entering sleep takes the base whitelist out of the power-save whitelist and the working
        // whitelist; exiting puts it back. Any other state returns before any message is sent.
        switch (state) {
            case 1:
                dealSleepModeWhiteList(mDataWhiteList, false);
                mUseDataWhiteList.removeAll(mDataWhiteList);
                break;
            case 2:
                dealSleepModeWhiteList(mDataWhiteList, true);
                mUseDataWhiteList.addAll(mDataWhiteList);
                break;
            default:
                return;
        }
        // Each app-range uid is posted as what=1 with arg2 1 on entry and 0 on exit; mHandler must
        // already be set by setHandler.
        Set<Integer> uids = MilletUtils.getUidsForNames(mContext, tmpWhiteList);
        for (int uid : uids) {
            if (uid >= Process.FIRST_APPLICATION_UID && uid <= Process.LAST_APPLICATION_UID) {
                Message msg = Message.obtain();
                msg.obj = (state == 1) ? "sleep entry" : "sleep exit";
                msg.arg1 = uid;
                msg.arg2 = (state == 1) ? 1 : 0;
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * An empty list is a no-op. Names are intersected with the installed packages, so only known
     * packages reach the helper; flag true adds them and false removes them.
     */
    private void dealSleepModeWhiteList(List<String> whiteList, boolean flag) {
        if (whiteList.size() == 0) {
            return;
        }
        List<String> names = new ArrayList<>();
        names.addAll(whiteList);
        names.retainAll(MilletUidObserver.getAllPackages());
        String[] mArr = new String[names.size()];
        for (int i = 0 ; i < names.size() ; i++) {
            mArr[i] = names.get(i);
        }
        DeviceIdlePolicyHelper helper = DeviceIdlePolicyHelper.getInstance(mContext);
        if (flag) {
            helper.addPowerSaveWhitelistApps(mArr);
        } else {
            helper.removePowerSaveWhitelistApps(mArr);
        }
    }

    /**
     * Removes the previous cloud entries before reloading, so packages dropped from the cloud
     * config stop being whitelisted. A package that also came from another source is removed too.
     */
    private CloudFunctionConfig.ICloudFunctionListener mFunctionListener = new CloudFunctionConfig.ICloudFunctionListener() {
        @Override
        public void onCloudFunctionUpdated() {
            mUseDataWhiteList.removeAll(mCloudWhiteList);
            mCloudWhiteList.clear();
            dealCloudWhiteList();
        }
    };

    /**
     * Both settings hold semicolon-separated package names. Black entries are handled first and
     * white entries second, so a package in both ends up white. Example: black "a;b" and white "b"
     * leave a black and b white.
     */
    private void getExternalApps(Context context) {
        String black = Settings.System.getString(context.getContentResolver(), "millet_black");
        if (black != null && !black.isEmpty()) {
            String[] blackArr = black.split(";");
            for (String pkg : blackArr) {
                Log.d(TAG, "getExternalApps black:" + pkg);
                if (!mUseSystemBlackList.contains(pkg)) {
                    mUseSystemBlackList.add(pkg);
                }
                mUseDataWhiteList.remove(pkg);
            }
        }
        String white = Settings.System.getString(context.getContentResolver(), "millet_white");
        if (white != null && !white.isEmpty()) {
            String[] whiteArr = white.split(";");
            for (String pkg : whiteArr) {
                Log.d(TAG, "getExternalApps white:" + pkg);
                if (!mUseDataWhiteList.contains(pkg)) {
                    mUseDataWhiteList.add(pkg);
                }
                mUseSystemBlackList.remove(pkg);
            }
        }
    }

    /**
     * Treats a missing AppOpsManager as allowed; otherwise only MODE_ALLOWED for the checked op
     * counts.
     */
    private boolean isAllowAutoStart(String pkg, int uid) {
        if (mAppOpsManager == null) {
            return true;
        }
        int mask = mAppOpsManager.checkOpNoThrow(10008, uid, pkg);
        return (mask == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Matches when any package sharing the uid is in the chosen list; a uid with no packages never
     * matches.
     */
    private boolean isInPkgList(int uid, boolean isWhite) {
        PackageManager packageManager = mContext.getPackageManager();
        String[] pkgNames = packageManager.getPackagesForUid(uid);
        List<String> list =  isWhite ? pkgWhiteList : pkgBlackList;
        if (pkgNames != null && pkgNames.length > 0) {
            for (String pkgName: pkgNames) {
                for (String pkg : list) {
                    if (pkgName.equals(pkg)) {
                        Log.d(TAG, "isInPkgList uid= " + uid + " name=" + pkg +
                                " in " + (isWhite ? "whitelist" : "blacklist"));
                        return true;
                    }
                }
            }
        } else {
            Log.d(TAG, "isInPkgList uid= " + uid + " not found pkgname");
        }
        return false;
    }


    /**
     * Any package sharing the uid counts; a uid without packages is not white.
     */
    private boolean isIncludeDataWhite(int uid) {
        PackageManager packageManager = mContext.getPackageManager();
        String[] pkgNames = packageManager.getPackagesForUid(uid);
        if (pkgNames == null || pkgNames.length == 0) {
            Log.d(TAG, "isAllowFrozenPackage names= null uid=" + uid);
            return false;
        }
        for (String pkg : pkgNames) {
            if (mUseDataWhiteList.contains(pkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same shape as isIncludeDataWhite, checked against the working blacklist.
     */
    private boolean isIncludeSystemBlack(int uid) {
        PackageManager packageManager = mContext.getPackageManager();
        String[] pkgNames = packageManager.getPackagesForUid(uid);
        if (pkgNames == null || pkgNames.length == 0) {
            Log.d(TAG, "isAllowFrozenPackage names= null uid=" + uid);
            return false;
        }
        for (String pkg : pkgNames) {
            if (mUseSystemBlackList.contains(pkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the active controller's list first, which also supplies the logged reason, and falls
     * back to FreezeBinder.
     */
    private boolean isUidActive(int uid) {
        List<Integer> activeUids =  PowerKeeperManager.getInstance().getActiveController().getActiveUids(24);
        if (activeUids.contains(uid)) {
            Log.d(TAG, "active uid = " + uid + " type =" +PowerKeeperManager.getInstance().getActiveController().getAppActiveType(uid));
            return true;
        }
        return FreezeBinder.getInstance().isUidActive(uid);
    }

    /**
     * The alarm uses request code 0 and an intent that differs only by action, so
     * FLAG_UPDATE_CURRENT makes a repeat call for the same action replace the pending alarm. It
     * wakes the device even when idle.
     */
    private void setAlarm(String action,long ms) {
        long nextTime = SystemClock.elapsedRealtime() + ms;
        Intent intent = new Intent();
        intent.setAction(action);
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, sender);
    }

    /**
     * Posts what=12 only when uids are waiting and a handler exists.
     */
    private void thawedDelayList(long time) {
        if (delayList.size() != 0 && mHandler != null) {
            Message msg = Message.obtain();
            msg.what = 12;
            mHandler.sendMessageDelayed(msg, time);
        }
    }

    /**
     * The first uid opens a window: a handler message at 5000 ms and a backup alarm at 5500 ms.
     * Later uids join the open window without extending it. Example: uids delayed at t=0 and
     * t=3000 are both released at t=5000.
     */
    public void addDelayBinder(int uid) {
        delayList.add(uid);
        if (pkgFirstTime == 0) {
            pkgFirstTime = SystemClock.elapsedRealtime();
            setAlarm(ACTION_PKG_ALARM, PKG_BINDER_TIMEOUT + 500);
            thawedDelayList(PKG_BINDER_TIMEOUT);
        } else {
            Iterator<Integer> iter = delayList.iterator();
            StringBuilder strBuild = new StringBuilder("addDelayBinder:");
            while (iter.hasNext ()) {
                strBuild.append(iter.next() + ",");
            }
            Log.d(TAG, strBuild.toString());
        }
    }

    /**
     * Returns true without delaying when the uid's package is in pkgWhiteList; otherwise it queues
     * the uid like addDelayBinder and returns false.
     */
    public boolean addDelayPkg(int uid,int event) {
        if (isInPkgList(uid, true)) {
            return true;
        }
        delayList.add(uid);
        if (pkgFirstTime == 0) {
            pkgFirstTime = SystemClock.elapsedRealtime();
            setAlarm(ACTION_PKG_ALARM, PKG_BINDER_TIMEOUT + 500);
            thawedDelayList(PKG_BINDER_TIMEOUT);
        }
        return false;
    }

    /**
     * Builds a PendingIntent equal to the one from setAlarm so cancel matches it.
     */
    public void cancelAlarm(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(sender);
    }

    /**
     * Treats the absence of one base whitelist package from the working whitelist as a sign that
     * sleep exit was never handled, and replays the exit.
     */
    public void checkSleepMode() {
        if (!mUseDataWhiteList.contains("com.miui.virtualsim")) {
            Log.d(TAG, "maybe receive no broadcast");
            dealSleepMode(2);
        }
    }

    //更新壁纸和vpn
    public void checkState() {
        // The VPN uid is refreshed only on non-VERSION_TWO builds; otherwise it keeps its last
        // value, initially -1.
        checkWallpaper();
        if (!MilletUtils.VERSION_TWO) {
            uidVpnActive = MilletUtils.getActiveVpnUid(mContext);
        }
        if (mBluetoothEvent != null) {
            mBluetoothEvent.checkState();
        }
    }

    public void dealBluetoothEvent(Bundle bundle) {
        mBluetoothEvent.dealBluetoothEvent(bundle);
    }

    public void dealBluetoothUidDied(int uid) {
        mBluetoothEvent.dealBluetoothUidDied(uid);
    }

    /**
     * Entries of five characters or fewer are ignored. Example: "abc;x.y.zz" adds only "x.y.zz".
     */
    public void dealCloudWhiteList() {
        String whiteList = GlobalFeatureConfigureHelper.getCloudFrozenNewWhiteList(mContext);
        if (whiteList != null && !whiteList.isEmpty()) {
            String[] blackArr = whiteList.split(";");
            for (String pkg : blackArr) {
                if (pkg.length() > 5){
                    mUseDataWhiteList.add(pkg);
                    mCloudWhiteList.add(pkg);
                }
            }
        }
    }

    /**
     * Keeps one package in both the base and the working whitelist only while the find-device
     * feature is on.
     */
    public void dealFindDeviceOpen(Context context) {
        if (MilletUtils.isFindDeviceOpen(context)) {
            mDataWhiteList.add("com.xiaomi.xmsf");
            mUseDataWhiteList.add("com.xiaomi.xmsf");
        } else {
            mDataWhiteList.remove("com.xiaomi.xmsf");
            mUseDataWhiteList.remove("com.xiaomi.xmsf");
        }
    }

    /**
     * Brings the working whitelist in line with the user's no-restrict config. Example: tracked
     * {a,b} and config [b,c] remove a, keep b and add c.
     */
    public void dealNoRestrictApp() {
        List<String> noRestrict = UserConfigureHelper.getNoRestrictApps(mContext);
        // With an empty or null config, every package this method added earlier is withdrawn.
        if (noRestrict == null || noRestrict.size() == 0) {
            Iterator<String> iter = mNoRestrictSet.iterator();
            while (iter.hasNext()) {
                String pkg = iter.next();
                mUseDataWhiteList.remove(pkg);
                iter.remove();
                Log.d(TAG, "del noRestr:" + pkg);
            }
        } else {
            Set<String> noRestrictSet = new HashSet<>();
            noRestrictSet.addAll(noRestrict);
            // An unchanged config is a no-op.
            if (noRestrictSet.equals(mNoRestrictSet)) {
                return;
            }
            if (mNoRestrictSet.size() > 0) {
                Iterator<String> iter = mNoRestrictSet.iterator();
                while (iter.hasNext()) {
                    String pkg = iter.next();
                    if (!noRestrict.contains(pkg)) {
                        mUseDataWhiteList.remove(pkg);
                        iter.remove();
                        Log.d(TAG, "del noRestr:" + pkg);
                    }
                }
            }
            if (noRestrict.size() > 0) {
                for (String pkg: noRestrict) {
                    // Packages already in the base whitelist are neither added nor tracked, so a
                    // later withdrawal never strips base entries.
                    if (!mNoRestrictSet.contains(pkg) && !mDataWhiteList.contains(pkg)) {
                        mUseDataWhiteList.add(pkg);
                        mNoRestrictSet.add(pkg);
                        Log.d(TAG, "add noRestr:" + pkg);
                    }
                }
            }
        }
    }

    /**
     * Only message apps are forwarded, as what=11 with arg2 1 for freeze and -1 for unfreeze; an
     * unknown name is only logged.
     */
    public void dealPacket(int uid, boolean isEntry, Handler handler) {
        String pkg = MilletUidObserver.getPkgNameByUid(uid);
        if (TextUtils.isEmpty(pkg)) {
            Log.d(TAG, "dealPacket uid = " + uid + " freeze=" + isEntry + " pkg=" + pkg);
        }
        if (pkg != null && MESSAGE_APPS.contains(pkg)) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(11, uid,
                        isEntry ? 1 : -1));
            }
        }
    }

    /**
     * Applies only on non-VERSION_TWO builds, and only to app-range uids whose package is in
     * whiteApps.
     */
    public void dealWhiteApp(boolean flag, Set<Integer> uids) {
        if (!MilletUtils.VERSION_TWO) {
            List<String> names = new ArrayList<>();
            for (int uid : uids) {
                if (uid >= Process.FIRST_APPLICATION_UID && uid <= Process.LAST_APPLICATION_UID) {
                    String pkg = MilletUidObserver.getPkgNameByUid(uid);
                    if (pkg != null && whiteApps.contains(pkg)) {
                        names.add(pkg);
                    }
                }
            }
            if (names.size() > 0) {
                dealSleepModeWhiteList(names, flag);
            }
        }
    }

    /**
     * Returns the live set; callers see later changes and can modify it.
     */
    public Set<Integer> getDelayUids() {
        return delayList;
    }

    /**
     * Only white and gray entries that resolve to app uids are reported; uninstalled packages are
     * skipped.
     */
    public List<Integer> getReportList() {
        List<Integer> list = new ArrayList<>();
        addList(list, pkgWhiteList);
        addList(list, pkgGrayList);
        return list;
    }

    public int getWallpaper() {
        return uidWallpaper;
    }

    /**
     * Checks run in this order, and the first match decides the result.
     */
    public boolean isAllowFreeze(int uid) {
        String pkg = MilletUidObserver.getPkgNameByUid(uid);
        // In cloud black mode, only cloud black packages may freeze and every other uid is
        // refused.
        if (mMilletMode == MilletUtils.CLOUD_BLACK_OPEN) {
            if (MilletUtils.getCloudBlackApps().contains(pkg)) {
                Log.d(TAG, "black uid = " + uid);
                return true;
            }
            Log.d(TAG, "black open mode uid = " + uid);
            return false;
        }
        if (MilletUtils.VERSION_TWO) {
            if (MilletUtils.isCtsPackage(uid, pkg, mContext)) {
                return false;
            }
        }
        // Non-app uids are never frozen, and neither are the current wallpaper, active VPN or IME
        // uids.
        if (uid >= Process.FIRST_APPLICATION_UID && uid <= Process.LAST_APPLICATION_UID) {
            if (uid == uidWallpaper || uid == uidVpnActive || uid == PowerKeeperManager.getInstance(mContext).getCurrentIME(UserHandle.getUserId(uid))) {
                Log.d(TAG, "ime uid =" + uid);
                return false;
            }
        } else {
            return false;
        }
        if (mBluetoothEvent != null && mBluetoothEvent.isBluetoothActive(uid)) {
            Log.d(TAG, "bluet uid =" + uid);
            return false;
        }
        if (isNotAllowFrozenMusic(uid)) {
            Log.d(TAG, "foreground uid =" + uid);
            return false;
        }
        // Cloud entries are checked by name as well as through the uid's shared packages.
        boolean isWhite = isIncludeDataWhite(uid) || mCloudWhiteList.contains(pkg);
        if (isWhite) {
            if (mCloudWhiteList.contains(pkg)) {
                Log.d(TAG, "white uid =" + uid);
            }
            return false;
        }
        boolean isBlack = isIncludeSystemBlack(uid);
        // On domestic builds blacklisted packages freeze, except one package, which freezes only
        // while the screen is not on.
        if (isBlack && !Build.IS_INTERNATIONAL_BUILD) {
            if ("com.google.android.gms".equals(pkg)) {
                if (mOldScreenState != Display.STATE_ON) {
                    return true;
                } else {
                    return false;
                }
            }
            return true;
        }
        // Domestic builds freeze any remaining non-system app.
        if (!Build.IS_INTERNATIONAL_BUILD) {
            return !MilletUidObserver.getIsSystemApp(uid);
        }
        // International builds spare packages with this prefix, locked apps and auto-start uids,
        // then freeze the remaining non-system apps.
        if (pkg != null && pkg.startsWith("com.google")) {
            return false;
        }
        if (ProcessManager.isLockedApplication(pkg, 0)) {
            Log.d(TAG, "isAllowFreeze lock uid=" + uid + " pkgName=" + pkg);
            return false;
        }
        if (MilletUidObserver.getAutoStartList().contains(uid)) {
            Log.d(TAG, "isAllowFreeze autostart uid=" + uid + " pkgName=" + pkg);
            return false;
        }
        return !MilletUidObserver.getIsSystemApp(uid);
    }

    public boolean isAllowSync(int uid,String callerPkgName) {
        return true;
    }

    /**
     * true means freezing is blocked. A null context or a uid with no processes blocks. One named
     * package is always allowed before the active check. Active uids block. With a foreground
     * service, music apps are allowed and others block; otherwise a download notification blocks.
     */
    public boolean isNotAllowFrozenMusic(int uid) {
        if (mContext == null) {
            return true;
        }
        int[] pids = MilletUtils.getPidsForUid(uid, mContext);
        if (pids.length == 0) {
            return true;
        }
        ArrayList<Integer> pidsList = new ArrayList<>();
        for (int pid : pids) {
            pidsList.add(pid);
        }
        List<Integer> fgids = MilletUtils.getHasForegroundService(pidsList);
        String pkgName = MilletUidObserver.getPkgNameByUid(uid);
        if (pkgName != null && ("com.taobao.taobao".equals(pkgName))) {
            if (fgids.size() > 0) {
                Log.d(TAG, "NotAllow uid=" + uid + " ret=" + MilletUtils.hasDownloadNotification(pkgName, uid));
            }
            return false;
        }
        if (isUidActive(uid)) {
            return true;
        }
        if (fgids.size() > 0 && pkgName != null) {
            if (musicApp.contains(pkgName)) {
                return false;
            }
            Log.d(TAG, "HasForegroundService or audio pkgName=" + pkgName);
            return true;
        } else if (MilletUtils.hasDownloadNotification(pkgName, uid)) {
            return true;
        }
        return false;
    }

    @Override
    public void onSleepMode(boolean enable) {
        Log.d(TAG, "onSleepMode start=" + enable);
        // true maps to state 1 (sleep entry) and false to state 2 (exit).
        dealSleepMode(enable ? 1 : 2);
    }

    /**
     * Handles the backup alarm and Bluetooth device-found broadcasts.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive " + action);

            if (ACTION_PKG_ALARM.equals(action)) {
                // Closing the window here lets the next delayed uid open a new one. The pending
                // what=12 is dropped and reposted at once, so the delayed uids are handled now
                // even if the earlier message already ran.
                pkgFirstTime = 0;
                Log.d(TAG, "onReceive send size=" + delayList.size());
                if (mHandler != null) {
                    mHandler.removeMessages(12);
                }
                thawedDelayList(0);
            } else if ("com.miui.powerkeeper_sleep_changed".equals(action)) {
                int state = intent.getIntExtra("state", -1);
                dealSleepMode(state);
            } else if (ACTION_BLUETOOTH_NOTIFY_APP_DEVICE_FOUND.equals(action)) {
                String blueName = intent.getStringExtra("thirty_apps_start");
                int event = intent.getIntExtra("event", -1);
                Log.d(TAG, "found blue name=" + blueName + " event=" + event);
                // A found device is repackaged as what=23; a missing or empty name is ignored.
                if (blueName != null && !blueName.isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("thirty_apps_start", blueName);
                    bundle.putInt("event", event);
                    bundle.putString("profile", "y");
                    Message msg = Message.obtain();
                    msg.what = 23;
                    msg.setData(bundle);
                    if (mHandler != null) {
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }
    };

    /**
     * Turns a screen-off broadcast into what=3; without a handler the broadcast is dropped.
     */
    private BroadcastReceiver mReceiverScreen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive " + intent.getAction());
            if (mHandler == null) {
                Log.d(TAG, "mReceiverScreen mHandler == null");
                return;
            }
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mHandler.sendEmptyMessage(3);
            }
        }
    };

    /**
     * The Bluetooth action is accepted only from senders holding the given permission.
     */
    public void registerScreenEvent() {
        IntentFilter we = new IntentFilter(ACTION_PKG_ALARM);
        mContext.registerReceiver(mReceiver, we);
        IntentFilter weBlue = new IntentFilter(ACTION_BLUETOOTH_NOTIFY_APP_DEVICE_FOUND);
        mContext.registerReceiver(mReceiver, weBlue, "miui.permission.USE_INTERNAL_GENERAL_API", null);
    }

    /**
     * Cancels both the alarm and the handler message before clearing, so neither fires for an
     * emptied list and the next delayed uid opens a fresh window.
     */
    public void resetDelayList() {
        cancelAlarm(ACTION_PKG_ALARM);
        if (mHandler != null) {
            mHandler.removeMessages(12);
        }
        delayList.clear();
        pkgFirstTime = 0;
    }

    /**
     * Display callbacks run on this handler. After 5 s, installed base whitelist packages go into
     * the power-save whitelist and this instance is registered for sleep mode.
     */
    public void setHandler(Handler mHandler, HandlerThread mThread) {
        this.mHandler = mHandler;
        DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        dm.registerDisplayListener(new MyDisplayListener(), mHandler);
        this.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<String> packages = MilletUidObserver.getAllPackages();
                packages.retainAll(mDataWhiteList);
                dealSleepModeWhiteList(packages, true);
                SleepModeControllerNew smcn = SleepModeControllerNew.init(mContext);
                if (smcn != null) {
                    smcn.registerSleepListener(MilletPolicy.this);
                }
            }
        }, 5000L);
        mBluetoothEvent = BluetoothEvent.getInstance(mContext, this.mHandler);
    }

    /**
     * Toggles pkg in the white or gray list. A bundle with the uid and add 1 or -1 is returned
     * only when the list changed and the uid is in the app range; otherwise null. Example: adding
     * a package already present returns null. The list change stays even if the uid lookup fails.
     */
    public Bundle setList(boolean isWhite, String pkg, boolean add) {
        PackageManager pm = mContext.getPackageManager();
        List<String> listName = isWhite ? pkgWhiteList : pkgGrayList;
        boolean changed = false;
        Bundle bundle = new Bundle();

        boolean remove = listName.contains(pkg);

        if (add && !remove) {
            listName.add(pkg);
            changed = true;
        }
        if (!add && remove) {
            listName.remove(pkg);
            changed = true;
        }

        if (changed) {
            try {
                int uid = PackageManagerCompat.getPackageUidAsUser(pm, pkg, mContext.getUserId());
                if (uid >= Process.FIRST_APPLICATION_UID) {
                    bundle.putInt("uid", uid);
                    bundle.putInt("add",add ? 1: -1);
                    return bundle;
                }
            } catch (PackageManager.NameNotFoundException ex) {
                return null;
            } catch (Exception e) {
                Log.e(TAG, "setList name=" + pkg, e);
            }
        }
        return null;
    }

    /**
     * Read by isAllowFreeze; CLOUD_BLACK_OPEN limits freezing to cloud black apps.
     */
    public void setScreenOffMilletMode(int mode) {
        mMilletMode = mode;
        Log.d(TAG, "setScreenOffMilletMode mode=" + mode);
    }

    /**
     * Tracks the default display's state and drives screen-off and screen-on work.
     */
    private class MyDisplayListener implements DisplayManager.DisplayListener {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            int mNewScreenState = mDisplay.getState();
            if (MilletHandler.DEBUG && (mNewScreenState == Display.STATE_ON || mNewScreenState == Display.STATE_OFF)) {
                Slog.d(TAG, "onDisplayChanged new=" + mNewScreenState);
            }
            if (mHandler == null) {
                return;
            }
            // Every new state is recorded, including doze states, so a return to ON after doze
            // still counts as a change. OFF refreshes wallpaper, VPN and Bluetooth state and then
            // posts what=3 after 1 s; ON posts what=2 at once.
            if (mNewScreenState != mOldScreenState) {
                mOldScreenState = mNewScreenState;
                if (mNewScreenState == Display.STATE_OFF) {
                    checkState();
                    mHandler.sendEmptyMessageDelayed(3, 1000L);
                } else if (mNewScreenState == Display.STATE_ON) {
                    mHandler.sendEmptyMessage(2);
                }
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

    }
}
