/*
 * Chooses a display CABC mode for the foreground package and sends it to DisplayFeatureManager as
 * screen effect 7. It also keeps a switch count and the seconds spent in each mode. A cloud JSON
 * group, stored in SimpleSettings, is parsed into two package-to-mode maps. The base map is read
 * on foreground changes and on full-screen exit. The full-screen map holds listed packages plus
 * apps that open the listed MIME types, and is read on full-screen entry. Cloud updates and
 * foreground events arrive as messages on this handler's looper, and mLastState and mCurrentApp
 * carry the applied mode and the last known package between calls.
 */
package com.miui.powerkeeper.statemachine;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.ArrayMap;
import android.util.LocalLog;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.SimpleSettings;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;

import miui.hardware.display.DisplayFeatureManager;
import miui.process.ForegroundInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * manage display CABC mode per foreground app
 */
public class DisplayCabcHandler extends Handler {
    private static final String TAG = "DisplayCabcHandler";
    private static final boolean DBG_DISPLAY = Log.isLoggable("power.display", Log.DEBUG);
    private Context mContext;
    /**
     * Screen-effect id passed as the first argument of setScreenEffect; the chosen mode value goes
     * as the second.
     */
    private final int CABC_CUST_STATE = 7;
    private final int DISPALY_CABC_OFF = 0;
    private final int DISPALY_CABC_MODE_DEFAULT = 1;
    private final int DISPALY_CABC_MODE_GUI = 2;
    private final int DISPALY_CABC_MODE_STILL = 3;
    private final int DISPALY_CABC_MODE_MOVIE = 4;
    /**
     * Sizes mTimeStats so each mode value 0 through 4 has its own entry. Every mode stored in the
     * maps is one of these constants, so indexing by mode stays in range.
     */
    private final int DISPALY_CABC_MODE_MAX = 5;
    private static final String CLOUD_CABC_GROUP = "cabc_group";
    private static final int MSG_CLOUD_UPDATE = 1;
    /**
     * Base map from package name to CABC mode, filled from the off, gui, still and movie lists.
     * Packages absent from it get the default mode.
     */
    private ArrayMap<String, Integer> mCabcPkgMap = new ArrayMap<>(128);
    /**
     * Packages to switch to movie mode while full screen; only onFullScreenEnter reads it.
     */
    private ArrayMap<String, Integer> mFullscreenCabcPkgMap = new ArrayMap<>(128);
    private LocalLog mLocalLog = new LocalLog(128);
    /**
     * Mode currently applied. It starts at default, so the first call sends an effect only when it
     * picks a non-default mode.
     */
    private int mLastState = DISPALY_CABC_MODE_DEFAULT;
    /**
     * Last non-null foreground package. It is kept across null foreground events so full-screen
     * entry and exit still know which app to look up.
     */
    private String mCurrentApp = null;
    private PowerStateMachine.TimeStats[] mTimeStats = new PowerStateMachine.TimeStats[DISPALY_CABC_MODE_MAX];
    /**
     * Seconds since boot when the current mode began; on each switch the old mode's dwell time is
     * measured from here.
     */
    private int mBeginTime = (int)(SystemClock.elapsedRealtime()/1000L);

    private DisplayCabcHandler(Context context, Looper looper) {
        super(looper);
        mContext = context;
        for (int i = 0; i < mTimeStats.length; i++) {
            mTimeStats[i] = new PowerStateMachine.TimeStats();
        }
        updateCabcGroup(SimpleSettings.Misc.getString(mContext, CLOUD_CABC_GROUP, ""));
        // foreground changes arrive as -9 messages
        EventsAggregator eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        if (eventsAggregator != null) {
            eventsAggregator.registerForForegroundInfo(this);
        }
    }

    private static DisplayCabcHandler sInstance = null;

    /**
     * Creates a single shared instance on first call when ro.vendor.cabc.enable is true, and
     * returns null otherwise. It is synchronized so concurrent callers get the same handler, and
     * once the instance exists later arguments are ignored.
     */
    synchronized static DisplayCabcHandler init(Context context, Looper looper) {
        if (isFeatureOn()) {
            if (sInstance == null) {
                sInstance = new DisplayCabcHandler(context, looper);
            }
            return sInstance;
        }
        return null;
    }

    private static boolean isFeatureOn() {
        return SystemProperties.getBoolean("ro.vendor.cabc.enable", false);
    }

    /**
     * Stores the new group before notifying the handler, so a handler built later still starts
     * from it through its constructor. A missing key reads as the empty string, which clears a
     * stored group; an unchanged group sends nothing.
     */
    public static void onCloudFunctionUpdated(Context context, JSONObject jsonObject) {
        if (!isFeatureOn()) {
            return;
        }
        String cabcGroup = jsonObject.optString(CLOUD_CABC_GROUP, "");
        String oldCabcGroup = SimpleSettings.Misc.getString(context, CLOUD_CABC_GROUP, "");
        if (!cabcGroup.equals(oldCabcGroup)) {
            SimpleSettings.Misc.putString(context, CLOUD_CABC_GROUP, cabcGroup);
            if (sInstance != null) {
                // Parsing is deferred to the handler thread, where foreground messages also read
                // the maps.
                sInstance.sendMessage(sInstance.obtainMessage(MSG_CLOUD_UPDATE, cabcGroup));
            }
        }
    }

    // records per-mode statistics, then applies the new CABC mode
    private void setCabcScreenEffect(int oldState, int newState) {
        // Example: switching from gui (2) to movie (4) at 500 s with mBeginTime 380 s adds one to
        // mTimeStats[4].mTimes and 120 s to mTimeStats[2].mTotalSec, then restarts the clock at
        // 500.
        int nowTime = (int)(SystemClock.elapsedRealtime()/1000L);
        mTimeStats[newState].mTimes ++;
        mTimeStats[oldState].mTotalSec += (nowTime - mBeginTime);
        mBeginTime = nowTime;
        DisplayFeatureManager.getInstance().setScreenEffect(CABC_CUST_STATE, newState);
    }

    /**
     * Values outside 0 to 4 fall back to the same label as mode 1.
     */
    private String stateToString(int state) {
        switch (state) {
            case DISPALY_CABC_MODE_DEFAULT:
                return "default";
            case DISPALY_CABC_MODE_GUI:
                return "gui";
            case DISPALY_CABC_MODE_STILL:
                return "still";
            case DISPALY_CABC_MODE_MOVIE:
                return "movie";
            case DISPALY_CABC_OFF:
                return "off";
            default:
                break;
        }
        return "default";
    }

    /**
     * Both maps are rebuilt from scratch, so a group that is not a JSON object leaves them empty.
     * Lists are applied in the order off, gui, still, movie, and put overwrites, so a package
     * listed twice keeps the later mode. For example, a package in both gui and movie ends as 4.
     */
    private void updateCabcGroup(String cabcGroup) {
        mCabcPkgMap.clear();
        mFullscreenCabcPkgMap.clear();
        if (cabcGroup != null && !cabcGroup.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(cabcGroup);
                String strOff = jsonObject.optString("off", "");
                if (!strOff.isEmpty()) {
                    String[] entry = strOff.split(",");
                    for (int i = 0; i < entry.length; i++) {
                        mCabcPkgMap.put(entry[i], DISPALY_CABC_OFF);
                    }
                }

                String strGui = jsonObject.optString("gui", "");
                if (!strGui.isEmpty()) {
                    String[] entry = strGui.split(",");
                    for (int i = 0; i < entry.length; i++) {
                        mCabcPkgMap.put(entry[i], DISPALY_CABC_MODE_GUI);
                    }
                }

                String strStill = jsonObject.optString("still", "");
                if (!strStill.isEmpty()) {
                    String[] entry = strStill.split(",");
                    for (int i = 0; i < entry.length; i++) {
                        mCabcPkgMap.put(entry[i], DISPALY_CABC_MODE_STILL);
                    }
                }

                String strMovie = jsonObject.optString("movie", "");
                if (!strMovie.isEmpty()) {
                    String[] entry = strMovie.split(",");
                    for (int i = 0; i < entry.length; i++) {
                        mCabcPkgMap.put(entry[i], DISPALY_CABC_MODE_MOVIE);
                    }
                }
                if (DBG_DISPLAY) {
                    Log.d(TAG, "updateCabcGroup mCabcPkgMap=" + mCabcPkgMap);
                }
                // fullscreen movie packages
                String fullscreenMovie = jsonObject.optString("fullscreen_movie", "");
                if (!fullscreenMovie.isEmpty()) {
                    String[] entry = fullscreenMovie.split(",");
                    for (int i = 0; i < entry.length; i++) {
                        mFullscreenCabcPkgMap.put(entry[i], DISPALY_CABC_MODE_MOVIE);
                    }
                }
                // packages handling the given mime types
                String mime = jsonObject.optString("mime_list", "");
                if (!mime.isEmpty()) {
                    String[] types = mime.split(",");
                    for (int i = 0; i < types.length; i++) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Pairs each MIME type with a file URI so that resolution matches
                        // activities which view data of that type.
                        intent.setDataAndType(Uri.parse("file://"), types[i]);
                        List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        if (DBG_DISPLAY) {
                            Log.d(TAG, "updateCabcGroup type=" + types[i]);
                        }
                        for (ResolveInfo info : activities) {
                            // Resolutions without a process name or package name are skipped.
                            // Every other one marks its package for full-screen movie mode, adding
                            // to the explicit fullscreen_movie list.
                            if (info.activityInfo.applicationInfo.processName == null
                                    || info.activityInfo.applicationInfo.processName.isEmpty()
                                    || info.activityInfo.packageName == null) {
                                continue;
                            }
                            mFullscreenCabcPkgMap.put(info.activityInfo.packageName, DISPALY_CABC_MODE_MOVIE);
                            if (DBG_DISPLAY) {
                                Log.d(TAG, "updateCabcGroup pkg=" + info.activityInfo.packageName);
                            }
                        }
                    }
                }
                if (DBG_DISPLAY) {
                    Log.d(TAG, "updateCabcGroup mFullscreenCabcPkgMap=" + mFullscreenCabcPkgMap);
                }
            } catch (JSONException e) {
                Log.w(TAG, "parseTopAppFromDb e=" + e);
            }
        }
    }

    private void writeLocalLog(String log) {
        Log.i(TAG, log);
        mLocalLog.log(log);
    }

    /**
     * Prints the event log, both maps, and then one line per mode index 0 to 4 with its TimeStats.
     */
    void dump(FileDescriptor fd, final PrintWriter pw, String[] args) {
        mLocalLog.dump(fd, pw, args);
        pw.println("mCabcPkgMap=" + mCabcPkgMap);
        pw.println("mFullscreenCabcPkgMap=" + mFullscreenCabcPkgMap);
        StringBuilder strBuilder = new StringBuilder(512);
        for (int i = 0; i < mTimeStats.length; i++) {
            strBuilder.append("mode=").append(stateToString(i)).append(" stats=").append(mTimeStats[i]).append('\n');
        }
        pw.println(strBuilder.toString());
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CLOUD_UPDATE:
                updateCabcGroup((String)msg.obj);
                break;
            case EventsAggregator.COMMON_MSG_FOREGROUND_INFO_CHANGE:
                // Foreground messages carry no multi-window flags, so both are passed as false and
                // the base map is always looked up.
                onForegroundChanged((ForegroundInfo) msg.obj, false, false);
                break;
            default:
                break;
        }
    }

    /**
     * Resets the chosen mode to default, then takes the package's base-map mode unless the app
     * supports multi-window but is not in multi-window mode. Any full-screen movie mode is
     * therefore dropped on each foreground change. Example: moving from movie (4) to an unlisted
     * package, or getting a null appInfo, gives default (1), which is logged and applied.
     */
    void onForegroundChanged(ForegroundInfo appInfo, boolean isSupportedMultiWin, boolean inMultiWinMode) {
        int oldState = mLastState;
        mLastState = DISPALY_CABC_MODE_DEFAULT;
        String pkg = appInfo == null ? null : appInfo.mForegroundPackageName;
        if (pkg != null && (!isSupportedMultiWin || inMultiWinMode)) {
            Integer state = mCabcPkgMap.get(pkg);
            if (state != null) {
                mLastState = state.intValue();
            }
        }
        if (pkg != null) {
            mCurrentApp = pkg;
        }
        // Only a real mode change is logged and sent, so repeated events for the same mode make no
        // driver call.
        if (mLastState != oldState) {
            StringBuilder strBuilder = new StringBuilder(128);
            strBuilder.append("onForegroundChanged").append(" pkg=").append(mCurrentApp).append(" platform_set_lcd_mode ")
                    .append(stateToString(mLastState));
            if (isSupportedMultiWin) {
                strBuilder.append(" isMultiScreen=").append(isSupportedMultiWin)
                        .append(" isMultiScreenMinimized=").append(inMultiWinMode);
            }
            writeLocalLog(strBuilder.toString());
            setCabcScreenEffect(oldState, mLastState);
        }
    }

    /**
     * Applies the full-screen mode for the last known app. An app absent from the full-screen map
     * keeps its current mode.
     */
    void onFullScreenEnter() {
        if (mCurrentApp == null) {
            return;
        }
        Integer state = mFullscreenCabcPkgMap.get(mCurrentApp);
        if (state == null) {
            return;
        }
        int oldState = mLastState;
        mLastState = state.intValue();
        if (mLastState != oldState) {
            writeLocalLog("onFullScreenEnter pkg=" + mCurrentApp + " platform_set_lcd_mode " + stateToString(mLastState));
            setCabcScreenEffect(oldState, mLastState);
        }
    }

    /**
     * Returns to the app's base-map mode, or to default if the app is unlisted, whether or not
     * onFullScreenEnter changed anything.
     */
    void onFullScreenExit() {
        if (mCurrentApp == null) {
            return;
        }
        int oldState = mLastState;
        Integer state = mCabcPkgMap.get(mCurrentApp);
        mLastState = state == null ? DISPALY_CABC_MODE_DEFAULT : state.intValue();
        if (mLastState != oldState) {
            writeLocalLog("onFullScreenExit pkg=" + mCurrentApp + " platform_set_lcd_mode " + stateToString(mLastState));
            setCabcScreenEffect(oldState, mLastState);
        }
    }
}
