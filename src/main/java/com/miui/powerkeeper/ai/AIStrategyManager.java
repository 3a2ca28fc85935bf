/*
 * Turns predicted-app bundles into a throttled chain of activity preloads run on the shared
 * background thread. preloadApps filters the bundle by rank and probability and maps each package
 * to a launcher component through AppPredict's package-to-activity map. It then posts the whole
 * list to PreloadHandler, which pops one component per message and re-posts the remainder to
 * itself. The chain ends when the list empties, when mColdPreloadCount successes are reached, or
 * when cancelPreloadActivity removes the pending message. SetContext must be called before
 * preloadApps, because the package lookup and the usage-stats query both use the stored context.
 */
package com.miui.powerkeeper.ai;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.utils.PowerLog;
import com.miui.powerkeeper.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.PatternSyntaxException;

public class AIStrategyManager {
    private static final String TAG = "AppPredict_AIStrategyManager";
    private static final int MSG_PRELOAD_ACTIVITY = 0;
    private static final int MSG_PRELOAD_PROC = 1;
    private static final int MSG_UPDATE_SPLASH_PKG = 2;

    private Context mContext;
    /**
     * Rank cut-off used by preloadApps; while it is 0 no bundle entry is taken.
     */
    private int mPreloadAppsCount = 0;
    /**
     * Minimum probability an entry needs; at 0.0 any non-negative parsed value passes.
     */
    private double mPreloadProb = 0.0d;
    /**
     * Limit on successful preloads per chain, checked by the handler before each candidate.
     */
    private int mColdPreloadCount = 2;
    private boolean mIsIgnoreMemory = false;
    private int mColdPreloadDoneCount = 0;
    private PreloadHandler mPreloadHandler = null;
    /**
     * volatile because preloadApps resets it on the calling thread while the handler increments it
     * on the background thread.
     */
    private volatile int mPreloadActivityCount = 0;
    private ArrayList<String> mSplashPkgList = new ArrayList<String>();

    /**
     * Runs on the background looper, so every chain step and every splash-list update happen one
     * after another on that single thread.
     */
    public class PreloadHandler extends Handler {
        public PreloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PRELOAD_ACTIVITY:
                    // The same LinkedList travels through every re-posted message, so each pop
                    // permanently consumes one entry; an empty or missing list ends the chain.
                    LinkedList<ComponentName> preloadList = (LinkedList<ComponentName>) msg.obj;
                    if (preloadList == null || preloadList.size() <= 0) {
                        if (PowerLog.V)
                            PowerLog.v(TAG, "handleMessage MSG_PRELOAD_ACTIVITY preloadList.size = 0, stop preload");
                        return;
                    }
                    if (PowerLog.V)
                        PowerLog.v(TAG, "handleMessage MSG_PRELOAD_ACTIVITY preloadList.size:" + preloadList.size());
                    ComponentName comp = preloadList.pop();
                    String pkg = comp.getPackageName();
                    if (comp == null || TextUtils.isEmpty(pkg)) {
                        if (PowerLog.V)
                            PowerLog.v(TAG, "handleMessage MSG_PRELOAD_ACTIVITY comp == null, do not preload");
                        mPreloadHandler.sendMessage(mPreloadHandler.obtainMessage(MSG_PRELOAD_ACTIVITY, preloadList));
                        return;
                    }

                    // A splash package is skipped, but the chain moves on to the next entry at
                    // once.
                    if (mSplashPkgList.contains(pkg)) {
                        if (PowerLog.V)
                            PowerLog.v(TAG, "handleMessage MSG_PRELOAD_ACTIVITY pkg:" + pkg + ", in splashPkgList, don't preload");
                        mPreloadHandler.sendMessage(mPreloadHandler.obtainMessage(MSG_PRELOAD_ACTIVITY, preloadList));
                        return;
                    } else {
                        if (PowerLog.V)
                            PowerLog.v(TAG, "handleMessage MSG_PRELOAD_ACTIVITY pkg:" + pkg + ",not in splashPkgList");
                    }

                    // Counts successes since preloadApps last reset the counter; once the limit is
                    // reached, the entry just popped is discarded and nothing is re-posted, which
                    // drops the rest of the list.
                    if (mPreloadActivityCount < mColdPreloadCount) {
                        // Only packages that the usage stats show launched at least once in the
                        // last day qualify; packages absent from that map or with a zero count are
                        // skipped.
                        HashMap<String, Integer> map = AppPredictUtils.getStatsList(mContext);
                        if (map.containsKey(pkg)) {
                            if (map.get(pkg) > 0) {
                                if (preloadActivity(comp)) {
                                    if (PowerLog.V)
                                        PowerLog.v(TAG, "handleMessage MSG_PRELOAD_ACTIVITY pkg:" + pkg + ", preload success");
                                    mPreloadActivityCount++;
                                    // After a success the next step waits
                                    // persist.sys.preload_interval_s seconds (15 by default, so
                                    // 15000 ms); skipped or failed entries re-post with no delay
                                    // and are drained back to back.
                                    int joitIntervalS = SystemProperties.getInt("persist.sys.preload_interval_s", 15);
                                    mPreloadHandler.sendMessageDelayed(mPreloadHandler.obtainMessage(MSG_PRELOAD_ACTIVITY, preloadList), joitIntervalS * 1000);
                                } else {
                                    if (PowerLog.V)
                                        PowerLog.v(TAG, "handleMessage MSG_PRELOAD_ACTIVITY pkg:" + pkg + ", preload fail");
                                    mPreloadHandler.sendMessage(mPreloadHandler.obtainMessage(MSG_PRELOAD_ACTIVITY, preloadList));
                                }
                            } else {
                                if (PowerLog.V)
                                    PowerLog.v(TAG, "handleMessage MSG_PRELOAD_ACTIVITY pkg:" + pkg + ", launchCount == 0, do not preload");
                                mPreloadHandler.sendMessage(mPreloadHandler.obtainMessage(MSG_PRELOAD_ACTIVITY, preloadList));
                            }
                        } else {
                            if (PowerLog.V)
                                PowerLog.v(TAG, "handleMessage MSG_PRELOAD_ACTIVITY pkg:" + pkg + ", not found in PKG2LaunchCountMap, do not preload");
                            mPreloadHandler.sendMessage(mPreloadHandler.obtainMessage(MSG_PRELOAD_ACTIVITY, preloadList));
                        }
                    } else {
                        if (PowerLog.V)
                            PowerLog.v(TAG, "handleMessage MSG_PRELOAD_ACTIVITY pkg:" + pkg + ", has preload " + mPreloadActivityCount + ", stop preload");
                        return;
                    }
                    break;
                case MSG_UPDATE_SPLASH_PKG:
                    // Needs a string of more than two characters; the first character and the
                    // final two are cut off, the rest is split on commas, and the trimmed pieces
                    // replace the previous list; shorter input leaves the list unchanged.
                    String splashPkgList = (String) msg.obj;
                    if (!TextUtils.isEmpty(splashPkgList) && splashPkgList.length() > 2) {
                        if (PowerLog.V)
                            PowerLog.v(TAG, "handleMessage MSG_UPDATE_SPLASH_PKG：" + splashPkgList);
                        String spilt = ",";
                        try {
                            final String items[] = splashPkgList.substring(1, splashPkgList.length() - 2).split(spilt);
                            if (items == null || items.length <= 0) {
                                return;
                            }
                            mSplashPkgList.clear();
                            for (String pack : items) {
                                mSplashPkgList.add(pack.trim());
                            }
                            if (PowerLog.V)
                                PowerLog.v(TAG, "handleMessage MSG_UPDATE_SPLASH_PKG mSplashPkgList：" + mSplashPkgList.toString());
                        } catch (PatternSyntaxException ex) {
                            Log.w(TAG,"handleMessage MSG_UPDATE_SPLASH_PKG PatternSyntaxException ex:" + ex.getMessage());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Private so that Holder's static field is the only instance, created when getInstance first
     * touches Holder.
     */
    private AIStrategyManager() {
        mPreloadHandler = new PreloadHandler(BackgroundThread.getHandler().getLooper());
    }

    public static AIStrategyManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Preloading goes ahead only when Utils.getMemoryIndex() reports at least 4; below that
     * preloadApps returns before reading the bundle.
     */
    private boolean isPreloadAppsAllow() {
        if (Utils.getMemoryIndex() >= 4) {
            return true;
        } else {
            if (PowerLog.V)
                PowerLog.v(TAG,"isPreloadAppsAllow not allow, mem:" + Utils.getMemoryIndex());
            return false;
        }
    }

    private boolean preloadActivity(ComponentName comp) {
        if (PowerLog.V)
            PowerLog.v(TAG,"preloadActivity comp:" + comp);
        // Builds a MAIN/LAUNCHER intent aimed at the given component.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(comp);
        intent.setFlags(0x00200000);
        return false;
    }

    public void SetContext(Context context) {
        mContext = context;
    }

    /**
     * Each chain step exists only as the next queued message, so removing it ends the chain and
     * drops the remaining list.
     */
    public void cancelPreloadActivity() {
        mPreloadHandler.removeMessages(MSG_PRELOAD_ACTIVITY);
    }

    /**
     * Splash-ad packages were announced: the pending preload chain is dropped so that none of
     * them starts behind the ad.
     */
    public void cancelPreloadSplashAppActivity(ArrayList<String> pkgList) {
        if (pkgList != null && !pkgList.isEmpty()) {
            cancelPreloadActivity();
        }
    }

    /**
     * Replaces the splash list on the handler thread, which is where it is read.
     */
    public void setSlashPkgList(ArrayList<String> pkgList) {
        // The copy is taken on the caller's thread, so later changes to pkgList do not reach the
        // handler; a null pkgList throws here.
        final ArrayList<String> pkgs = new ArrayList<>(pkgList);
        mPreloadHandler.post(() -> {
            mSplashPkgList.clear();
            mSplashPkgList.addAll(pkgs);
        });
    }

    public int getColdPreloadCount() {
        return mColdPreloadCount;
    }

    public int getColdPreloadDoneCount() {
        return mColdPreloadDoneCount;
    }

    public boolean getIsIgnoreMemory() {
        return mIsIgnoreMemory;
    }

    public int getPreloadActivityCount() {
        return mPreloadActivityCount;
    }

    public int getPreloadAppsCount() {
        return mPreloadAppsCount;
    }

    public PreloadHandler getPreloadHandler() {
        return mPreloadHandler;
    }

    public double getPreloadProb() {
        return mPreloadProb;
    }

    /**
     * Returns the handler-owned list itself, not a copy.
     */
    public ArrayList<String> getSplashPkgList() {
        return mSplashPkgList;
    }

    public void predictAppWontUse(String[] pkgs) {
    }

    /**
     * Bundle keys are the 1-based ranks "1", "2", … and each holds {package, probability}. Only
     * the first mPreloadAppsCount ranks are considered. Example with count 2 and prob 0.5:
     * "1"={a,"0.7"} is kept, "2"={b,"0.3"} is dropped, and "3" is never examined.
     */
    public void preloadApps(Bundle bundle) {
        if(!isPreloadAppsAllow()){
            return;
        }

        List<String> list = new ArrayList<>();
        int len = bundle.size();

        for (int i = 0; i < len; i++) {
            int ii = i + 1;
            String bundleStr[] = bundle.getStringArray(ii + "");
            if (bundleStr != null && bundleStr.length == 2 && i < mPreloadAppsCount) {
                if (PowerLog.V)
                    PowerLog.v(TAG,"preloadApps:" + ii + ": " + bundleStr[0] + ", " + bundleStr[1]);
                try {
                    // A probability that fails to parse drops only that entry; arrays that are not
                    // exactly two long are skipped silently.
                    if (Float.valueOf(Float.parseFloat(bundleStr[1])).floatValue() >= mPreloadProb) {
                        list.add(bundleStr[0]);
                    } else if (PowerLog.V)
                        PowerLog.v(TAG,"preloadApps:" + bundleStr[0] + ":" + bundleStr[1] + " < " + mPreloadProb + ", drop");

                } catch (NumberFormatException ex) {
                    Log.w(TAG,"preloadApps NumberFormatException ex:" + ex.getMessage());
                }
            }
        }

        List<String> pkgList = list;
        if (list.size() > 0) {
            mContext.getPackageManager();
            ConcurrentHashMap<String, String> pkgName2Activity = AppPredict.getAppPredictInstance().getAIPreloadPKG2Activity();
            LinkedList<ComponentName> preloadList = new LinkedList<ComponentName>();

            for (String pkg : pkgList) {
                if (pkgName2Activity != null && pkgName2Activity.containsKey(pkg)) {
                    String activity = pkgName2Activity.get(pkg);
                    // Names starting with a dot are relative to the package: "com.a" with ".Main"
                    // becomes "com.a.Main".
                    if (activity.startsWith(".")) {
                        activity = pkg + activity;
                    }
                    ComponentName comp = new ComponentName(pkg, activity);
                    preloadList.add(comp);
                } else {
                    if (PowerLog.V)
                        PowerLog.v(TAG,"preloadApps pkg not in pkg2ActivityMap:" + pkg + ", pkg.len:" + pkg.length());
                }
            }

            // A new prediction replaces any running chain: the pending step is removed and the
            // counter restarts at 0 before the list is posted 2000 ms later. If no package had a
            // mapped activity, the list is empty and the first step ends at once.
            mPreloadHandler.removeMessages(MSG_PRELOAD_ACTIVITY);
            mPreloadActivityCount = 0;
            mPreloadHandler.sendMessageDelayed(mPreloadHandler.obtainMessage(MSG_PRELOAD_ACTIVITY, preloadList), 2 * 1000);
        } else if (PowerLog.V)
            PowerLog.v(TAG,"preloadApps no apps to preload");
    }

    public void setColdPreloadCount(int i) {
        mColdPreloadCount = i;
    }

    public void setColdPreloadDoneCount(int i) {
        mColdPreloadDoneCount = i;
    }

    public void setIsIgnoreMemory(boolean b) {
        mIsIgnoreMemory = b;
    }

    public void setPreloadActivityCount(int i) {
        mPreloadActivityCount = i;
    }

    public void setPreloadAppsCount(int i) {
        mPreloadAppsCount = i;
    }

    public void setPreloadProb(double d) {
        mPreloadProb = d;
    }

    private static final class Holder {
        private static AIStrategyManager INSTANCE = new AIStrategyManager();
    }
}
