/*
 * Holds shared state and logic for one bright-mode app scenario: the installed packages that
 * belong to it, the foreground package when it is one of them, and market download packages to
 * spare. Subclass constructors set mScenarioName and then call whiteAppsInit to fill
 * mSceCurrentPackages. updateForegroundActivity tracks the foreground app and canFreezePkg decides
 * whether a uid may be frozen. controlScenaroApp turns on broadcast and wakelock restrictions for
 * a uid, and restoreCtrl lifts them for one uid or for each uid FreezeBinder reports. App lists
 * and enable flags come from the BrightMode singleton; getAllValidApps filters running apps
 * through other scenarios found via the controller.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.util.ArraySet;
import android.util.Log;

import com.miui.powerkeeper.controller.BroadcastController;
import com.miui.powerkeeper.millet.BluetoothEvent;
import com.miui.powerkeeper.millet.FreezeBinder;
import com.miui.powerkeeper.millet.MilletPolicy;
import com.miui.powerkeeper.millet.MilletUidObserver;
import com.miui.powerkeeper.millet.MilletUtils;
import com.miui.powerkeeper.utils.PackageUtil;
import com.miui.powerkeeper.utils.PowerKeeperPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * miui场景处理基类.
 */

public class BrightScenarioBase {
    public static String mCommonKey = "com";
    /**
     * Static, so every scenario instance shares it; it is reassigned in canFreezePkg and
     * updateForegroundActivity and cleared when the foreground app falls outside a scenario.
     */
    private static Set<String> mDownloadPkgs = new HashSet<String>();
    public String TAG = "BrightScenarioBase";
    /**
     * Installed packages of this scenario, filled by whiteAppsInit and reInit and kept current by
     * dealPackageAddRemove.
     */
    protected Set<String> mSceCurrentPackages = new HashSet<String>();

    /**
     * Packages canFreezePkg refuses to freeze, whichever scenario asks.
     */
    private static List<String> preloadWhiteApps = new ArrayList<String>(Arrays.asList(
            "com.miui.newhome", "com.mfashiongallery.emag", "com.miui.mediaeditor",
            "com.miui.weather2", "com.xiaomi.scanner"));
    private String mCurrentPkg = null;      //current foreground activity's package name
    private MilletPolicy mPolicy = null;    //control freeze or not
    protected String mScenarioName = null;  //current scenroio's name(game, video...)
    private Context mContext = null;
    /**
     * Evaluated during base construction with the base TAG value, before a subclass replaces TAG.
     */
    private boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG) || Build.IS_DEBUGGABLE;
    boolean mUseHardConfig = false;
    private boolean isEnabled = false;      //default enabled state of this scenario

    private boolean isInitBroadcast = false;  //if init broadcast controller
    private BrightController mBrightCtrl = null;
    private BroadcastController mBroadcastCtrl = null;

    public BrightScenarioBase(MilletPolicy policy, Context context, boolean isEnabled, BrightController ctrl) {
        mPolicy = policy;
        mContext = context;
        mBrightCtrl = ctrl;
        this.isEnabled = isEnabled;
    }

    /**
     * Returns true, meaning the built-in list is used, when BrightMode has no scenario apps at all
     * or none under mScenarioName; false when a configured entry exists.
     */
    private boolean getConfig() {
        if (BrightMode.getInstance(mContext).getScenarioApps().size() == 0) {
            return true;
        } else {
            if (BrightMode.getInstance(mContext).getScenarioApps().get(mScenarioName) == null) {
                return true;
            }
        }
        return false;
    }

    public void calculateCpuInfo() {
    }

    /**
     * Checks run in order and any veto returns false: resolve the package from the uid; exclude
     * the launcher, the current foreground package, the preload list and downloading packages;
     * then top-app, webview-sandbox and policy vetoes; then the widget or include check; finally
     * require an app uid and reject system apps unless persist.sys.millet.brightsystem is true.
     */
    protected boolean canFreezePkg(String pkg, int uid) {
        if (pkg == null) {
            pkg = PackageUtil.getPackageNameByUid(mContext, uid);
            // A missing or short name is only logged and the uid range decides: uid 10123 with no
            // name continues with pkg still null, uid 1000 returns false.
            if (pkg == null || pkg.length() < 8) {
                Log.d(TAG, "canFreezePkg pkg: " + pkg + " uid=" + uid);
                if (uid < 10000 || uid > 19999) {
                    return false;
                }
            }
        }

        if (MilletUtils.VERSION_TWO) {
            // Under VERSION_TWO the download set is refetched from the controller on every call,
            // replacing the shared static set.
            mDownloadPkgs = mBrightCtrl.getDownPkg();
        }

        if (pkg != null && (pkg.equals("com.miui.home")
                || pkg == mCurrentPkg 
                || preloadWhiteApps.contains(pkg) 
                || mDownloadPkgs.contains(pkg))) 
        {
            if (mDownloadPkgs.contains(pkg)) {
                Log.d(TAG, "download = " + mDownloadPkgs.toString() + " uid=" + uid);
            }
            
            return false;
        }

        if (MilletUtils.isTopApp(uid)
                || MilletUtils.isWebviewSandboxUid(uid)
                || (!mPolicy.isAllowFreeze(uid))) {
            return false;
        }

        // VERSION_TWO vetoes widget uids; otherwise a known package must pass
        // BrightMode.isAppInclude.
        if (MilletUtils.VERSION_TWO) {
            if (MilletUtils.isWidget(uid)) {
                return false;
            }
        } else if (pkg != null) {
            if (!BrightMode.getInstance(mContext).isAppInclude(pkg)) {
                return false;
            }
        }

        boolean contol_system = SystemProperties.getBoolean("persist.sys.millet.brightsystem", false);

        // Only uids 10000 through 19999 can be frozen, so 10123 passes while 1000 or 20050 return
        // false.
        if (uid >= 10000 && uid <= 19999) {
            if (!contol_system) {
                if (MilletUidObserver.getIsSystemApp(uid)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Broadcast restriction applies only when BrightMode's mode is 0. Uids whose package is in
     * MilletPolicy.MESSAGE_APPS get MilletUtils' restricted action list; all others get null.
     * Under VERSION_TWO the uid's wakelocks are blocked whatever the mode.
     */
    public void controlScenaroApp(int uid) {
        if (BrightMode.getInstance(mContext).getBrightMode() == 0) {
            if (!isInitBroadcast) {
                // The flag is set before the lookup, so a null controller is not fetched again on
                // later calls.
                isInitBroadcast = true;
                if (mBroadcastCtrl == null) {
                    mBroadcastCtrl = mBrightCtrl.getFrzCtrl().getPowerKeeperManager().getBroadcastController();
                }
    
                if (mBroadcastCtrl == null) {
                    Log.d(TAG, "controlScenaroAPp mBroadcast null");
                } else {
                    mBroadcastCtrl.checkWhetstoneAMProxy(true);
                }
            }
    
            if (DEBUG) {
                if (MilletUtils.VERSION_TWO) {
                    Log.d(TAG, "controlScenaroApp uid =" + uid);
                }
            }
    
            if (mBroadcastCtrl != null) {
                mBroadcastCtrl.setBroadcastControlStat(uid, true);
                String pkg = MilletUidObserver.getPkgNameByUid(uid);
                if (pkg != null && MilletPolicy.MESSAGE_APPS.contains(pkg)) {
                    mBroadcastCtrl.setBroadcastRestrict(uid, MilletUtils.getRestrictActions());
                } else {
                    mBroadcastCtrl.setBroadcastRestrict(uid, null);
                }
            }
        }
        
        if (MilletUtils.VERSION_TWO) {
            mBrightCtrl.getFrzCtrl().updateWakelockBlockedUid(uid, true);
        }
    }

    /**
     * when new app installed or uninstall.
     */
    public void dealPackageAddRemove(String pkg, boolean add) {
        // Only packages listed for this scenario in BrightMode change mSceCurrentPackages; other
        // packages, or a scenario with no entry, are ignored.
        BrightMode m = BrightMode.getInstance(mContext);

        if (!m.getScenarioApps().containsKey(mScenarioName)) {
            return;
        }

        if (!m.getScenarioApps().get(mScenarioName).contains(pkg)) {
            return;
        }

        if (add) {
            mSceCurrentPackages.add(pkg);
        } else {
            mSceCurrentPackages.remove(pkg);
        }
    }

    /**
     * Retrieve running apps (uid to pkg), without the apps of forbidden scenarios.
     */
    public Map<Integer, String> getAllValidApps() {
        Map<Integer, String> tasks = MilletUtils.getRunningApp(mContext);
        // Entries are removed in place, so the map returned is the one MilletUtils built, minus
        // forbidden apps.
        forbidFreezeScenario(tasks);

        return tasks;
    }

    /**
     * Log a stack trace when there is no current foreground package.
     */
    public void getAppCpuInfo() {
        if (mCurrentPkg == null) {
            Log.d(TAG, "currentpkg null",
                    new RuntimeException("info"));
        }
    }

    public boolean getEnabled() {
        // A BrightMode value overrides the constructor default: 1 enables, any value other than -1
        // disables, and -1 falls back to isEnabled.
        int enabled = BrightMode.getInstance(mContext).getScenarioEnable(mScenarioName);
        if (enabled != -1) {
            return enabled == 1;
        }

        return isEnabled;
    }

    /**
     * Packages of this scenario that must not be frozen.
     */
    protected Set<String> getForbidApps(String scenarioName) {
        // Returns the live installed set itself, not a copy.
        return getSceCurrentPackages();
    }

    public Set<String> getSceCurrentPackages() {
        return mSceCurrentPackages;
    }

    public String getScenarioName() {
        return mScenarioName;
    }

    /**
     * if the package belongs to this scenario, return true.
     */
    public boolean includeInScenario(String pkg) {
        return mSceCurrentPackages.contains(pkg);
    }

    /**
     * Rebuilds mSceCurrentPackages from BrightMode's list, keeping only installed third-party
     * apps. The set is cleared first, so a scenario with no entry ends up empty.
     */
    public void reInit() {
        Map<String, Set<String>> apps = BrightMode.getInstance(mContext).getScenarioApps();

        mSceCurrentPackages.clear();
        ArraySet<String> allThirdApps = PowerKeeperPackageManager.getInstalledThirdPartApps();
        if (apps.get(mScenarioName) == null) {
            return;
        }

        for (String str : apps.get(mScenarioName)) {
            if (!allThirdApps.contains(str)) {
                continue;
            }
            mSceCurrentPackages.add(str);
        }
    }

    /**
     * Dispatches each uid through restoreCtrl(int), so subclass overrides run for every uid
     * FreezeBinder returns.
     */
    public void restoreCtrl() {
        calculateCpuInfo();

        int[] uids = FreezeBinder.getInstance().getFrozenUids(1);
        Log.d(TAG, "restroCtrl len=" + uids.length);
        if (uids.length > 0) {
            for (int uid : uids) {
                restoreCtrl(uid);
            }
        }
    }

    /**
     * Reverses controlScenaroApp for one uid: broadcast control is turned off if a controller was
     * obtained, and under VERSION_TWO its wakelocks are unblocked.
     */
    public void restoreCtrl(int uid) {
        if (DEBUG) {
            if (MilletUtils.VERSION_TWO) {
                Log.d(TAG, "restoreCtrl uid = " + uid);
            }
        }

        if (mBroadcastCtrl != null) {
            mBroadcastCtrl.setBroadcastControlStat(uid, false);
        }

        if (MilletUtils.VERSION_TWO) {
            mBrightCtrl.getFrzCtrl().updateWakelockBlockedUid(uid, false);
        }
    }

    /**
     * when app changed, it  will be called.
     */
    public boolean updateForegroundActivity(String pkg) {
        // Returns true when pkg is an installed package of this scenario, recording it as current,
        // asking BluetoothEvent to check state and reloading the market download set; otherwise
        // the download set is emptied and no package is current.
        boolean bFront = false;

        if (includeInScenario(pkg)) {
            //if foreground app in current scenario
            mCurrentPkg = pkg;

            BluetoothEvent.getInstance(mContext, null).checkState();
            mDownloadPkgs = MilletUtils.getMarketDownloadNotification(mContext);
            if (mDownloadPkgs.size() > 0) {
                Log.d(TAG, "downloading: " + mDownloadPkgs);
            }

            bFront = true;
        } else {
            //if foreground app not in current applist
            mDownloadPkgs.clear();
            mCurrentPkg = null;
        }

        return bFront;
    }

    /**
     * With no configured entry, a fresh set is stored in BrightMode under scene and filled from
     * the comma list, so "a,b" yields {a,b}. With a configured entry, that set replaces the list.
     * Either way only installed third-party apps enter mSceCurrentPackages.
     */
    protected void whiteAppsInit(String scene, String apps) {
        mUseHardConfig = getConfig();
        ArraySet<String> allThirdApps = PowerKeeperPackageManager.getInstalledThirdPartApps();
        String[] appss = apps.split(",");

        Map<String, Set<String>> appMap = BrightMode.getInstance(mContext).getScenarioApps();
        if (mUseHardConfig) {
            //  put config apps into scenario
            appMap.put(scene, new HashSet<String>());
        } else {
            //convert config apps to array
            Set<String> appSet = appMap.get(scene);
            if (appSet == null) {
                return;
            }
            appss = appSet.toArray(new String[appSet.size()]);
        }

        for (int i = 0; i < appss.length; i++) {
            if (mUseHardConfig) {
                appMap.get(scene).add(appss[i]);
            }

            if (allThirdApps.contains(appss[i])) {
                //here judge current scenario package installed or not
                mSceCurrentPackages.add(appss[i]);
            }
        }

        if (DEBUG) {
            Log.d(TAG, "whiteAppsInit name=" + scene + " current =" + mSceCurrentPackages.toString()
                + " apps=" + apps);
        }
    }

    /**
     * For each forbidden scenario name from BrightMode, finds the matching scenario in the
     * controller's list and takes its forbid apps. It then removes every uid whose package is in
     * that set or is this instance's current package. Names with no matching scenario or an empty
     * set are skipped.
     */
    private void forbidFreezeScenario(Map<Integer, String> scenarioApps) {
        Set<String> forbidScenarios = BrightMode.getInstance(mContext).getForbidTypes();

        for (String scenario : forbidScenarios) {
            BrightScenarioBase forbidScenario = null;

            List<BrightScenarioBase> scenarios = mBrightCtrl.getScenarioList();
            for (BrightScenarioBase base : scenarios) {
                if (scenario.equals(base.mScenarioName)) {
                    forbidScenario = base;
                    break;
                }
            }

            if (forbidScenario == null) {
                continue;
            }

            Set<String> pkgs = forbidScenario.getForbidApps(scenario);
            if (pkgs == null || pkgs.size() == 0) {
                continue;
            }

            // Removing through the iterator lets the map shrink while being walked without a
            // ConcurrentModificationException.
            Iterator<Map.Entry<Integer, String>> e = scenarioApps.entrySet().iterator();
            String app = null;
            while (e.hasNext()) {
                app = MilletUidObserver.getPkgNameByUid(e.next().getKey());
                if (app == mCurrentPkg || pkgs.contains(app)) {
                    e.remove();
                    if (DEBUG) {
                        Log.d(TAG, "forbidFreeze remove: " + app);
                    }
                }
            }
        }
    }
}
