/*
 * Measures how much battery current the home screen draws under the current theme and reports
 * themes that draw more than a per-type limit. The theme is loaded from a content provider on the
 * handler thread and parsed into a ThemeInfo; onNotify, focus-window, motion and freeform
 * callbacks then decide when the launcher is steadily in front. maybeStartTrack posts a delayed
 * message that starts a background thread sampling current and brightness once a second, while CPU
 * and GPU time are read at the start and end. stopTrack turns the run into a ThemeInfo and passes
 * it to maybeUpload, which counts uploads and failures per theme id and writes finished ids to a
 * history file.
 */
package com.miui.powerkeeper.siming.shaosi;

import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.display.BrightnessInfo;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.ArrayMap;

import com.android.internal.display.BrightnessSynchronizer;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.batterylife.BLUtils;
import com.miui.powerkeeper.batterylife.systeminfo.CpuStatus;
import com.miui.powerkeeper.event.EventMonitor;
import com.miui.powerkeeper.tracker.TrackerManager;
import com.miui.powerkeeper.utils.FileUtil;
import com.miui.powerkeeper.utils.PackageUtil;
import com.miui.powerkeeper.utils.SharedPrefUtil;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import common.SiSwitch;
import common.log.SmLog;
import miui.app.IFreeformCallback;
import miui.app.MiuiFreeFormManager;
import miui.process.ForegroundInfo;
import registry.SiRegistry;

public class ThemeMonitorM extends BaseMonitor {
    private boolean mUploadDone;
    /**
     * Set from the moment maybeStartTrack posts a start message until stopTrack runs, so a second
     * schedule is refused while one is pending or running.
     */
    private volatile boolean mSamplingScheduled;
    /**
     * Running sum of battery current readings; divided by mSampleCount to get the average.
     */
    private double mTotalCurrent;
    private int mSampleCount;
    private int mBrightnessSum;
    private int mBrightnessCount;
    /**
     * True while a sampling run is active; the sampling thread polls it to know when to stop, and
     * stopTrack checks it to decide whether there is a run to finish.
     */
    private boolean mTracking;
    private long mTrackStartTime;
    private long mGpuTimeStart;
    private final FrameInfo mFrameInfo;
    /**
     * Holds start CPU times between startTracking and finishSampling; empty means the next
     * sampleProcessInfos call records start values.
     */
    private final ArrayList<ProcessInfo> mProcessInfos;
    private final ArrayList<ThemeInfo> mThemeInfoList;
    /**
     * Per theme id counts of successful and failed uploads; the entry is removed once the theme is
     * recorded as finished.
     */
    private final HashMap<String, UploadInfo> mUploadMap;
    /**
     * In-memory copy of theme ids already found in, or written to, the history file, so repeat
     * checks skip the file read.
     */
    private final ArrayList<String> mFinishedThemeIds;
    /**
     * True while the freeform callback and focus-window callback are registered for the current
     * launcher visit.
     */
    private volatile boolean mFreeformMonitoring;
    // 表示除了 freeform 之外的情况导致Launcher不在Top
    private volatile boolean mLauncherNotOnTop;
    /**
     * True while at least one freeform stack is shown on display 0; blocks canTrack.
     */
    private volatile boolean mInFreeform;
    private ForegroundInfo mForegroundInfo;
    private ThemeInfo mCurrentThemeInfo;
    /**
     * Wall-clock time of the last finished run; together with mMinInterval it rate-limits new
     * runs.
     */
    private long mLastSampled;
    /**
     * Minimum gap in ms between runs: 20 minutes normally, 10 s in lite mode, raised to 2 hours or
     * 30 s after a successful upload.
     */
    private long mMinInterval;
    private boolean mCharging;
    /**
     * Raw drm string from the theme provider, kept only in lite mode and shown by dump.
     */
    private String mDrmFile;
    private int mScreenOffTimeout;

    /**
     * Static id of the newest start message; startTracking ignores any message whose id no longer
     * matches.
     */
    private static int taskStartId = 0;
    private final EventMonitor.EventCallback mEventCallback = this::onEventNotify;
    private final IWhetstoneActivityManager mWhetstoneAm =
            IWhetstoneActivityManager.Stub.asInterface(ServiceManager.getService("whetstone.activity"));
    /**
     * Rechecks all freeform stacks on display 0 after each change: none left, or exactly one left
     * with action 3 or 5, counts as out of freeform and may restart tracking; anything else stops
     * the run.
     */
    private final IFreeformCallback mFreeformCallback = new IFreeformCallback.Stub() {
        public void dispatchFreeFormStackModeChanged(int action, MiuiFreeFormManager.MiuiFreeFormStackInfo stackInfo) throws RemoteException {
            SmLog.debug("SM_S_ThemeMonitorN", "dispatchFreeFormStackModeChanged i=" + action);
            List<MiuiFreeFormManager.MiuiFreeFormStackInfo> stacks = MiuiFreeFormManager.getAllFreeFormStackInfosOnDisplay(0);
            SmLog.debug("SM_S_ThemeMonitorN", "dispatchFreeFormStackModeChanged stack size=" + stacks.size());
            if (stacks.isEmpty()) {
                mInFreeform = false;
                maybeStartTrack();
            } else if ((action == 3 || action == 5) && stacks.size() == 1) {
                mInFreeform = false;
                maybeStartTrack();
            } else {
                mInFreeform = true;
                stopTrackNow();
            }
        }
    };

    /**
     * Runs the age check before any registration so a disabled monitor registers nothing; at this
     * point mCurrentThemeInfo is still null, so only the device-age rule can disable it. Message 0
     * then loads the theme on the handler thread.
     */
    protected ThemeMonitorM(Looper looper) {
        super(looper, 300);
        mUploadDone = true;
        mSampleCount = 0;
        mFrameInfo = new FrameInfo();
        mProcessInfos = new ArrayList<>();
        mThemeInfoList = new ArrayList<>();
        mUploadMap = new HashMap<>();
        mFinishedThemeIds = new ArrayList<>();
        mMinInterval = 20 * 60 * 1000;
        mDrmFile = "";
        mScreenOffTimeout = 0;
        if (mWhetstoneAm == null) {
            SmLog.info("SM_S_ThemeMonitorN", "mWs interface error.");
        }
        if (disableIfNeeded()) {
            return;
        }
        mLastSampled = System.currentTimeMillis();
        mHandler.sendEmptyMessage(0);
        mCharging = PowerKeeperManager.getInstance().isCharging();
        // The timeout is read once here and kept current by the observer below, because
        // maybeStartTrack refuses to sample when it is 20 s or less.
        mScreenOffTimeout = readScreenOffTimeoutSetting();
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT), true, new ContentObserver(mHandler) {
                            @Override
                            public void onChange(boolean selfChange) {
                                mScreenOffTimeout = readScreenOffTimeoutSetting();
                                SmLog.info("SM_S_ThemeMonitorN", "SCREEN_OFF_TIMEOUT changed, timeout=" + mScreenOffTimeout + "ms");
                            }
                        }
        );
    }

    @Override
    public void setLiteMode(boolean enabled) {
        super.setLiteMode(enabled);
        if (mLiteMode) {
            mMinInterval = 10 * 1000;
        } else {
            mMinInterval = 20 * 60 * 1000;
        }
    }

    /**
     * Callback for focus-window and motion events. A launcher overlay, notification shade or
     * control center window marks the launcher as covered and stops the run; a launcher window
     * clears that mark and may restart. Motion value 0 stops without removing the motion callback,
     * so value 1 can restart tracking.
     */
    private void onEventNotify(int eventType, Bundle bundle) {
        if (eventType == EventMonitor.RESOURCE_ID_FOCUS_WINDOW) {
            String owningPackage = bundle.getString("owningPackage");
            int owningUid = bundle.getInt("owningUid");
            String windowName = bundle.getString("windowName");
            int windowType = bundle.getInt("windowType");
            SmLog.debug("SM_S_ThemeMonitorN",
                    "notifyEvent owningPackage=" + owningPackage + ", owningUid=" + owningUid + ", windowName="
                            + windowName + ", windowType=" + windowType);
            if (windowName == null) {
                return;
            }
            // The inner branches only choose the log text; all four cases set the same flag and
            // stop the run.
            if (windowName.contains("LauncherOverlayWindow") || windowName.contains("NotificationShade")
                    || windowName.contains("control_center")) {
                if (windowName.contains("newhome")) {
                    SmLog.debug("SM_S_ThemeMonitorN", "stopTrack for KAN-DIAN opened.");
                } else if (windowName.contains("com.miui.personalassistant")) {
                    SmLog.debug("SM_S_ThemeMonitorN", "stopTrack for Negative Screen opened.");
                } else if (windowName.contains("control_center")) {
                    SmLog.debug("SM_S_ThemeMonitorN", "stopTrack for Status Bar opened.");
                } else {
                    SmLog.debug("SM_S_ThemeMonitorN", "stopTrack for Notification Bar opened.");
                }
                mLauncherNotOnTop = true;
                stopTrackNow();
            } else if (windowName.contains("com.miui.home.launcher")) {
                SmLog.debug("SM_S_ThemeMonitorN", "maybeStartTrack for launcher is on TOP.");
                mLauncherNotOnTop = false;
                maybeStartTrack();
            }
        } else if (eventType == EventMonitor.RESOURCE_ID_MOTION_EVENT) {
            int event = bundle.getInt("motionEvent");
            SmLog.debug("SM_S_ThemeMonitorN", "focusWindowCallback RESOURCE_ID_MOTION_EVENT event=" + event);
            if (event == 0) {
                stopTrack(true);
            } else if (event == 1) {
                maybeStartTrack();
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        SmLog.debug("SM_S_ThemeMonitorN", "handleMessage what=" + msg.what);
        switch (msg.what) {
            case 0:
                registerThemeReceiver();
                return;
            case 1:
                int startId = msg.getData().getInt("startId");
                startTracking(startId);
                return;
            default:
                return;
        }
    }

    @Override
    public void dump(FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args) {
        if (args != null && args.length >= 1) {
            switch (args[0]) {
                case "-t":
                    printWriter.println("Test.");
                    return;
                case "--reset":
                    printWriter.println("reset.");
                    mUploadMap.clear();
                    return;
                default:
                    break;
            }
        }
        printWriter.println("The drmFile is:" + mDrmFile);
        if (mSampleCount != 0) {
            printWriter.println("Average current:" + (mTotalCurrent / mSampleCount));
            printWriter.println("Sampling count:" + mSampleCount);
            printWriter.println("Sampling duration:" + (System.currentTimeMillis() - mTrackStartTime));
        }
        printWriter.println("mTracking=" + mSamplingScheduled);
        printWriter.println("mCharging=" + mCharging);
        // The bracketed value is the time left before another run is allowed, e.g. interval
        // 1200000 and last run 300000 ms ago prints 900000; it turns negative once the wait has
        // passed.
        printWriter.println("mMinInterval=" + mMinInterval + "(" + (mMinInterval - System.currentTimeMillis() + mLastSampled) + ")");
        printWriter.println("mLastSampled=" + mLastSampled);
        printWriter.println("currentTheme=\n  " + mCurrentThemeInfo);
        printWriter.println("mThemeInfoList:");
        for (ThemeInfo info : mThemeInfoList) {
            printWriter.println("  " + info.toString());
        }
        printWriter.println("mUploadMap:");
        for (UploadInfo info : mUploadMap.values()) {
            printWriter.println("  " + info.toString());
        }
        printWriter.println("mCachedHistoryFinished:");
        for (String id : mFinishedThemeIds) {
            printWriter.print("  " + id);
        }
        printWriter.println("HistoryFile: " + readHistoryFile());
    }

    @Override
    public void onNotify(int notifyId, Bundle bundle) {
        logMessage("SM_S_ThemeMonitorN", "notify msgId=" + notifyId);
        if (mCurrentThemeInfo == null) {
            logMessage("SM_S_ThemeMonitorN", "Discard! mCurrentThemeInfo is null");
            return;
        }
        if (mUploadDone) {
            SmLog.debug("SM_S_ThemeMonitorN", "We have get enough info for " + mCurrentThemeInfo.fields[0]);
            return;
        }
        switch (notifyId) {
            case 1:
                stopTrackNow();
                break;
            case 2:
                boolean charging = bundle.getBoolean("charging");
                onChargingChanged(charging);
                break;
            case 3:
                maybeStartTrack();
                break;
            case 4:
                // Expects a ForegroundInfo under "fgInfo"; onForegroundChanged reads its package
                // name without a null check.
                ForegroundInfo fgInfo = (ForegroundInfo) bundle.get("fgInfo");
                onForegroundChanged(fgInfo);
                break;
            default:
                break;
        }
    }

    /**
     * A theme-change broadcast reloads the theme. A wallpaper change drops the current theme when
     * the clock is past its updateTime; since updateTime stays 0 when parseThemeInfo finds no
     * timestamp, any wallpaper change then clears the theme.
     */
    private void registerThemeReceiver() {
        SmLog.debug("SM_S_ThemeMonitorN", "registerThemeInfo 111");
        BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null) {
                    SmLog.debug("SM_S_ThemeMonitorN", "registerThemeInfo action is null");
                    return;
                }
                if (intent.getAction().equals("miui.intent.action.ACTION_THEME_CHANGED")) {
                    SmLog.debug("SM_S_ThemeMonitorN", "registerThemeInfo onChange1=" + intent);
                    loadThemeInfo();
                } else if (intent.getAction().equals("android.intent.action.WALLPAPER_CHANGED")) {
                    SmLog.debug("SM_S_ThemeMonitorN", "registerThemeInfo onChange2=" + intent);
                    if (mCurrentThemeInfo == null) {
                        SmLog.debug("SM_S_ThemeMonitorN", "wallpaper changed, mCurrentThemeInfo is null, IGNORE.");
                        return;
                    }
                    if (System.currentTimeMillis() > mCurrentThemeInfo.updateTime) {
                        SmLog.debug("SM_S_ThemeMonitorN", "wallpaper changed, inactive current theme. time=" + System.currentTimeMillis());
                        stopTrackNow();
                        mCurrentThemeInfo = null;
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("miui.intent.action.ACTION_THEME_CHANGED");
        intentFilter.addAction("android.intent.action.WALLPAPER_CHANGED");
        // The theme is loaded right away so that tracking does not wait for the first broadcast.
        mContext.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        loadThemeInfo();
    }

    /**
     * Charging stops the run and rechecks the disable rules; unplugging may start a new run.
     */
    private void onChargingChanged(boolean charging) {
        mCharging = charging;
        logMessage("SM_S_ThemeMonitorN", "charging mode changed mCharging=" + mCharging);
        if (charging) {
            stopTrackNow();
            disableIfNeeded();
        } else {
            maybeStartTrack();
        }
    }

    /**
     * Disables the monitor for good when the device's first power-on is over 1080 days ago, or the
     * loaded theme's updateTime is over 90 days old. When the preference is missing, the default 0
     * makes timeOn the whole current epoch time, which is far above the limit.
     */
    private boolean disableIfNeeded() {
        long timeOn = System.currentTimeMillis() - SharedPrefUtil.getInstance(mContext).getLongValue("first_power_on", 0L);
        boolean disable = false;
        if (timeOn > 93312000000L) { // 1080 days
            SmLog.debug("SM_S_ThemeMonitorN", "disable for device published too long.");
            disable = true;
        }
        if (!disable && mCurrentThemeInfo != null && System.currentTimeMillis() - mCurrentThemeInfo.updateTime > 7776000000L) { //90 days
            SmLog.debug("SM_S_ThemeMonitorN", "disable for no update for theme too long.");
            disable = true;
        }
        // Tears down every registration this monitor holds and removes it from SiManager; callers
        // must stop using it after a true result.
        if (disable) {
            unregisterAllCallbacks();
            MiuiFreeFormManager.unregisterFreeformCallback(mFreeformCallback);
            SiRegistry.unregisterAll(mPackageName);
            SiSwitch.setEnabled(mPackageName, false);
            SiManager.getInstance().removeMonitor(mPackageName);
        }

        return disable;
    }

    /**
     * All conditions for a run: a loaded theme, not charging, the launcher package in front, no
     * freeform stack, the launcher not covered, and fewer than three successful uploads for this
     * theme id.
     */
    private boolean canTrack() {
        if (mCurrentThemeInfo == null) {
            SmLog.debug("SM_S_ThemeMonitorN", "Can't track. mCurrentThemeInfo is null.");
            return false;
        }
        if (mCharging || mForegroundInfo == null || !mForegroundInfo.mForegroundPackageName.equals("com.miui.home")) {
            SmLog.debug("SM_S_ThemeMonitorN", "Can't track. mCharging=" + mCharging + ", mFgInfo="
                    + (mForegroundInfo == null ? "null" : mForegroundInfo.mForegroundPackageName));
            return false;
        }
        if (mInFreeform) {
            SmLog.debug("SM_S_ThemeMonitorN", "Can't track. In FreeForm mode.");
            return false;
        }
        if (mLauncherNotOnTop) {
            SmLog.debug("SM_S_ThemeMonitorN", "Can't track. Launcher is not on Top.");
            return false;
        }

        UploadInfo curThemeUploadInfo = mUploadMap.get(mCurrentThemeInfo.themeId);
        if (curThemeUploadInfo != null && curThemeUploadInfo.uploadTimes >= 3) {
            SmLog.debug("SM_S_ThemeMonitorN", "Can't track. Has upload 3 times for " + mCurrentThemeInfo.fields[0]);
            return false;
        }
        return true;
    }

    /**
     * Three cases. Leaving the launcher stops the run and drops freeform and focus monitoring.
     * Moving between two other apps only records the new app. Arriving at the launcher starts
     * freeform and focus monitoring and may start a run.
     */
    private void onForegroundChanged(ForegroundInfo newInfo) {
        logMessage("SM_S_ThemeMonitorN", "fgInfoChanged changed.");
        if (mUploadDone) {
            return;
        }
        // Repeated notifications for the same package are ignored, so monitoring is not set up
        // twice.
        if (mForegroundInfo != null && mForegroundInfo.mForegroundPackageName.equals(newInfo.mForegroundPackageName)) {
            SmLog.debug("SM_S_ThemeMonitorN", "No change! Just return.");
            return;
        }
        if (null != mForegroundInfo && mForegroundInfo.mForegroundPackageName.equals("com.miui.home")) {
            // stop
            stopTrackNow();
            if (mFreeformMonitoring) {
                mFreeformMonitoring = false;
                SmLog.debug("SM_S_ThemeMonitorN", "stop monitoring Freeform");
                unregisterAllCallbacks();
                MiuiFreeFormManager.unregisterFreeformCallback(mFreeformCallback);
            }

            mForegroundInfo = newInfo;
        } else if (!newInfo.mForegroundPackageName.equals("com.miui.home")) {
            mForegroundInfo = newInfo;
            if (mFreeformMonitoring) {
                mFreeformMonitoring = false;
                SmLog.debug("SM_S_ThemeMonitorN", "stop monitoring Freeform");
                unregisterAllCallbacks();
                MiuiFreeFormManager.unregisterFreeformCallback(mFreeformCallback);
            }
        } else {
            // to home
            long now = System.currentTimeMillis();
            // Returning here keeps the previous non-launcher app in mForegroundInfo, so canTrack
            // fails until the next foreground change.
            if (now - mLastSampled < mMinInterval) {
                SmLog.info("SM_S_ThemeMonitorN",
                        "Discard1!! Just sampled " + (now - mLastSampled) / 60000 + " minutes ago."
                );
                return;
            }
            if (!mFreeformMonitoring) {
                mFreeformMonitoring = true;
                SmLog.debug("SM_S_ThemeMonitorN", "start monitoring Freeform");
                MiuiFreeFormManager.registerFreeformCallback(mFreeformCallback);
                // Reads the freeform state once on arrival, because the callback only reports
                // later changes.
                mInFreeform = !MiuiFreeFormManager.getAllFreeFormStackInfosOnDisplay(0).isEmpty();
                mLauncherNotOnTop = false;
                registerEventCallbacks(EventMonitor.RESOURCE_ID_FOCUS_WINDOW);
            }

            mForegroundInfo = newInfo;
            maybeStartTrack();
        }
    }

    /**
     * Callback types are bit flags tested one by one; nothing is registered once the current theme
     * is done.
     */
    private void registerEventCallbacks(int types) {
        if (mUploadDone) {
            return;
        }
        if ((types & EventMonitor.RESOURCE_ID_FOCUS_WINDOW) != 0) {
            SmLog.debug("SM_S_ThemeMonitorN", "registerForFocusWindow");
            EventMonitor.getInstance().registerCallback(EventMonitor.RESOURCE_ID_FOCUS_WINDOW, mEventCallback);
        }
        if ((types & EventMonitor.RESOURCE_ID_MOTION_EVENT) != 0) {
            SmLog.debug("SM_S_ThemeMonitorN", "registerForMotionEvent");
            EventMonitor.getInstance().registerCallback(EventMonitor.RESOURCE_ID_MOTION_EVENT, mEventCallback);
        }
    }

    private void unregisterAllCallbacks() {
        // 65535 sets every low bit, so each type tested in unregisterCallbacks is removed.
        unregisterCallbacks(65535);
    }

    private void unregisterCallbacks(int types) {
        if ((types & EventMonitor.RESOURCE_ID_FOCUS_WINDOW) != 0) {
            SmLog.debug("SM_S_ThemeMonitorN", "unregisterForFocusWindow");
            EventMonitor.getInstance().unregisterCallback(EventMonitor.RESOURCE_ID_FOCUS_WINDOW, mEventCallback);
        }

        if ((types & EventMonitor.RESOURCE_ID_MOTION_EVENT) != 0) {
            SmLog.debug("SM_S_ThemeMonitorN", "unregisterForMotionEvent");
            EventMonitor.getInstance().unregisterCallback(EventMonitor.RESOURCE_ID_MOTION_EVENT, mEventCallback);
        }
    }

    /**
     * Checks run cheapest first under the monitor lock: screen timeout, rate limit, pending or
     * running run, then canTrack. On success it posts message 1 with a fresh startId after a 3 s
     * delay, so the launcher must stay in front for that delay before sampling begins.
     */
    private void maybeStartTrack() {
        synchronized (this) {
            // 灭屏超时需大于20s才采样
            if (!(mScreenOffTimeout > 20 * 1000)) {
                SmLog.debug("SM_S_ThemeMonitorN", "Discard for screen off timeout is too short.");
                return;
            }
            long now = System.currentTimeMillis();
            // For example, with a 20-minute interval and the last run 5 minutes ago this logs "5
            // minutes ago" and returns.
            if (now - mLastSampled < mMinInterval) {
                SmLog.info("SM_S_ThemeMonitorN",
                        "Discard2!! Just sampled " + (now - mLastSampled) / 60000 + " minutes ago."
                );
                return;
            }
            if (mSamplingScheduled) {
                // track will start after the first delay.
                return;
            }
            if (mTracking) {
                // has started
                return;
            }
            // Set before canTrack so that concurrent callers, which wait on the same lock, see the
            // run as scheduled; it is cleared again if canTrack refuses.
            mSamplingScheduled = true;
            if (canTrack()) {
                // Wraps to 0 before the increment, so the id after Integer.MAX_VALUE is 1 and
                // never overflows.
                if (taskStartId == Integer.MAX_VALUE) {
                    taskStartId = 0;
                }
                taskStartId++;
                Message msg = new Message();
                msg.what = 1;
                Bundle bundle = new Bundle();
                bundle.putInt("startId", taskStartId);
                msg.setData(bundle);
                SmLog.debug("SM_S_ThemeMonitorN", "maybeStartTrack, start new task, startId=" + taskStartId);
                mHandler.sendMessageDelayed(msg, 3000);
            } else {
                mSamplingScheduled = false;
            }
        }
    }

    /**
     * Runs on the handler thread. A stale startId, a cleared schedule flag (stopTrack ran during
     * the delay) or an active run drops the message. Otherwise it records start CPU and GPU times,
     * zeroes the sums and starts the sampling thread.
     */
    private synchronized void startTracking(int startId) {
        logMessage("SM_S_ThemeMonitorN", "startTracking theme.");
        if (startId != taskStartId) {
            SmLog.info("SM_S_ThemeMonitorN",
                    "startTracking Discard!!! New task has been scheduled. startId="
                            + startId + ", mStartId=" + taskStartId
            );
            return;
        }
        if (!mSamplingScheduled) {
            SmLog.info("SM_S_ThemeMonitorN",
                    "startTracking Discard!!! Maybe something happened during starting."
            );
            return;
        }
        if (mTracking) {
            SmLog.info("SM_S_ThemeMonitorN", "startTracking Discard!!! Has been started.");
            return;
        }
        mTracking = true;
        registerEventCallbacks(EventMonitor.RESOURCE_ID_MOTION_EVENT);
        // Clearing first makes sampleProcessInfos take its start-time branch.
        mProcessInfos.clear();
        sampleProcessInfos();
        mTrackStartTime = System.currentTimeMillis();
        mGpuTimeStart = readGpuTime();
        mFrameInfo.reset();
        mTotalCurrent = 0.;
        mSampleCount = 0;
        mBrightnessSum = 0;
        mBrightnessCount = 0;

        new Thread(ThemeMonitorM.this::runSamplingLoop).start();
    }


    // run in new thread
    private void runSamplingLoop() {
        while (mTracking && mSampleCount <= 60) {
            mTotalCurrent += readBatteryCurrent();
            mSampleCount++;
            BrightnessInfo info = mContext.getDisplay().getBrightnessInfo();
            if (info != null) {
                mBrightnessSum += BrightnessSynchronizer.brightnessFloatToInt(info.brightness);
                mBrightnessCount++;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread with an unchecked exception.
                throw new RuntimeException(e);
            }
        }
        SmLog.info("SM_S_ThemeMonitorN", "Track current finish. mCount=" + mSampleCount
                + ", total=" + mTotalCurrent + ", avg=" + (mSampleCount == 0 ? 0.0 : mTotalCurrent / mSampleCount));
    }

    /**
     * Called with the lock held from stopTrack. mLastSampled is updated before the discard checks,
     * so even a run shorter than 20 s or with no samples delays the next run by a full interval.
     */
    private void finishSampling() {
        long now = System.currentTimeMillis();
        long duration = now - mTrackStartTime;
        mLastSampled = now;
        if (!mLiteMode) {
            mMinInterval = 20 * 60 * 1000;
        } else {
            mMinInterval = 10 * 1000;
        }
        if (duration < 20 * 1000) {
            SmLog.info("SM_S_ThemeMonitorN", "calculate!! Time is too short. Discard.");
            return;
        }
        if (mSampleCount == 0) {
            SmLog.info("SM_S_ThemeMonitorN", "calculate!! Count is 0. Discard.");
            return;
        }
        logMessage("SM_S_ThemeMonitorN", "calculate.");

        ThemeInfo stat = new ThemeInfo(mCurrentThemeInfo.fields);
        // Removing the oldest entry when more than four are held keeps at most five results for
        // dump.
        if (mThemeInfoList.size() > 4) {
            mThemeInfoList.remove(0);
        }
        mThemeInfoList.add(stat);

        stat.updateTime = mCurrentThemeInfo.updateTime;
        // The total is cast to int before the integer division, e.g. 12345.6 over 30 samples gives
        // 12345 / 30 = 411.
        stat.averageCurrent = (int) mTotalCurrent / mSampleCount;
        // Brightness stays 0 when no brightness reading was taken.
        if (0 != mBrightnessSum && 0 != mBrightnessCount) {
            stat.brightness = mBrightnessSum / mBrightnessCount;
        }
        stat.duration = duration;
        stat.gpuTime = readGpuTime() - mGpuTimeStart;
        stat.frameInfo = FrameInfo.copyOf(mFrameInfo);
        // The list still holds start times here, so this call fills in the end CPU times before
        // the entries are copied into the result.
        sampleProcessInfos();
        stat.processInfos.addAll(mProcessInfos);
        mProcessInfos.clear();
        maybeUpload(stat);
    }

    private void stopTrackNow() {
        stopTrack(false);
    }

    /**
     * With false the motion callback is removed as well; the motion-down path passes true so the
     * callback stays and a following motion-up can restart the run. Both flags are cleared whether
     * or not a run was active.
     */
    private void stopTrack(boolean removeMotion) {
        if (!removeMotion) {
            unregisterCallbacks(EventMonitor.RESOURCE_ID_MOTION_EVENT);
        }
        synchronized (this) {
            if (mTracking) {
                SmLog.debug("SM_S_ThemeMonitorN", "stopTrack! Calculate!");
                finishSampling();
            } else {
                SmLog.debug("SM_S_ThemeMonitorN", "stopTrack! Do nothing!");
            }
            mTracking = false;
            mSamplingScheduled = false;
        }
    }

    /**
     * Skips results whose average brightness is above 3000. Types 0 and 1 upload when average
     * current exceeds 400 or 600; for example type 1 averaging 650 uploads. Other types also
     * upload when the wallpaper process's CPU time exceeds 0.6 of the duration, e.g. 20000 against
     * a 30000 duration, since 20000 > 18000.
     */
    private boolean shouldUpload(ThemeInfo themeInfo) {
        if (themeInfo.brightness > 3000) {
            SmLog.debug("SM_S_ThemeMonitorN", "Ignore for bright. bright=" + themeInfo.brightness);
            return false;
        }
        int power = getThemePower(themeInfo.themeType);
        SmLog.debug("SM_S_ThemeMonitorN", "mamlPower = " + power + ", bright=" + themeInfo.brightness);
        switch (themeInfo.themeType) {
            case 0:
                if (themeInfo.averageCurrent > power) {
                    return true;
                }
                break;
            case 1:
                if (themeInfo.averageCurrent > power) {
                    return true;
                }
                break;
            default:
                long wallpaperTime = 0;
                for (ProcessInfo processInfo : themeInfo.processInfos) {
                    if (processInfo.packageName.equals("com.miui.miwallpaper")) {
                        wallpaperTime = processInfo.endCpuTime - processInfo.startCpuTime;
                    }
                }
                if (wallpaperTime > themeInfo.duration * 0.6 || themeInfo.averageCurrent > power) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * A passing result is reported and counted, and the failure count is reset; three passes
     * finish the theme. Ten failures in a row also finish it. Finishing releases all callbacks,
     * unregisters SI notifications and writes the id to the history file.
     */
    private void maybeUpload(ThemeInfo themeInfo) {
        UploadInfo uploadInfo = mUploadMap.get(themeInfo.themeId);
        if (uploadInfo == null) {
            uploadInfo = new UploadInfo();
            uploadInfo.themeId = themeInfo.themeId;
            mUploadMap.put(themeInfo.themeId, uploadInfo);
        }
        logMessage("SM_S_ThemeMonitorN", "maybeUpload info=" + themeInfo);

        if (shouldUpload(themeInfo)) {
            trackThemeInfo(themeInfo);
            uploadInfo.lastUploadTime = System.currentTimeMillis();
            uploadInfo.uploadTimes += 1;
            uploadInfo.uploadFailedTimes = 0;
            if (uploadInfo.uploadTimes >= 3) {
                mUploadDone = true;
                mFreeformMonitoring = false;
                MiuiFreeFormManager.unregisterFreeformCallback(mFreeformCallback);
                updateSiRegistration();
                unregisterAllCallbacks();
                recordUploadedTheme(themeInfo);
            }
            SmLog.debug("SM_S_ThemeMonitorN", "upload to OneTrack SUCCESS. uploadInfo=" + uploadInfo);
            // After a report the next run waits 2 hours, or 30 s in lite mode, instead of the
            // interval set in finishSampling.
            if (!mLiteMode) {
                mMinInterval = 2 * 60 * 60 * 1000;
            } else {
                mMinInterval = 30 * 1000;
            }
        } else {
            uploadInfo.uploadFailedTimes += 1;
            if (uploadInfo.uploadFailedTimes >= 10) {
                mUploadDone = true;
                updateSiRegistration();
                unregisterAllCallbacks();
                recordUploadedTheme(themeInfo);
            }
            SmLog.debug("SM_S_ThemeMonitorN", "upload to OneTrack FAILED. uploadInfo=" + uploadInfo);
        }
    }

    /**
     * Sums the GPU time columns except the last; an empty array gives 0.
     */
    private long readGpuTime() {
        long[] stats = CpuStatus.readGpuTimeStats();
        long sum = 0;
        //最后一列除去
        for (int i = 0; i < stats.length - 1; i++) {
            sum += stats[i];
        }
        return sum;
    }

    /**
     * Appends ",id" so the history file reads as a comma-led list; the map entry is removed
     * because the id now lives in mFinishedThemeIds and the file.
     */
    private void recordUploadedTheme(ThemeInfo info) {
        FileUtil.appendFileString(mContext.getFilesDir().getAbsolutePath() + "/theme_power_info", "," + info.themeId);
        mFinishedThemeIds.add(info.themeId);
        mUploadMap.remove(info.themeId);
    }

    private String readHistoryFile() { //历史文件存储格式 ",id,id,id"
        return FileUtil.readFromFile(mContext.getFilesDir().getAbsolutePath() + "/theme_power_info");
    }

    /**
     * Works in two phases on one list: when empty it records start CPU times for the foreground
     * launcher pid and the first pid of the wallpaper package; when filled it records end times
     * for the same pids. Needs mForegroundInfo to be non-null.
     */
    private void sampleProcessInfos() {
        if (mProcessInfos.isEmpty()) {
            if (!mForegroundInfo.mForegroundPackageName.equals("com.miui.home")) {
                SmLog.debug("SM_S_ThemeMonitorN", "Unsatisfied FG. mFgInfo=" + mForegroundInfo.mForegroundPackageName);
                return;
            }
            ProcessInfo launcherInfo = new ProcessInfo(mForegroundInfo.mForegroundPackageName, mForegroundInfo.mForegroundPid);
            launcherInfo.startCpuTime = getCpuTime(launcherInfo.pid);
            mProcessInfos.add(launcherInfo);
            // A wallpaper package with no running process is skipped, so the list may hold only
            // the launcher entry.
            String[] apps = {"com.miui.miwallpaper"};
            for (String packageName : apps) {
                List<Integer> pids = PackageUtil.getPidByPackageName(packageName);
                if (pids.isEmpty()) {
                    continue;
                }
                int pid = pids.get(0);
                ProcessInfo info = new ProcessInfo(packageName, pid);

                info.startCpuTime = getCpuTime(pid);
                mProcessInfos.add(info);
            }
        } else {
            for (ProcessInfo info : mProcessInfos) {
                info.endCpuTime = getCpuTime(info.pid);
            }
        }
    }

    /**
     * Returns 0 when the service is missing or the call fails, so a CPU difference from such a pid
     * can be 0 or negative; ThemeInfo.toString skips negative ones.
     */
    private long getCpuTime(int pid) {
        try {
            if (mWhetstoneAm != null) {
                return mWhetstoneAm.getCpuTimeForPid(pid);
            }
            logMessage("SM_S_ThemeMonitorN", "Get CPU time for pid " + pid + " failed.");
        } catch (RemoteException e) {
            SmLog.info("SM_S_ThemeMonitorN", "getCpuTimeForPid RemoteException!");
        }
        return 0;
    }

    /**
     * Prefers the kernel's current_now node and falls back to BatteryManager when the node is
     * empty or not an integer. Both values are divided by 1000; BatteryManager reports
     * microamperes, so the result is in milliamperes. Returns 0 when the service is missing.
     */
    private float readBatteryCurrent() {
        int current;
        String currentLine = BLUtils.readSysNodeInfo("/sys/class/power_supply/battery/current_now");
        if (currentLine != null && !currentLine.isEmpty()) {
            try {
                current = Integer.parseInt(currentLine);
                return current / 1000f;
            } catch (NumberFormatException e) {
                SmLog.debug("SM_S_ThemeMonitorN", "getCurrentNow Integer.parseInt NumberFormatException!");
            }
        }
        SmLog.debug("SM_S_ThemeMonitorN", "getCurrentNow current=" + currentLine);
        BatteryManager bm =
                (BatteryManager) PowerKeeperApplication.getInstance().getSystemService(Context.BATTERY_SERVICE);
        if (null == bm) {
            return 0;
        }
        current = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        return current / 1000f;
    }

    /**
     * For each of the five keys the pattern takes the text after "=" up to the next comma or
     * dollar sign, e.g. "title = Night, onlineId=7" gives "Night"; a missing key gives "". A
     * whitespace-bounded 13-digit number beginning with 17 or 18 becomes updateTime. The result
     * decides whether collection restarts for this theme.
     */
    private void parseThemeInfo(String drmFile) {
        if (drmFile == null) {
            return;
        }
        String[] infos = new String[5];
        String[] matches = {"title", "onlineId", "localId", "isMaml", "isDynamicMaml"};
        Pattern findEqualOrWs = Pattern.compile("=\\s*");
        for (int i = 0; i < 5; i++) {
            Pattern p = Pattern.compile(matches[i] + "\\s*=\\s*[^,$]*");
            Matcher m = p.matcher(drmFile);
            if (m.find()) {
                Matcher m1 = findEqualOrWs.matcher(m.group());
                if (m1.find()) {
                    // findEqualOrWs consumes the "=" and any whitespace after it, so the substring
                    // starts at the first character of the value.
                    infos[i] = m.group().substring(m1.end());
                    SmLog.debug("SM_S_ThemeMonitorN", "updateThemeInfo matched, " + matches[i] + "=" + infos[i]);
                } else {
                    infos[i] = "";
                }
            } else {
                infos[i] = "";
                SmLog.info("SM_S_ThemeMonitorN", "updateThemeInfo match failed for " + matches[i]);
            }
        }
        mCurrentThemeInfo = new ThemeInfo(infos);
        // 匹配13位毫秒时间戳作为更新时间
        Pattern p = Pattern.compile("\\s1[78]\\d{11}\\s");
        Matcher m = p.matcher(drmFile);
        if (m.find()) {
            String time = m.group().trim();
            mCurrentThemeInfo.updateTime = Long.parseLong(time);
            SmLog.debug("SM_S_ThemeMonitorN", "updateThemeInfo match result=" + m.group() + ", time=" + mCurrentThemeInfo.updateTime);
        }

        if (isThemeUploaded(mCurrentThemeInfo)) {
            logMessage("SM_S_ThemeMonitorN", "The theme has checked.");
            mUploadDone = true;
            unregisterAllCallbacks();
        } else {
            UploadInfo curThemeUploadInfo = mUploadMap.get(mCurrentThemeInfo.themeId);
            // Only a theme with both three uploads and ten failures recorded is treated as done
            // here; any other state starts collection again.
            if (curThemeUploadInfo != null && curThemeUploadInfo.uploadTimes >= 3 && curThemeUploadInfo.uploadFailedTimes >= 10) {
                mUploadDone = true;
                unregisterAllCallbacks();
            } else {
                mUploadDone = false;
                resetTrackingState();
            }
        }
        updateSiRegistration();
    }

    /**
     * Stops any run, refreshes the charging state and forgets the foreground app, so a new run
     * needs a fresh foreground notification for the launcher.
     */
    private void resetTrackingState() {
        stopTrackNow();
        mCharging = PowerKeeperManager.getInstance().isCharging();
        mForegroundInfo = null;
    }

    /**
     * Checks the cached ids first and falls back to the history file; a hit from the file is
     * cached. The file check is a plain substring search on the comma-joined text.
     */
    private boolean isThemeUploaded(ThemeInfo themeInfo) {
        if (mFinishedThemeIds.contains(themeInfo.themeId)) {
            return true;
        }
        String finishedThemes = readHistoryFile();
        if (finishedThemes != null && finishedThemes.contains(themeInfo.themeId)) {
            mFinishedThemeIds.add(themeInfo.themeId);
            return true;
        }

        return false;
    }

    /**
     * Registers or unregisters the same four notify ids that onNotify switches on, following
     * mUploadDone.
     */
    private void updateSiRegistration() {
        if (mUploadDone) {
            SmLog.debug("SM_S_ThemeMonitorN", "unregister SI.");
            SiRegistry.unregister(mPackageName, 2, 1, 4, 3);
        } else {
            SmLog.debug("SM_S_ThemeMonitorN", "register SI.");
            SiRegistry.register(mPackageName, 2, 1, 4, 3);
        }
    }

    /**
     * Builds the report map: the category is the theme type, theme_type is fixed at 1,
     * theme_current is the limit from getThemePower and theme_current_actual the measured average.
     */
    private void trackThemeInfo(ThemeInfo info) {
        Map<String, Object> map = new ArrayMap<>();
        map.put("theme_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
        map.put("theme_name", info.fields[0]);
        map.put("theme_category", info.themeType);
        map.put("theme_type", 1);
        map.put("theme_current", getThemePower(info.themeType));
        map.put("theme_current_actual", info.averageCurrent);
        map.put("theme_product_id", info.fields[1]);

        TrackerManager.getInstance(mContext).track(5, "Theme_Power", map);
    }

    /**
     * Type 0 has a 400 limit; every other type, including 2, shares 600.
     */
    private int getThemePower(int themeType) {
        if (themeType == 0) {
            return 400;
        } else {
            return 600;
        }
    }

    /**
     * Returns 0 when the setting is missing, which makes maybeStartTrack refuse every run.
     */
    private int readScreenOffTimeoutSetting() {
        int result = 0;
        try {
            result = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Asks the theme provider for its runtime file and parses the "drmFile" string. A missing
     * provider or a null bundle leaves the current theme unchanged; any exception is logged and
     * ignored. The try-with-resources closes the client.
     */
    private void loadThemeInfo() {
        try (ContentProviderClient client = mContext.getContentResolver()
                .acquireUnstableContentProviderClient(Uri.parse("content://com.android.thememanager.theme_provider"))) {
            if (client == null) {
                return;
            }
            Bundle result = client.call("getRuntimeFile", null, null);
            SmLog.debug("SM_S_ThemeMonitorN", "getThemeInfo result=" + result);
            if (result != null) {
                String str = result.getString("lsr");
                String drm = result.getString("drmFile");
                SmLog.debug("SM_S_ThemeMonitorN", "getThemeInfo str=" + str + ", drm=" + drm);
                if (mLiteMode) {
                    mDrmFile = drm;
                }
                parseThemeInfo(drm);
            }

        } catch (Exception e) {
            SmLog.debug("SM_S_ThemeMonitorN", "getThemeInfo " + e.getMessage());
        }
    }

    /**
     * Per-theme counters used by canTrack and maybeUpload: successful reports and consecutive
     * failures.
     */
    static class UploadInfo {
        public String themeId;
        public long lastUploadTime;
        public int uploadTimes;
        public int uploadFailedTimes;

        @Override
        public String toString() {
            return "#" + themeId + ": lastUploadTime=" + lastUploadTime
                    + ", uploadTimes=" + uploadTimes + ", uploadFailedTimes=" + uploadFailedTimes;
        }
    }

    /**
     * Frame counts over a duration; toString prints the rate per second, e.g. 1800 frames over
     * 30000 gives 1800 * 1000 / 30000 = 60. A zero duration prints "NULL" to avoid dividing by
     * zero.
     */
    static class FrameInfo {
        long duration = 0;
        int frameCount;
        int wallpaperFrameCount;

        public void reset() {
            duration = 0;
            frameCount = 0;
            wallpaperFrameCount = 0;
        }

        public static FrameInfo copyOf(FrameInfo other) {
            FrameInfo fi = new FrameInfo();
            fi.wallpaperFrameCount = other.wallpaperFrameCount;
            fi.frameCount = other.frameCount;
            fi.duration = other.duration;
            return fi;
        }

        @Override
        public String toString() {
            if (duration == 0) {
                return "NULL";
            }
            return "FrameInfo(" + duration / 1000 + "){com.miui.home-Launcher:"
                    + frameCount + "|" + frameCount * 1000L / duration + ";"
                    + "Wallpaper BBQ wrapper:" + wallpaperFrameCount + "|"
                    + wallpaperFrameCount * 1000L / duration + "}";
        }
    }

    /**
     * One theme's identity plus the results of one run. fields holds title, onlineId, localId,
     * isMaml and isDynamicMaml in that order.
     */
    static class ThemeInfo {
        public String[] fields;
        public int themeType;
        public long updateTime;
        public String themeId;
        public int averageCurrent;
        public long duration;
        public long gpuTime;
        public int brightness;
        public FrameInfo frameInfo;
        public ArrayList<ProcessInfo> processInfos;

        /**
         * Needs exactly five fields; otherwise it leaves five null fields, a null themeId and type
         * 0. The id is the hex hashCode of title, onlineId and localId joined. Type is 1 when
         * isMaml contains "true", 2 when isDynamicMaml does too, else 0.
         */
        public ThemeInfo(String[] fields) {
            this.fields = new String[5];
            this.frameInfo = null;
            this.processInfos = new ArrayList<>();
            if (fields.length != 5) {
                SmLog.info("SM_S_ThemeMonitorN", "ThemeInfo is error.");
                return;
            }
            this.fields = Arrays.copyOf(fields, fields.length);
            String temp = fields[0] + fields[1] + fields[2];
            themeId = Integer.toHexString(temp.hashCode());
            if (fields[3].contains("true")) {
                themeType = 1;
                if (fields[4].contains("true")) {
                    themeType = 2;
                }
            } else {
                themeType = 0;
            }
        }

        @Override
        public String toString() {
            String fi = "NULL";
            if (frameInfo != null) {
                fi = frameInfo.toString();
            }
            StringBuilder sb = new StringBuilder();
            for (ProcessInfo info : processInfos) {
                if (info.endCpuTime < info.startCpuTime) {
                    SmLog.info("SM_S_ThemeMonitorN", "Cpu time error.");
                    continue;
                }
                sb.append(info.packageName).append(":")
                        .append(info.endCpuTime - info.startCpuTime).append(";");
            }
            return "#" + themeId + ": " + "title=" + fields[0] + ","
                    + "onlineId=" + fields[1] + ","
                    + "localId=" + fields[2] + ","
                    + "updateTime=" + updateTime + ","
                    + "themeType=" + themeType + ","
                    + "averageCurrent=" + averageCurrent + ","
                    + "duration=" + duration + ","
                    + "gpuTime=" + gpuTime + ","
                    + "cpuTime={" + sb + "},"
                    + "frameInfo={" + fi + "}";
        }
    }

    /**
     * A process sampled for CPU time: start and end values taken by sampleProcessInfos around a
     * run.
     */
    static class ProcessInfo {
        public String packageName;
        public int pid;
        public long startCpuTime;
        public long endCpuTime;

        ProcessInfo(String packageName, int pid) {
            this.packageName = packageName;
            this.pid = pid;
        }
    }
}
