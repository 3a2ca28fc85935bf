/*
 * Chooses the display refresh rate for whichever package is in the foreground, and pushes it to
 * DisplayFeatureManager, to the "peak_refresh_rate" system setting, or to SurfaceFlinger by raw
 * binder transactions. The single instance is a Handler. Broadcasts, settings observers, the
 * audio-recording callback, EventsAggregator events and cloud-config updates mostly become
 * messages on its looper. Those messages rebuild the per-category package lists and then call
 * onForegroundChanged. onForegroundChanged walks the lists in a fixed priority order to pick an
 * fps and a cookie. setScreenEffect caps the request at the user rate and skips writes that match
 * mCurrentFps and mCurrentCookie, so both must stay in step with what was last sent.
 */
package com.miui.powerkeeper.statemachine;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.LocalLog;
import android.util.Log;
import android.util.Slog;
import android.view.Display;

import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.perfengine.PeGameController;
import com.miui.powerkeeper.perfengine.PerfEngineManager;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.PowerKeeperPackageManager;
import com.miui.powerkeeper.utils.PowerLog;
import com.miui.powerkeeper.utils.Utils;
import com.miui.whetstone.IPowerKeeperPolicy;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import miui.hardware.display.DisplayFeatureManager;
import miui.process.ForegroundInfo;
import miui.process.ProcessManager;
import miui.util.FeatureParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton handler created by init on the caller's looper; every MSG_* code below is dispatched
 * in handleMessage, and cases that break out of the switch end with a re-evaluation of the current
 * foreground app.
 */
public class DisplayFrameSetting extends Handler {
    private static final String TAG = "DisplayFrameSetting";
    /**
     * Read once at construction; level 3 is Log.DEBUG, so the many DBG_DISPLAY blocks log only
     * when the "power.display" tag is loggable at debug level.
     */
    private final boolean DBG_DISPLAY = Log.isLoggable("power.display", 3);

    private final int MSG_RESET_DEFAULT_LIST = 1;
    private final int MSG_APPEND_DEFAULT_LIST = 2;
    private final int MSG_RESET_HIGH_PRIORITY_LIST = 3;
    private final int MSG_RESET_TOP_DEFINE_LIST = 4;
    private final int MSG_RESET_VIDEO_TOP_LIST = 5;
    private final int MSG_CAMERA_STATE_CHANGED = 6;
    /**
     * The value 7 must stay equal to the literal passed to aggregator.registerForDockedStack in
     * the constructor, because that registration does not reference this constant.
     */
    private final int MSG_SPLIT_SCREEN_CHANGED = 7;
    private final int MSG_CAMERA_RESTORE_FPS = 8;
    private final int MSG_RESET_EXCLUDE_LIST = 9;
    /**
     * The value 10 must stay equal to the literal passed to registerForPkgExistentState, which
     * delivers the EventResult handled by onPkgExistentChanged.
     */
    private final int MSG_PKG_EXISTENT_CHANGED = 10;
    private final int MSG_RECENT_TASK = 11;
    private final int MSG_OVERRIDE_GAME_FRESHRATE = 12;
    /**
     * Posted by setFpsAyncInternal and by the SET_ACTIVITY_FPS broadcast; arg1 carries the
     * requested fps and obj the package name.
     */
    private final int MSG_UPDATE_FPS = 15;
    private final int MSG_FORGROUND_INFO_CHANGE = 16;
    /**
     * Public so other components can post it; obj is either the marker "delayed_am_stop" queued by
     * notifyFGChange or a stopped package name compared with mPrevFgPkg.
     */
    public final int MSG_NOTIFY_AM_STOP = 17;
    private final int MSG_VIDEO_GAME_SCENE_CHANGED = 18;
    private static final int MSG_NOTIFY_GESTURE = 19;
    private final int MSG_SMART_BACKLIGHT_MODE_LIST = 20;
    private final int MSG_XIAOBAI_MODE = 22;
    /**
     * Transaction code sent by notifySFDfpsMode together with a cookie, an fps and a package name.
     */
    private final int SURFACE_FLINGER_TRANSACTION_DISPLAY_FEATURE_SMART_DFPS = 1107;
    private final int MSG_INPUT_IN_CHANGE = 23;
    private final int MSG_INPUT_IN_LIST = 24;
    private final int MSG_AUDIO_CHANGE = 25;
    private final int MSG_AUDIO_DELAY_CHANGE = 26;
    private final int MSG_RESET_TOP_SMART_LIST = 27;
    private final int MSG_TP_IDLE_LIST = 28;
    /**
     * Transaction code sent by notifySFIfpsMode; its payload carries a 0/1 state rather than an
     * fps.
     */
    private final int SURFACE_FLINGER_TRANSACTION_DISPLAY_FEATURE_IDLE = 31107;

    private final String KEY_TOP_GAMES = "key_top_names";
    private final String KEY_PRIV_GAMES = "key_priv_names";
    private final String CAMERA_PKG = "com.android.camera" ;
    private final String SYSTEMUI_PKG = "com.android.systemui";
    private final String GALLERY_PKG = "com.miui.gallery";
    private final String FSTAR_PKG = "com.fstar.Pattern";

    /**
     * Mode id passed first to every DisplayFeatureManager.setScreenEffect call that carries a
     * refresh rate or the whitelist/blacklist policy selector.
     */
    private final int SCREEN_DPI_MODE = 24;
    private final int DEFAULT_FPS_VALUE = 60;
    private final int CAMERA_FPS_VALUE = 60;
    private final int VIDEO_FPS_VALUE = 60;
    private final int SMART_DFPS_STATE = 29;
    private final int SMART_FPS_DISABLE = 0;
    private final int SMART_FPS_ENABLE = 1;
    private final int FOSS_STATE = 40;
    private final int DITHER_STATE = 41;
    /**
     * Cookies tag the reason for each rate request; setScreenEffect compares the previous cookie
     * with the new one to decide whether a transition must be pushed even when the fps is
     * unchanged.
     */
    private final int COOKIE_LAUNCHER = 242;
    private final int COOKIE_GALLERY = 243;
    private final int COOKIE_DEFAULT = 244;
    private final int COOKIE_WHITELIST = 245;
    private final int COOKIE_EXCLUDE = 247;
    private final int COOKIE_VIDEO = 248;
    private final int COOKIE_TOP_APP = 249;
    private final int COOKIE_MULTITASK = 251;
    private final int COOKIE_CAMERA = 252;
    private final int COOKIE_THERMAL = 253;
    private final int COOKIE_GAME = 254;
    private final int COOKIE_POLICY =256;
    private final int COOKIE_TP_IDLE_APP = 258;
    private final int COOKIE_SMART_FPS = 251;

    /**
     * Sent as the value for SCREEN_DPI_MODE with COOKIE_POLICY by the top-list parsers, selecting
     * the policy before any per-app rate is applied.
     */
    private final int POLICT_WHITELIST = 2;
    private final int POLICT_BLACKLIST = 3;

    private static final String ACTION_HIGH_FPS_LIST = "com.xiaomi.joyose.HIGH_FPS_LIST";
    private static final String ACTION_JOYOSE_TOP_GAME_LIST = "intent.action.TOP_GAME_LIST";
    private static final String ACTION_TOP_GAME_LIST = "com.miui.securitycenter.intent.action.TOP_GAME_LIST";
    private static final String ACTION_CAMERA_STATE = "com.miui.powerkeeper.CAMERA_STATE";
    private static final String ACTION_SET_FPS = "com.miui.powerkeeper.set_fps";
    private static final String ACTION_RECENT_TASK = "com.miui.powerkeeper.RECENT_TASK";
    private static final String ACTION_OVERRIDE_GAME_FRESHRATE = "com.xiaomi.joyose.OVERRIDE_GAME_FRESHRATE";
    private static final String ACTION_SET_ACTIVITY_FPS = "com.miui.powerkeeper.SET_ACTIVITY_FPS";
    private final static String EXTRA_IS_APPEND = "isAppend";
    private final static String EXTRA_GAME_LIST = "gameList";
    private final static String EXTRA_UID = "application_uid";
    private final static String EXTRA_CAMERA_STATE = "camera_state";
    private final static String EXTRA_PKG = "package_name";
    private final int CAMERA_STATE_INIT = 1;
    private final int CAMERA_STATE_RELEASE = 2;
    private boolean mBacklightModeSwitch = false;
    /**
     * The same key names the SimpleSettings entry and the field in the cloud JSON;
     * onCloudFunctionUpdated copies each cloud value into SimpleSettings under the identical key,
     * and the parsers read it back from there.
     */
    private static final String CLOUD_FPS_DEFINE_GROUP = "fps_group"; //云控表单，list60,list90,list120区分
    private static final String CLOUD_FPS_TOP_VIDEO_PKG = "fps_top_video_pkg";
    private static final String CLOUD_INPUT_AUDIO_GROUP = "input_audio_group";
    private static final String CLOUD_FPS_EXCLUDE_PKG = "fps_exclude_pkg";
    private static final String CLOUD_FPS_SMART_GROUP = "fps_smart_group";
    private static final String CLOUD_SMART_BACKLIGHT_GROUP = "smart_backlight_mode";
    private static final String CLOUD_TP_IDLE_GROUP = "tp_idle_pkg";
    private static final String CLOUD_FOSS_GROUP = "foss_group";

    /**
     * Set in the constructor when any supported display mode rounds to 30 Hz; it switches the IME
     * and audio-recording paths between 30 and 60 fps.
     */
    private boolean mInputFlag = false;
    /**
     * Cloud "inputSwitch"; when false, the input-status messages return before any rate change and
     * the IME branch in onForegroundChanged is skipped.
     */
    private boolean mInputModeSwitch = true;
    private ArrayMap<String, Integer> mPrivGames = new ArrayMap<>(); //games with a configured fps
    private ArraySet<String> mDefaultGameApp = new ArraySet<>(64); // set list60 app
    /**
     * Not a separate list: it aliases mTopDefineApps or mTopSmartApps, depending on the
     * is_smart_fps setting, so setAppFps writes into whichever of the two is currently selected.
     */
    private ArrayMap<String, Integer> mTopApps = new ArrayMap<>(); //app which fps decide when app change
    private ArrayMap<String, Integer> mTopDefineApps = new ArrayMap<>(); //TopDefine app list
    private ArrayMap<String, Integer> mTopSmartApps = new ArrayMap<>();  //TopSmart app list
    private ArraySet<String> mVideoApps = new ArraySet<>(10); //app which fps decide when depend on app behavior
    private ArraySet<String> mExcludeApps = new ArraySet<>(10); //app which fps set by load test channel
    /**
     * Filled only by the constructor; membership lets onForegroundChanged keep a rate that
     * PeGameController has already set.
     */
    private ArraySet<String> mSmartFpsApps = new ArraySet<>(10); //app which fps is kept by smart fps
    private ArraySet<String> mInputApps = new ArraySet<>(10); //input apps which set 30 or 60 fps
    private ArraySet<String> mAudioApps = new ArraySet<>(10); //audio record apps which set 30 or 60 fps
    /**
     * Installed packages from the TP-idle cloud list; notifySFIChange reports entering or leaving
     * this set to SurfaceFlinger.
     */
    private ArraySet<String> mTpidleApps = new ArraySet<>(10);
    /**
     * Cookie of the last applied request; starts at 0, so no cookie comparison matches until the
     * constructor sets COOKIE_TOP_APP.
     */
    private int mCurrentCookie = 0;

    private ForegroundInfo mCurrentFgInfo = null;
    /**
     * Static and never reset: once the ACTION_JOYOSE_TOP_GAME_LIST broadcast has been handled,
     * ACTION_TOP_GAME_LIST broadcasts are ignored for the rest of the process.
     */
    private static boolean mIsHandleTopGgameList;
    /**
     * Ring buffer of the most recent 256 writeLocalLog lines, printed first by dump.
     */
    private LocalLog mLocalLog = new LocalLog(256);
    private boolean mIsSplitScreen = false;
    /**
     * Static so the static getPkgFpsConfig can choose between the smart and the define cloud lists
     * without touching the instance.
     */
    private static boolean mIsSmart = false;

    /**
     * When true, refresh rates go to the "peak_refresh_rate" system setting (plus SurfaceFlinger)
     * instead of directly to DisplayFeatureManager; see setScreenEffect and
     * setScreenEffectInternal.
     */
    private final boolean FPS_SWITCH_DEFAULT =
            SystemProperties.getBoolean("ro.vendor.fps.switch.default" ,false);
    /**
     * Gates the smart-dfps toggle in parseTopDefineAppFromDb and the cookie-transition checks in
     * setScreenEffect.
     */
    private final boolean IS_ENABLE_SMART_DFPS =
            SystemProperties.getBoolean("ro.vendor.smart_dfps.enable" ,false);
    private final boolean IS_ENABLE_DISPLAY_FOSS =
            SystemProperties.getBoolean("ro.vendor.display.foss" ,false);
    private final boolean IS_ENABLE_DISPLAY_DITHER =
            SystemProperties.getBoolean("ro.vendor.display.dither" ,false);
    /**
     * Together with IS_ENABLE_SMART_DFPS, enables the notifySFDfpsMode transaction on each applied
     * rate.
     */
    private final boolean IS_ENABLE_CONTENT_DETECTION =
            SystemProperties.getBoolean("ro.surface_flinger.use_content_detection_for_refresh_rate" ,false);
    /**
     * Gates every notifySFIChange report; when false, the exclude and TP-idle sets affect only
     * rates.
     */
    private final boolean IS_ENABLE_DISPLAY_IDLE=
            SystemProperties.getBoolean("ro.vendor.display.touch.idle.enable" ,false);
    private final boolean FPS_SWITCH_THERMAL =
            SystemProperties.getBoolean("ro.vendor.fps.switch.thermal" ,false);
    /**
     * Set from the "policy" field of the define-group JSON (default "blacklist"); when true, every
     * request is funnelled into COOKIE_WHITELIST or COOKIE_EXCLUDE.
     */
    private boolean mIsWhitelistPolicy = false;
    /**
     * -1 until the first write, so the first comparison against any real rate always differs and
     * the write goes through.
     */
    private int mCurrentFps = -1;
    /**
     * User-selected cap from "user_refresh_rate" (the defaultFps feature value when unset), or the
     * smart_fps_value feature in smart mode; setScreenEffect never raises a non-exclude request
     * above it.
     */
    private int mUserFps = 0;
    private int mDefaultFps;// fps which current policy used by default
    /**
     * arg1 of the last input-info event; the value 1 activates the IME rate path for packages in
     * mInputApps.
     */
    private int mInputStatus = 0;

    /**
     * Foreground package before the latest notifyFGChange; a MSG_NOTIFY_AM_STOP carrying a package
     * name acts only when it equals this value.
     */
    private String mPrevFgPkg = "";
    private volatile String mCurrentFgPkg = "";
    /**
     * Set by notifyFGChange and consumed by notifyAMStop, so only the first stop after a
     * foreground change applies the new app's rate.
     */
    private boolean mIsFgChange = false;
    /**
     * Rate saved by appToHomeGestrueStart and restored by appToAppGestrue when a back-to-home
     * gesture returns to the same app.
     */
    private int mLastFps = 60;
    /**
     * True between a gesture start and its end; while set, the delayed am-stop marker is dropped
     * so the gesture rate isn't replaced.
     */
    private boolean mIsDuringGesture = false;
    /**
     * Set from MSG_RECENT_TASK; while true, the home package becoming foreground doesn't trigger
     * appToHomeEnd.
     */
    private boolean mIsEnterRecentTask = false;
    /**
     * Starts true, and the constructor overwrites it only when the stored foss_group string
     * parses; an empty stored string makes new JSONObject("") throw, so the flag stays true in
     * that case.
     */
    private boolean mIsFossCloudSwitch = true;
    /**
     * Last FOSS cookie sent, so the FOSS effect is written only when the foreground category
     * changes.
     */
    private int mLastFossCookie = 0;
    /**
     * True while a listed audio app is recording, so the end of recording triggers exactly one
     * re-evaluation of the foreground app.
     */
    private boolean mAudioRecordStatus = false;
    private boolean mAudioRecordSwitch = true;
    private boolean mIsDitherCloudSwitch = false;
    /**
     * Both flags start true. The first notifySFIChange for a foreground app outside a set
     * therefore sends 0, while an app inside the set sends nothing until it leaves.
     */
    private boolean mIsExcludeSwitch = true;
    private boolean mIsTpIdleSwitch = true;

    /**
     * Runs on the context's main thread, since registration passes a null scheduler; most branches
     * only validate extras and post a message, so the list changes happen on this handler.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            Message message = null;
            if (ACTION_JOYOSE_TOP_GAME_LIST.equals(action)) {
                // Sets the static flag before handling, so later ACTION_TOP_GAME_LIST broadcasts
                // are skipped; the lock is the receiver object itself.
                synchronized (this) {
                    mIsHandleTopGgameList = true;
                    handleTopGameList(intent);
                    writeLocalLog("onReceive joyose TOP_GAME_LIST");
                }
                return;
            } else if(ACTION_TOP_GAME_LIST.equals(action)){
                // The generic top-game action is honoured only until the
                // ACTION_JOYOSE_TOP_GAME_LIST action has been seen once.
                if (!mIsHandleTopGgameList) {
                    synchronized (this) {
                        handleTopGameList(intent);
                        writeLocalLog("onReceive securitycenter TOP_GAME_LIST");
                    }
                }
                return;
            } else if (ACTION_HIGH_FPS_LIST.equals(action)) {
                // Entries use the "pkg:fps" form parsed in MSG_RESET_HIGH_PRIORITY_LIST; a missing
                // extra leaves mPrivGames untouched.
                ArrayList<String> privGames = intent.getStringArrayListExtra("high_fps_list");
                Log.i(TAG, "onReceive privGames:" + privGames);
                mLocalLog.log("onReceive HIGH_FPS_LIST");
                if (privGames == null) {
                    return;
                }
                message = obtainMessage(MSG_RESET_HIGH_PRIORITY_LIST, privGames);
            } else if (ACTION_CAMERA_STATE.equals(action)) {
                int uid = intent.getIntExtra(EXTRA_UID, -1);
                int state = intent.getIntExtra(EXTRA_CAMERA_STATE, -1);
                String pkg = intent.getStringExtra(EXTRA_PKG);
                writeLocalLog("onReceive camera uid=" + uid + " state=" + state + " pkg=" + pkg);
                // Camera-state events for CAMERA_PKG itself are dropped; that package's rate comes
                // from mTopApps and MSG_CAMERA_RESTORE_FPS instead.
                if (pkg == null || pkg.isEmpty() || CAMERA_PKG.equals(pkg)) {
                    return;
                }
                // arg1 is the uid and arg2 the state; the handler acts only on CAMERA_STATE_INIT
                // and CAMERA_STATE_RELEASE, and only when pkg is the current foreground package.
                message = obtainMessage(MSG_CAMERA_STATE_CHANGED,uid, state, pkg);
            } else if (ACTION_SET_FPS.equals(action)) {
                boolean isRestore = intent.getBooleanExtra("isRestore", false);
                message = obtainMessage(MSG_CAMERA_RESTORE_FPS, isRestore);
            } else if (ACTION_RECENT_TASK.equals(action)){
                boolean isEnter = intent.getBooleanExtra("isEnter", false);
                if(DBG_DISPLAY){
                    Log.d(TAG, "ACTION_RECENT_TASK isEnter=" + isEnter);
                }
                // This action is in the filter only when SYSTEMUI_PKG is in the top list, as
                // decided by registerReceiver's argument.
                message = obtainMessage(MSG_RECENT_TASK, isEnter);
            } else if (ACTION_OVERRIDE_GAME_FRESHRATE.equals(action)){
                String pkg = intent.getStringExtra("override_pkg_name");
                int fps = intent.getIntExtra("override_freshrate", -1);
                if(DBG_DISPLAY){
                    Log.d(TAG, "ACTION_OVERRIDE_GAME_FRESHRATE pkg=" + pkg + " fps=" + fps);
                }
                // A missing package or a non-positive rate is rejected, so mPrivGames never
                // receives 0 or -1 from this path.
                if (pkg == null || pkg.isEmpty() || fps <= 0) {
                    return;
                }
                message = obtainMessage(MSG_OVERRIDE_GAME_FRESHRATE, fps, -1, pkg);
            } else if (ACTION_SET_ACTIVITY_FPS.equals(action)){
                boolean isEnter = intent.getBooleanExtra("isEnter", false);
                String pkg = intent.getStringExtra(EXTRA_PKG);
                if(DBG_DISPLAY){
                    Log.d(TAG, "ACTION_SET_ACTIVITY_FPS pkg=" + pkg + " isEnter=" + isEnter);
                }
                if (pkg == null || pkg.isEmpty()) {
                    return;
                }
                // Entering the activity requests 60, leaving requests the user rate;
                // MSG_UPDATE_FPS then maps the value onto a supported mode and picks the cookie
                // with getPkgCookie.
                int fps = isEnter ? DEFAULT_FPS_VALUE : mUserFps;
                message = obtainMessage(MSG_UPDATE_FPS, fps, -1, pkg);
            } else {
                return;
            }
            sendMessage(message);
        }
    };

    /**
     * Registered with this handler in the constructor, so it runs on the handler's looper and may
     * call setScreenEffect directly.
     */
    private AudioManager.AudioRecordingCallback mAudioRecordingCallback = new
        AudioManager.AudioRecordingCallback(){
        @Override
        public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs){
            // Cloud "audioSwitch"; when off, recording changes are ignored entirely, including the
            // end of a recording.
            if (mAudioRecordSwitch) {
                boolean recordstatus = false;
                String pkgname = null;

                if (!configs.isEmpty()) {
                    for (int i = 0; i < configs.size(); i++) {
                        AudioRecordingConfiguration conifg = configs.get(i);
                        String clientpkg = conifg.getClientPackageName();

                        // Only configs from packages in mAudioApps with audio source value 1
                        // count; with several matches, the last one in the list supplies pkgname.
                        if (mAudioApps.contains(clientpkg)
                                && conifg.getAudioSource() == 1) {
                            recordstatus = true;
                            pkgname = clientpkg;
                        }
                    }
                }
                // With 30 Hz support, the rate drop goes through MSG_AUDIO_CHANGE and lands 500 ms
                // later; otherwise 60 fps is applied at once under COOKIE_TOP_APP.
                if (recordstatus) {
                    if (mInputFlag) {
                        Message message = obtainMessage(MSG_AUDIO_CHANGE,
                            pkgname);
                        sendMessage(message);
                    } else {
                        setScreenEffect(pkgname, 60, COOKIE_TOP_APP);
                    }
                    mAudioRecordStatus = true;
                } else if (mAudioRecordStatus) {
                    // A pending delayed 30 fps write is cancelled before re-evaluating the
                    // foreground app, so a short recording that ends inside the 500 ms window
                    // never lowers the rate.
                    if (hasMessages(MSG_AUDIO_DELAY_CHANGE)) {
                        removeMessages(MSG_AUDIO_DELAY_CHANGE);
                    }
                    mAudioRecordStatus = false;
                    onForegroundChanged(mCurrentFgInfo);
                }
            }
        }
    };

    /**
     * On debuggable builds, setting debug.power.fps.enable to false turns the feature off;
     * otherwise it is on only when the device's feature list declares a non-empty fpsList.
     */
    public static boolean isFeatureOn() {
        boolean dbgEnabled = Build.IS_DEBUGGABLE && !SystemProperties.getBoolean("debug.power.fps.enable", true);
        if (dbgEnabled) {
            return false;
        }
        int[] fpsList = FeatureParser.getIntArray("fpsList");
        return fpsList != null && fpsList.length > 0;
    }

    private static DisplayFrameSetting sInstance;
    private Context mContext;
    private IWhetstoneActivityManager mWs;
    private AudioManager mAudioManager;

    /**
     * Returns null whenever the feature is off, so no instance exists and the static helpers
     * become no-ops; synchronized so concurrent first calls create one instance.
     */
    static synchronized DisplayFrameSetting init(Context context, Looper looper) {
        if (!isFeatureOn()) return null;
        if (sInstance == null) {
            sInstance = new DisplayFrameSetting(context, looper);
        }
        return sInstance;
    }

    /**
     * May return null before init or when the feature is off; callers check for that.
     */
    public static DisplayFrameSetting getDFSInstance() {
        return sInstance;
    }

    /**
     * Order matters here. mTopApps and mUserFps are chosen first, then every list is parsed, then
     * the receiver is registered (it depends on mTopApps), and aggregator registration with the
     * first evaluation comes last, so that evaluation sees complete lists.
     */
    private DisplayFrameSetting(Context context, Looper looper) {
        super(looper);

        mContext = context;

        try {
            String fossGroup = SimpleSettings.Misc.getString(mContext, CLOUD_FOSS_GROUP, "");
            JSONObject jsonObject = new JSONObject(fossGroup);

            mIsFossCloudSwitch = jsonObject.optBoolean("fucSwitch", false);
            mIsDitherCloudSwitch = jsonObject.optBoolean("ditherSwitch", false);
            writeLocalLog("fossFucSwitch="  + mIsFossCloudSwitch
                     + "ditherSwitch=" + mIsDitherCloudSwitch);
        } catch (JSONException e) {
            writeLocalLog("parselocalFossSwitch e=" + e);
        }

        // Both observers watch the system user's settings and are delivered on this handler.
        ContentResolver cr = ContextHelper.getContentResolverForUser(mContext, UserHandle.SYSTEM);
        cr.registerContentObserver(Settings.System.getUriFor("user_refresh_rate"),
                false, new ContentObserver(this) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        // Setting mCurrentFps to the new user rate without writing anything makes
                        // setScreenEffect treat that rate as already applied. For example, after a
                        // switch to 60, a later default request at 60 with mUserFps ≤ 60 is
                        // skipped.
                        mUserFps = getUserFps();
                        mCurrentFps = mUserFps;
                        writeLocalLog("onChange mUserFps=" + mUserFps);
                    }
                });
        cr.registerContentObserver(Settings.System.getUriFor("is_smart_fps"),
                false, new ContentObserver(this) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        int isSmartFps = Settings.System.getInt(mContext.getContentResolver(),
                            "is_smart_fps", SMART_FPS_DISABLE);
                        // Only swaps which map mTopApps aliases and updates mIsSmart; mUserFps is
                        // not reloaded and the foreground app is not re-evaluated here.
                        if (isSmartFps == SMART_FPS_DISABLE) {
                            mTopApps = mTopDefineApps;
                            mIsSmart = false;
                        } else {
                            mTopApps = mTopSmartApps;
                            mIsSmart = true;
                        }
                        writeLocalLog("onChange mIsSmart=" +mIsSmart);
                    }
                });

        mUserFps = getUserFps();
        /// Initialize app list which set user selected fps.
        if (FeatureParser.getBoolean("support_smart_fps", false)
            && Settings.System.getInt(mContext.getContentResolver(), "is_smart_fps", SMART_FPS_ENABLE) == SMART_FPS_ENABLE){
            // In smart mode, the user rate is replaced by the smart_fps_value feature (default
            // 120) rather than the user_refresh_rate setting.
            mTopApps = mTopSmartApps;
            mIsSmart = true;
            mUserFps = FeatureParser.getInteger("smart_fps_value", 120);
        } else {
            mTopApps = mTopDefineApps;
            mIsSmart = false;
        }
        // Priv games are read first because fillDefaultGameApp skips any package that already has
        // a configured rate, which keeps the two game lists disjoint.
        ArrayMap<String, Integer> privGames = getPrivGamesFps(null);
        ArraySet<String> InstalledThirdApps = PowerKeeperPackageManager.getInstalledThirdPartApps();
        fillDefaultGameApp(SimpleSettings.Misc.getString(mContext, KEY_TOP_GAMES, ""),
            privGames, InstalledThirdApps);
        int[] allRates = getSupportFps();
        // Each configured rate is mapped onto a real display mode. With modes {60,90,120}, a
        // configured 100 becomes 120 (smallest higher), and a configured 144 also becomes 120
        // (largest lower, since nothing is higher).
        for (int i = 0; i < privGames.size(); i++) {
            String pkg = privGames.keyAt(i);
            if (isInstalledPackage(pkg, InstalledThirdApps)) {
                int fps = getSuitableFps(allRates, privGames.valueAt(i));
                mPrivGames.put(pkg , fps);
            }
        }
        for (int i = 0; i < allRates.length; i++) {
            if (allRates[i] == 30) {
                mInputFlag = true;
            }
        }
        if (DBG_DISPLAY) {
            Log.d(TAG, "mPrivGames=" + mPrivGames);
        }
        // Both parsers set mDefaultFps and send the policy effect; because the smart parser runs
        // second, its mDefaultFps value and its blacklist policy write are the ones left in place.
        parseTopDefineAppFromDb(null,InstalledThirdApps);
        parseTopSmartAppFromDb(null,InstalledThirdApps);
        parseTopVideoAppFromDb(null, InstalledThirdApps);
        parseExcludeAppFromDb(null, InstalledThirdApps);
        parseBacklightAppFromDb(null);
        parseInputAppFromDb(null,InstalledThirdApps);
        parseTpIdleAppFromDb(null,InstalledThirdApps);
        // The recent-task action is added to the filter only when SYSTEMUI_PKG has a top-app rate,
        // since appOrHomeToRecentTask applies that rate.
        registerReceiver(mTopApps.containsKey(SYSTEMUI_PKG));

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.registerAudioRecordingCallback(mAudioRecordingCallback, this);

        mWs = IWhetstoneActivityManager.Stub.asInterface(ServiceManager.getService("whetstone.activity"));

        // Without an aggregator there are no foreground, screen, input, docked-stack or package
        // events, and no initial evaluation is run.
        EventsAggregator aggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        if (aggregator != null) {
            aggregator.registerForForegroundInfo(this);
            aggregator.registerForDockedStack(this, 7);
            aggregator.registerForPkgExistentState(this, 10);

            aggregator.registerForScreenOn(this, null);
            aggregator.registerForScreenOff(this, null);
            aggregator.registerForInputInfo(this);

            aggregator.registerForUserPresent(this, null);

            mCurrentFgInfo = aggregator.getForegroundInfo();
            // Preset to COOKIE_TOP_APP so that the `mCurrentCookie != COOKIE_DEFAULT` guards let
            // the first default-rate write through.
            mCurrentCookie = COOKIE_TOP_APP;
            onForegroundChanged(mCurrentFgInfo);
            // Reads mCurrentFgInfo.mForegroundPackageName, so it relies on the aggregator having
            // returned foreground info.
            notifySFIChange();
        }
        // Added after the first evaluation, so that evaluation never takes the PeGameController
        // short-circuit.
        mSmartFpsApps.add("com.tencent.mm");
    }

    /**
     * Registered with the permission string, so the system delivers these actions only from
     * senders that hold it.
     */
    private void registerReceiver(boolean needListenRecentTask) {
        IntentFilter filter = new IntentFilter(ACTION_TOP_GAME_LIST);
        filter.addAction(ACTION_JOYOSE_TOP_GAME_LIST);
        filter.addAction(ACTION_HIGH_FPS_LIST);
        filter.addAction(ACTION_CAMERA_STATE);
        filter.addAction(ACTION_SET_FPS);
        if (needListenRecentTask) {
            filter.addAction(ACTION_RECENT_TASK);
        }
        filter.addAction(ACTION_OVERRIDE_GAME_FRESHRATE);
        filter.addAction(ACTION_SET_ACTIVITY_FPS);
        // These come from the system and vendor system apps; other senders are refused.
        mContext.registerReceiver(mReceiver, filter, "miui.permission.USE_INTERNAL_GENERAL_API", null);
    }

    /**
     * Clears mReceiver so a repeated call does nothing; MSG_RESET_TOP_DEFINE_LIST saves and
     * restores the reference to re-register with a new filter.
     */
    private void unregisterReceiver() {
        if (mReceiver == null) {
            return;
        }
        mContext.unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    /**
     * Runs on the receiver thread and only posts; persisting to KEY_TOP_GAMES and rebuilding
     * mDefaultGameApp happen in the handler cases.
     */
    private void handleTopGameList(Intent intent) {
        boolean isAppend = intent.getBooleanExtra(EXTRA_IS_APPEND, false);
        String gameListStr = intent.getStringExtra(EXTRA_GAME_LIST);
        Log.i(TAG, "onReceive isAppend=" + isAppend + " gameList:" + gameListStr);
        mLocalLog.log("onReceive TOP_GAME_LIST");
        if (gameListStr == null) {
            return;
        }
        int what = isAppend ? MSG_APPEND_DEFAULT_LIST : MSG_RESET_DEFAULT_LIST;
        Message message = obtainMessage(what, gameListStr);
        sendMessage(message);
    }

    /**
     * Only adds entries and never clears, so callers that replace the list clear mDefaultGameApp
     * first; a package is added when installed (or unremovable) and absent from privGames.
     */
    private void fillDefaultGameApp(String namesStr, ArrayMap<String, Integer> privGames,
                                    ArraySet<String> InstalledPackages) {
        if (namesStr == null || namesStr.isEmpty()) {
            return;
        }
        if (InstalledPackages == null) {
            InstalledPackages = PowerKeeperPackageManager.getInstalledThirdPartApps();
        }
        // Empty items are skipped, so ",a,,b" yields a and b; the leading comma produced by
        // MSG_APPEND_DEFAULT_LIST on an empty stored list is harmless.
        String[] nameList = namesStr.split(",");

        for (int i = 0; i < nameList.length; i++) {
            if (nameList[i] == null || nameList[i].isEmpty()) {
                continue;
            }
            if (isInstalledPackage(nameList[i], InstalledPackages)
                && !privGames.containsKey(nameList[i])) {
                mDefaultGameApp.add(nameList[i]);
            }
        }
        if (DBG_DISPLAY) {
            Log.d(TAG, "fillDefaultGameApp mDefaultGameApp=" + mDefaultGameApp + " namesStr="
                    + namesStr);
        }
    }


    /**
     * Exact match wins, else the smallest supported rate above the request, else the largest
     * below, else mDefaultFps when the list is null or empty. For modes {60,90,120}: 90→90, 75→90,
     * 144→120.
     */
    private int getSuitableFps(int[] supportFpsList, int maxSupportFps) {
        int lowerRate = 0;
        int higherRate = 0;
        int targetRate = 0;
        int ret = mDefaultFps;

        if (supportFpsList != null) {
            for (int i = 0; i < supportFpsList.length; i++) {
                // The loop breaks on an exact match, so any higher or lower candidates seen so far
                // are discarded.
                if (supportFpsList[i] == maxSupportFps) {
                    targetRate = maxSupportFps;
                    break;
                } else if (supportFpsList[i] > maxSupportFps) {
                    if (higherRate == 0 || higherRate > supportFpsList[i]) {
                        higherRate = supportFpsList[i];
                    }
                } else if(lowerRate < supportFpsList[i]) {
                    lowerRate = supportFpsList[i];
                }
            }
            if (targetRate != 0) {
                ret = targetRate;
            } else if (higherRate !=0) {
                ret = higherRate;
            } else if (lowerRate !=0) {
                ret = lowerRate;
            }
        }

        if (DBG_DISPLAY) {
            Log.i(TAG, "getSuitableFps fps=" + maxSupportFps + " ret=" + ret);
        }
        return ret;
    }

    /**
     * Refresh rates are truncated to int, so a 59.94 Hz mode reports 59; the array has one entry
     * per mode and may repeat a rate across resolutions.
     */
    private int[] getSupportFps() {
        DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        Display.Mode[] supportMode = dm.getDisplay(Display.DEFAULT_DISPLAY).getSupportedModes();
        int[] ret = null;
        if (supportMode != null) {
            ret = new int[supportMode.length];
            for (int i = 0; i < supportMode.length; i++) {
                ret[i] = (int) supportMode[i].getRefreshRate();
            }
        }
        if (DBG_DISPLAY) {
            Log.i(TAG, "getSupportFps ret=" + Arrays.toString(ret));
        }

        return ret;
    }

    /**
     * Parses "pkg:fps,pkg:fps". Malformed items are dropped: "a:90,b:0,c" yields {a=90}, since b's
     * value is not positive and c has no colon. Values are raw and not yet mapped onto display
     * modes.
     */
    private ArrayMap<String, Integer> getPrivGamesFps(String appJsonStr) {
        if (appJsonStr == null) {
            appJsonStr = SimpleSettings.Misc.getString(mContext, KEY_PRIV_GAMES, "");
        }

        ArrayMap<String, Integer> privGames = new ArrayMap<>(128);
        String[] aList = appJsonStr.split(",");
        for (int i = 0; i < aList.length; i++) {
            if (aList[i] == null || aList[i].isEmpty()) {
                continue;
            }
            String[] item = aList[i].split(":");
            if (item == null || item.length != 2 || item[0] == null || item[0].isEmpty()) {
                continue;
            }
            int value = Utils.toInt(item[1], -1);
            if (value > 0) {
                privGames.put(item[0], value);
            }
        }
        if (DBG_DISPLAY) {
            Log.d(TAG, "getPrivGamesFps ret=" + privGames);
        }

        return privGames;
    }

    /**
     * Builds a raw package→fps map from list60, list90 and list120, with no installation filter
     * and no mode mapping. Later lists overwrite earlier ones, so a package in list60 and list120
     * maps to 120; a parse failure leaves whatever was added before it.
     */
    private ArrayMap<String,Integer> getTopAppsFps(String appJsonStr, boolean isSmart) {
        if (appJsonStr == null) {
            appJsonStr = SimpleSettings.Misc.getString(mContext,
                isSmart ? CLOUD_FPS_SMART_GROUP : CLOUD_FPS_DEFINE_GROUP, "");
        }
        ArrayMap<String, Integer> appList = new ArrayMap<>(256);
        try {
            JSONObject jsonObject = new JSONObject(appJsonStr);
            String defaultList = jsonObject.optString("list60", "");
            if (!defaultList.isEmpty()) {
                String[] a60List = defaultList.split(",");
                for (int i = 0; i < a60List.length; i++) {
                    appList.put(a60List[i], DEFAULT_FPS_VALUE);
                }
            }
            String list90 = jsonObject.optString("list90", "");
            if (!list90.isEmpty()) {
                String[] a90List = list90.split(",");
                for (int i = 0; i < a90List.length; i++) {
                    appList.put(a90List[i], 90);
                }
            }
            String list120 = jsonObject.optString("list120", "");
            if (!list120.isEmpty()) {
                String[] a120List = list120.split(",");
                for (int i = 0; i < a120List.length; i++) {
                    appList.put(a120List[i], 120);
                }
            }
        } catch (Exception e) {
            writeLocalLog("getTopAppsFps e=" + e);
        }
        if (DBG_DISPLAY) {
            Log.d(TAG, "getTopAppsFps ret=" + appList);
        }
        return appList;
    }

    /**
     * Merges configs in the order top apps, top games at 60, priv games, and top video at 60, with
     * later puts overwriting. The result holds stored raw values re-read from settings on each
     * call, not the installed-filtered in-memory lists.
     */
    public static ArrayMap<String,Integer> getPkgFpsConfig() {
        DisplayFrameSetting inst = DisplayFrameSetting.getDFSInstance();
        if (inst == null) {
            return new ArrayMap<>();
        }

        ArrayMap<String,Integer> totalConfig = new ArrayMap<>(1024);
        ArrayMap<String,Integer> topAppsFps;
        if (mIsSmart) {
            topAppsFps = inst.getTopAppsFps(null, true);
        } else {
            topAppsFps = inst.getTopAppsFps(null, false);
        }

        totalConfig.putAll(topAppsFps);

        String[] topDefaultPkgs = SimpleSettings.Misc.getString(inst.mContext, inst.KEY_TOP_GAMES, "").split(",");
        for (String pkg : topDefaultPkgs) {
            if (pkg == null || pkg.isEmpty()) continue;
            totalConfig.put(pkg, inst.DEFAULT_FPS_VALUE);
        }

        ArrayMap<String,Integer> privGamesFps = inst.getPrivGamesFps(null);
        totalConfig.putAll(privGamesFps);

        String[] topVideoPkgs = SimpleSettings.Misc.getString(inst.mContext, CLOUD_FPS_TOP_VIDEO_PKG, "").split(",");
        for (String pkg : topVideoPkgs) {
            if (pkg == null || pkg.isEmpty()) continue;
            totalConfig.put(pkg, inst.DEFAULT_FPS_VALUE);
        }
        return totalConfig;
    }

    /**
     * Acts only on the first stop after a foreground change. For the home package nothing is
     * applied, since appToHomeEnd already evaluated it when home came to the foreground.
     */
    public void notifyAMStop(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            if (DBG_DISPLAY) {
                Log.d(TAG, "notifyAMStop pkg == null return");
            }
            return;
        }
        if (DBG_DISPLAY) {
            Log.d(TAG, "notifyAMStop pkg:" +pkg);
        }
        if (mIsFgChange) {
            if (DBG_DISPLAY) {
                Log.d(TAG, "notifyAMStop fg change, mCurrentFgPkg=" +mCurrentFgPkg
                        + ", mCurrentFps:" + mCurrentFps);
            }
            mIsFgChange = false;
            if (! mCurrentFgPkg.equals("com.miui.home")) {
                homeToAppEnd(mCurrentFgPkg);
            }
        }  else {
            if (DBG_DISPLAY) {
                Log.d(TAG, "notifyAMStop fg no change mCurrentFgPkg:" +mCurrentFgPkg
                        + ", mIsDuringGesture == false, mCurrentFps" + mCurrentFps);
            }
        }
    }

    /**
     * Three paths. Home becoming foreground is evaluated at once unless recents are open. Leaving
     * home, or re-reporting the same package, waits 600 ms for a gesture or activity stop. A
     * direct switch between two apps is evaluated immediately.
     */
    public void notifyFGChange(ForegroundInfo info) {
        mIsFgChange = true;
        mPrevFgPkg = mCurrentFgPkg;
        mCurrentFgPkg = info.mForegroundPackageName;
        mCurrentFgInfo = info;
        if (DBG_DISPLAY) {
            Log.d(TAG, "notifyFGChange mCurrentFgPkg:" +mCurrentFgPkg);
        }

        if (mCurrentFgPkg.equals("com.miui.home")) {
            if (mIsEnterRecentTask) {
                if (DBG_DISPLAY) {
                    Log.d(TAG, "notifyFGChange mCurrentFgPkg:" +mCurrentFgPkg
                        + ", mIsEnterRecentTask:" + mIsEnterRecentTask);
                }
            } else {
                appToHomeEnd(info);
            }
        } else if (mPrevFgPkg.equals("com.miui.home") || mPrevFgPkg.equals(mCurrentFgPkg)){
            if (DBG_DISPLAY) {
                Log.d(TAG, "notifyFGChange new fg is not home, wait am_stop and sendDelayedMessage");
            }
            Message message = null;
            message = obtainMessage(MSG_NOTIFY_AM_STOP, "delayed_am_stop");
            // The 600 ms marker lets a gesture message cancel it first; if it fires, notifyAMStop
            // applies the new app's rate.
            sendMessageDelayed(message,600);
        } else {
            if (DBG_DISPLAY) {
                Log.d(TAG, "notifyFGChange pkgAToPkgB");
            }
            // Only the package name is copied, so onForegroundChanged stores this bare object as
            // mCurrentFgInfo in place of the full info received.
            ForegroundInfo foregroundInfo = new ForegroundInfo();
            foregroundInfo.mForegroundPackageName = mCurrentFgPkg;
            onForegroundChanged(foregroundInfo);
        }
    }
    /**
     * These two home-screen restart hooks are treated as the start of a back-to-home gesture,
     * unless home is already foreground.
     */
    public void notifyAMOnRestartCalled(String classname) {
        if (classname != null
            && (classname.equals("com.miui.home.launcher.Launcher#handleWindowVisibility")
            || classname.equals("com.miui.home.launcher.Launcher#performRestartActivity"))) {
            if (! mCurrentFgPkg.equals("com.miui.home")) {
                appToHomeGestrueStart();
            }
        } else if (DBG_DISPLAY) {
            Log.d(TAG, "notifyAMOnRestartCalled No back to home " + classname);
        }
    }

    private void homeToAppEnd(String pkg) {
        writeLocalLog("homeToAppEnd pkg=" + pkg);
        ForegroundInfo info = new ForegroundInfo();
        info.mForegroundPackageName = pkg;
        onForegroundChanged(info);
    }

    /**
     * fgPkg is computed only for the debug log; the transition itself depends only on isEnter.
     */
    private void notifyRecentTask(boolean isEnter) {
        if (DBG_DISPLAY) {
            Log.d(TAG, "notifyRecentTask, isEnter:" + isEnter);
        }
        if (isEnter) {
            ForegroundInfo appInfo = mCurrentFgInfo;
            String fgPkg = appInfo == null ? "" : appInfo.mForegroundPackageName;
            if (DBG_DISPLAY) {
                Log.d(TAG, "notifyRecentTask fgPkg:" + fgPkg);
            }
            appOrHomeToRecentTask();
        } else {
            recentTaskToHome();
        }
    }

    /**
     * Replaces mCurrentFgInfo with the home package, so the later recentTaskToHome re-evaluates
     * home rather than the app that opened recents; uses SYSTEMUI_PKG's top-app rate when listed,
     * else the user rate.
     */
    private void appOrHomeToRecentTask() {
        ForegroundInfo info = new ForegroundInfo();
        info.mForegroundPackageName = "com.miui.home";
        mCurrentFgInfo = info;

        Integer systemUIFps = mTopApps.get(SYSTEMUI_PKG);
        if (systemUIFps != null) {
            if (DBG_DISPLAY) {
                Log.d(TAG, "appOrHomeToRecentTask systemUiFps != null set systemUiFps Fps:" +systemUIFps);
            }
            setScreenEffect("com.miui.home",systemUIFps, COOKIE_TOP_APP);
            writeLocalLog("appOrHomeToRecentTask systemUiFps:"  + systemUIFps);
        } else {
            if (DBG_DISPLAY) {
                Log.d(TAG, "appOrHomeToRecentTask systemUiFps == null set user Fps:" +mUserFps);
            }
            setScreenEffect("com.miui.home", mUserFps, COOKIE_TOP_APP);
            writeLocalLog("appOrHomeToRecentTask mUserFps:"  + mUserFps);
        }
    }

    /**
     * The restore goes through MSG_UPDATE_FPS, so it is dropped unless the package is still
     * foreground or the current cookie is COOKIE_EXCLUDE, and the cookie is recomputed by
     * getPkgCookie.
     */
    private void appToAppGestrue() {
        setFpsAync(mCurrentFgPkg, mLastFps);
        mIsDuringGesture = false;
        writeLocalLog("appToAppGestrue. fg no change mCurrentFgPkg:" + mCurrentFgPkg
                + ", restore last fps:" + mLastFps
                + ", mCurrentFps" + mCurrentFps);
    }

    /**
     * Saves the rate in effect before requesting the user rate, so a gesture that returns to the
     * same app can restore it; the request itself is asynchronous.
     */
    private void appToHomeGestrueStart() {
        writeLocalLog("appToHomeGestrueStart is back to home, during gesture setFps: " +mUserFps);
        mLastFps = mCurrentFps;
        setFpsAync(mCurrentFgPkg, mUserFps);
        mIsDuringGesture = true;
    }

    /**
     * The gesture flag is cleared only after the home package's rate has been chosen.
     */
    private void appToHomeEnd(ForegroundInfo info) {
        if (DBG_DISPLAY) {
            Log.d(TAG, "appToHomeEnd new fg is home");
        }
        onForegroundChanged(info);
        mIsDuringGesture = false;
    }

    /**
     * Re-evaluates mCurrentFgInfo, which appOrHomeToRecentTask set to the home package.
     */
    private void recentTaskToHome() {
        if (DBG_DISPLAY) {
            Log.d(TAG, "recentTaskToHome");
        }
        writeLocalLog("recentTaskToHome");
        onForegroundChanged(mCurrentFgInfo);
    }

    /**
     * Rebuilds mTopDefineApps from the define-group JSON and sends the policy effect. An app is
     * kept only if its bucket rate differs from mDefaultFps, because apps at the default rate are
     * served by the default path anyway.
     */
    private void parseTopDefineAppFromDb(String appJsonStr, ArraySet<String> installedApps) {
        if (appJsonStr == null) {
            appJsonStr = SimpleSettings.Misc.getString(mContext, CLOUD_FPS_DEFINE_GROUP, "");
        }
        mTopDefineApps.clear();
        int[] allRates = getSupportFps();
        // With no config, the last parsed policy is kept and mTopDefineApps stays empty; this path
        // returns before MSG_XIAOBAI_MODE is posted.
        if (appJsonStr.isEmpty()) {
            if (DBG_DISPLAY) {
                Log.d(TAG, "parseTopDefineAppFromDb empty");
            }
            if (mIsWhitelistPolicy) {
                mDefaultFps = DEFAULT_FPS_VALUE;
                writeLocalLog("setScreenEffect enable whitelist");
                DisplayFeatureManager.getInstance().setScreenEffect(SCREEN_DPI_MODE, POLICT_WHITELIST ,COOKIE_POLICY);
            } else {
                // A defaultFps of 60 is promoted to the highest supported mode, so a 60/90/120
                // panel gets a default of 120.
                mDefaultFps = FeatureParser.getInteger("defaultFps", 60);
                if (mDefaultFps == DEFAULT_FPS_VALUE) {
                    mDefaultFps = Utils.getArrayMaxMember(allRates, mDefaultFps);
                }
                writeLocalLog("setScreenEffect enable blacklist");
                DisplayFeatureManager.getInstance().setScreenEffect(SCREEN_DPI_MODE, POLICT_BLACKLIST ,COOKIE_POLICY);
            }
            return;
        }
        if (installedApps == null) {
            installedApps = PowerKeeperPackageManager.getInstalledThirdPartApps();
        }

        try {
            JSONObject jsonObject = new JSONObject(appJsonStr);
            int fps60 = DEFAULT_FPS_VALUE;
            mIsWhitelistPolicy = jsonObject.optString("policy", "blacklist").equals("whitelist");
            if (mIsWhitelistPolicy) {
                mDefaultFps = DEFAULT_FPS_VALUE;
                writeLocalLog("setScreenEffect enable whitelist");
                DisplayFeatureManager.getInstance().setScreenEffect(SCREEN_DPI_MODE, POLICT_WHITELIST ,COOKIE_POLICY);
            } else {
                mDefaultFps = FeatureParser.getInteger("defaultFps", 60);
                if (mDefaultFps == DEFAULT_FPS_VALUE) {
                    mDefaultFps = Utils.getArrayMaxMember(allRates, mDefaultFps);
                }
                writeLocalLog("setScreenEffect enable blacklist");
                DisplayFeatureManager.getInstance().setScreenEffect(SCREEN_DPI_MODE, POLICT_BLACKLIST,COOKIE_POLICY);
            }
            // Example with modes {60,90,120} and default 120: list60 apps are kept at 60, list90
            // apps at 90, and list120 apps are skipped because 120 equals the default. The fps60
            // variable is reused for the 90 and 120 buckets.
            if (DEFAULT_FPS_VALUE != mDefaultFps) {
                String fps60Apps = jsonObject.optString("list60", "");
                if (!fps60Apps.isEmpty()) {
                    String[] a60List = fps60Apps.split(",");
                    for (int i = 0; i < a60List.length; i++) {
                        if (isInstalledPackage(a60List[i], installedApps)) {
                            mTopDefineApps.put(a60List[i], fps60);
                        }
                    }
                }
            }
            fps60 = getSuitableFps(allRates, 90);
            if (fps60 != mDefaultFps) {
                String fps90Apps = jsonObject.optString("list90", "");
                if (!fps90Apps.isEmpty()) {
                    String[] a90List = fps90Apps.split(",");
                    for (int i = 0; i < a90List.length; i++) {
                        if (isInstalledPackage(a90List[i], installedApps)) {
                            mTopDefineApps.put(a90List[i], fps60);
                        }
                    }
                }
            }
            fps60 = getSuitableFps(allRates, 120);
            if (fps60 != mDefaultFps) {
                String fps120Apps = jsonObject.optString("list120", "");
                if (!fps120Apps.isEmpty()) {
                    String[] a120List = fps120Apps.split(",");
                    for (int i = 0; i < a120List.length; i++) {
                        if (isInstalledPackage(a120List[i], installedApps)) {
                            mTopDefineApps.put(a120List[i], fps60);
                        }
                    }
                }
            }

            // Smart dfps defaults to enabled when the JSON lacks "isSmart", but only on devices
            // whose property enables the feature.
            if (IS_ENABLE_SMART_DFPS)
            {
                if (jsonObject.optBoolean("isSmart", true)) {
                    writeLocalLog("setScreenEffect smart enable");
                    DisplayFeatureManager.getInstance().setScreenEffect(SMART_DFPS_STATE, 1);
                } else {
                    writeLocalLog("setScreenEffect smart disable");
                    DisplayFeatureManager.getInstance().setScreenEffect(SMART_DFPS_STATE, 0);
                }
            }
            if (DBG_DISPLAY) {
                Log.d(TAG, "parseTopDefineAppFromDb mTopDefineApps=" + mTopDefineApps
                        + " appJsonStr=" + appJsonStr);
            }
        } catch (JSONException e) {
            writeLocalLog("parseTopDefineAppFromDb e=" + e);
        }
        // Posted after any non-empty config, including one that failed to parse, so
        // XiaobaiTestMonitor runs after each such rebuild.
        sendEmptyMessage(MSG_XIAOBAI_MODE);
    }

    /**
     * Same bucket rules as parseTopDefineAppFromDb, but always selects the blacklist policy and
     * never changes mIsWhitelistPolicy.
     */
    private void parseTopSmartAppFromDb(String appJsonStr, ArraySet<String> installedApps) {
        if (appJsonStr == null) {
            appJsonStr = SimpleSettings.Misc.getString(mContext, CLOUD_FPS_SMART_GROUP, "");
        }
        mTopSmartApps.clear();
        int[] allRates = getSupportFps();

        if (appJsonStr.isEmpty()) {
            if (DBG_DISPLAY) {
                Log.d(TAG, "parseTopSmartAppFromDb empty");
            }
            mDefaultFps = FeatureParser.getInteger("defaultFps", 60);
            if (mDefaultFps == DEFAULT_FPS_VALUE) {
                mDefaultFps = Utils.getArrayMaxMember(allRates, mDefaultFps);
            }
            writeLocalLog("setScreenEffect enable blacklist");
            DisplayFeatureManager.getInstance().setScreenEffect(SCREEN_DPI_MODE, POLICT_BLACKLIST,COOKIE_POLICY);
            return;
        }
        if (installedApps == null) {
            installedApps = PowerKeeperPackageManager.getInstalledThirdPartApps();
        }

        try {
            JSONObject jsonObject = new JSONObject(appJsonStr);
            int fps60 = DEFAULT_FPS_VALUE;
            mDefaultFps = FeatureParser.getInteger("defaultFps", 60);
            if (mDefaultFps == DEFAULT_FPS_VALUE) {
                mDefaultFps = Utils.getArrayMaxMember(allRates, mDefaultFps);
            }
            writeLocalLog("setScreenEffect enable blacklist");
            DisplayFeatureManager.getInstance().setScreenEffect(SCREEN_DPI_MODE, POLICT_BLACKLIST ,COOKIE_POLICY);

            if (DEFAULT_FPS_VALUE != mDefaultFps) {
                String fps60Apps = jsonObject.optString("list60", "");
                if (!fps60Apps.isEmpty()) {
                    String[] a60List = fps60Apps.split(",");
                    for (int i = 0; i < a60List.length; i++) {
                        if (isInstalledPackage(a60List[i], installedApps)) {
                            mTopSmartApps.put(a60List[i], fps60);
                        }
                    }
                }
            }
            fps60 = getSuitableFps(allRates, 90);
            if (fps60 != mDefaultFps) {
                String fps90Apps = jsonObject.optString("list90", "");
                if (!fps90Apps.isEmpty()) {
                    String[] a90List = fps90Apps.split(",");
                    for (int i = 0; i < a90List.length; i++) {
                        if (isInstalledPackage(a90List[i], installedApps)) {
                            mTopSmartApps.put(a90List[i], fps60);
                        }
                    }
                }
            }
            fps60 = getSuitableFps(allRates, 120);
            if (fps60 != mDefaultFps) {
                String fps120Apps = jsonObject.optString("list120", "");
                if (!fps120Apps.isEmpty()) {
                    String[] a120List = fps120Apps.split(",");
                    for (int i = 0; i < a120List.length; i++) {
                        if (isInstalledPackage(a120List[i], installedApps)) {
                            mTopSmartApps.put(a120List[i], fps60);
                        }
                    }
                }
            }
            if (DBG_DISPLAY) {
                Log.d(TAG, "parseTopSmartAppFromDb mTopSmartApps=" + mTopSmartApps
                        + " appJsonStr=" + appJsonStr );
            }
        } catch (JSONException e) {
            writeLocalLog("parseTopDefaultAppFromDb e=" + e);
        }
        sendEmptyMessage(MSG_XIAOBAI_MODE);
    }

    /**
     * Only adds to mVideoApps; MSG_RESET_VIDEO_TOP_LIST clears it before calling. A null or empty
     * config adds nothing and keeps existing entries.
     */
    private void parseTopVideoAppFromDb(String appJsonStr, ArraySet<String> installedApps) {
        if (appJsonStr == null) {
            appJsonStr = SimpleSettings.Misc.getString(mContext, CLOUD_FPS_TOP_VIDEO_PKG, null);
        }
        if (appJsonStr != null && !appJsonStr.isEmpty()) {
            if (installedApps == null) {
                installedApps = PowerKeeperPackageManager.getInstalledThirdPartApps();
            }
            String[] aList = appJsonStr.split(",");
            for (int i = 0; i < aList.length; i++) {
                if (!isInstalledPackage(aList[i], installedApps)) continue;
                mVideoApps.add(aList[i]);
            }
            if (DBG_DISPLAY) {
                Log.d(TAG, "parseTopVideoAppFromDb mVideoApps=" + mVideoApps
                        + " appJsonStr=" + appJsonStr);
            }
        } else if (DBG_DISPLAY) {
            Log.d(TAG, "parseTopVideoAppFromDb empty");
        }
    }

    /**
     * Only adds to mExcludeApps; the reset message clears it first, and package addition adds
     * single entries directly.
     */
    private void parseExcludeAppFromDb(String appJsonStr, ArraySet<String> installedApps) {
        if (appJsonStr == null) {
            appJsonStr = SimpleSettings.Misc.getString(mContext, CLOUD_FPS_EXCLUDE_PKG, null);
        }
        if (appJsonStr != null && !appJsonStr.isEmpty()) {
            if (installedApps == null) {
                installedApps = PowerKeeperPackageManager.getInstalledThirdPartApps();
            }
            String[] aList = appJsonStr.split(",");
            for (int i = 0; i < aList.length; i++) {
                if (!isInstalledPackage(aList[i], installedApps)) continue;
                mExcludeApps.add(aList[i]);
            }
            if (DBG_DISPLAY) {
                Log.d(TAG, "parseExcludeAppFromDb mExcludeApps=" + mExcludeApps
                        + " appJsonStr=" + appJsonStr);
            }
        } else if (DBG_DISPLAY) {
            Log.d(TAG, "parseExcludeAppFromDb empty");
        }
    }

    /**
     * Only adds to mTpidleApps; unlike the video and exclude parsers, it logs through
     * writeLocalLog in every case.
     */
    private void parseTpIdleAppFromDb(String appJsonStr, ArraySet<String> installedApps) {
        String dbgLine = "";
        if (appJsonStr == null) {
            appJsonStr = SimpleSettings.Misc.getString(mContext, CLOUD_TP_IDLE_GROUP, null);
            writeLocalLog("parseTpIdleAppFromDb appJsonStr:" + appJsonStr);
        }
        if (appJsonStr != null && !appJsonStr.isEmpty()) {
            if (installedApps == null) {
                installedApps = PowerKeeperPackageManager.getInstalledThirdPartApps();
            }
            String[] aList = appJsonStr.split(",");
            for (int i = 0; i < aList.length; i++) {
                if (!isInstalledPackage(aList[i], installedApps)) continue;
                mTpidleApps.add(aList[i]);
            }
            dbgLine = "parseTpIdleAppFromDb mTpidleApps=" + mTpidleApps
                         + " appJsonStr=" + appJsonStr;
        } else {
            dbgLine = "parseTpIdleAppFromDb empty";
        }
        writeLocalLog(dbgLine);
    }

    /**
     * Builds a fresh set each call and pushes it only when "fucSwitch" is true and "pkg" is
     * non-empty; when the switch is false, nothing is sent to the policy object.
     */
    private void parseBacklightAppFromDb(String appJsonStr) {
        if (appJsonStr == null) {
            appJsonStr = SimpleSettings.Misc.getString(mContext, CLOUD_SMART_BACKLIGHT_GROUP
                , null);
        }
        String dbgLine = "";
        if (appJsonStr != null && !appJsonStr.isEmpty()) {
            ArraySet<String> mBacklightModeApps = new ArraySet<>();
            try {
                JSONObject mJsonData = new JSONObject(appJsonStr);
                mBacklightModeSwitch = mJsonData.optBoolean("fucSwitch", false);
                writeLocalLog("mBacklightModeSwitch = " + mBacklightModeSwitch);
                if (mBacklightModeSwitch) {
                    String fpsAppStr = mJsonData.optString("pkg", "");
                    if (!fpsAppStr.isEmpty()) {
                        String[] appList = fpsAppStr.split(",");
                        for (int i = 0; i < appList.length; i++) {
                            mBacklightModeApps.add(appList[i]);
                        }
                        updateBacklightModeApps(mBacklightModeApps.toArray(new String[mBacklightModeApps.size()]));
                    }
                }
                dbgLine = "parseBacklightAppFromDb mBacklightModeApps=" + mBacklightModeApps;
            } catch (JSONException e) {
                dbgLine = "parseBacklightAppFromDb e=" + e;
            }
        } else {
            dbgLine = "parseBacklightAppFromDb empty";
        }
        writeLocalLog(dbgLine);
    }

    /**
     * Looks up setBacklightParam by reflection and calls it on the policy object from a freshly
     * fetched whetstone proxy (not mWs); a missing service, policy or method, or any thrown
     * exception, ends in a log line.
     */
    public void updateBacklightModeApps(String[] apps) {
        try {
            Method method = IPowerKeeperPolicy.class.getDeclaredMethod("setBacklightParam",
                String[].class);

            IWhetstoneActivityManager ws = IWhetstoneActivityManager.Stub.asInterface(
                ServiceManager.getService("whetstone.activity"));
            if (ws == null) {
                writeLocalLog("updateBacklightModeApps return for mWSProxy");
                return;
            }
            IPowerKeeperPolicy policy = ws.getPowerKeeperPolicy();
            if (policy == null) {
                writeLocalLog("updateBacklightModeApps return for null instance");
                return;
            }

            method.invoke(policy, new Object[]{apps});
            writeLocalLog("updateBacklightModeApps call setBacklightParam BacklightModeApps=" + Arrays.toString(apps));
        } catch (Exception e) {
            writeLocalLog("updateBacklightModeApps excecption e=" + e);
        }
    }

    /**
     * Updates both switches even when the package lists are empty, and only adds entries;
     * MSG_INPUT_IN_LIST clears both sets first, while package addition re-parses without clearing,
     * which sets tolerate.
     */
    private void parseInputAppFromDb(String appJsonStr, ArraySet<String> installedApps) {
        if (appJsonStr == null) {
            appJsonStr = SimpleSettings.Misc.getString(mContext, CLOUD_INPUT_AUDIO_GROUP, null);
        }
        if (appJsonStr != null && !appJsonStr.isEmpty()) {
            if (installedApps == null) {
                installedApps = PowerKeeperPackageManager.getInstalledThirdPartApps();
            }
            try {
                JSONObject mJsonData = new JSONObject(appJsonStr);
                mInputModeSwitch = mJsonData.optBoolean("inputSwitch", true);
                mAudioRecordSwitch = mJsonData.optBoolean("audioSwitch", true);
                writeLocalLog("parseInputAppFromDb mAudioRecordSwitch=" + mAudioRecordSwitch);
                Log.d(TAG, "parseInputAppFromDb inputSwitch=" + mInputModeSwitch);
                if (mInputModeSwitch) {
                    String fpsAppStr = mJsonData.optString("inputpkg", "");
                    if (!fpsAppStr.isEmpty()) {
                        String[] appList = fpsAppStr.split(",");
                        for (int i = 0; i < appList.length; i++) {
                            if (isInstalledPackage(appList[i], installedApps)) {
                                mInputApps.add(appList[i]);
                            }
                        }
                        writeLocalLog("parseInputAppFromDb mInputModeApps=" + mInputApps
                             + " appJsonStr=" + appJsonStr);
                    }
                }
                if (mAudioRecordSwitch) {
                    String audioAppStr = mJsonData.optString("audiopkg", "");
                    if (!audioAppStr.isEmpty()) {
                        String[] appList = audioAppStr.split(",");
                        for (int i = 0; i < appList.length; i++) {
                            if (isInstalledPackage(appList[i], installedApps)) {
                                mAudioApps.add(appList[i]);
                            }
                        }
                        writeLocalLog("parseInputAppFromDb mAudioRecordSwitch=" + mAudioApps
                             + " appJsonStr=" + appJsonStr);
                    }
                }
            } catch (JSONException e) {
                writeLocalLog("parseInputAppFromDb e=" + e);
            }
        } else {
            writeLocalLog("parseInputAppFromDb empty");
        }
    }

    private void onPkgExistentChanged(EventsAggregator.EventResult eventResult) {
        if (DBG_DISPLAY) {
            Log.d(TAG, "onPkgExistentChanged eventResult=" + eventResult);
        }
        String fpsDefineApps;
        int[] allRates;
        // mFlag selects added (1), removed (0) or a full installed set (2); each case updates the
        // in-memory lists without re-evaluating the foreground app.
        switch (eventResult.mFlag) {
            case 1: { // package added
                ArraySet<String> installedApps = PowerKeeperPackageManager.getInstalledThirdPartApps();
                String pkg = (String) eventResult.mObj;
                String whiteApps = SimpleSettings.Misc.getString(mContext, CLOUD_FPS_EXCLUDE_PKG, "");
                // Checks only whether the new package appears in the stored comma list, without
                // re-parsing the whole list.
                if (Utils.isContainedWithSeparator(whiteApps, pkg, ',')) {
                    mExcludeApps.add(pkg);
                    if (DBG_DISPLAY) {
                        Log.d(TAG, "onPkgExistentChanged mExcludeApps=" + mExcludeApps);
                    }
                }
                String tPTids = SimpleSettings.Misc.getString(mContext, CLOUD_TP_IDLE_GROUP, "");
                if (Utils.isContainedWithSeparator(tPTids, pkg, ',')) {
                    mTpidleApps.add(pkg);
                    if (DBG_DISPLAY) {
                        Log.d(TAG, "onPkgExistentChanged mTpidleApps=" + mTpidleApps);
                    }
                }
                parseInputAppFromDb(null,installedApps);
                String videoAppKey = CLOUD_FPS_TOP_VIDEO_PKG;
                String videoApps = SimpleSettings.Misc.getString(mContext, videoAppKey, "");
                if (Utils.isContainedWithSeparator(videoApps, pkg, ',')) {
                    mVideoApps.add(pkg);
                    if (DBG_DISPLAY) {
                        Log.d(TAG, "onPkgExistentChanged mVideoApps=" + mVideoApps);
                    }
                }
                allRates = getSupportFps();
                String privAppKey = KEY_PRIV_GAMES;
                String privApps = SimpleSettings.Misc.getString(mContext, privAppKey, "");
                ArrayMap<String, Integer> privGames = getPrivGamesFps(privApps);
                Integer maxSupportFps = privGames.get(pkg);
                // A configured priv rate takes precedence, so a package in both stored game lists
                // goes only into mPrivGames, matching fillDefaultGameApp.
                if (maxSupportFps != null) {
                    int fps = getSuitableFps(allRates, maxSupportFps);
                    mPrivGames.put(pkg, fps);
                    if (DBG_DISPLAY) {
                        Log.d(TAG, "onPkgExistentChanged mPrivGames=" + mPrivGames);
                    }
                } else {
                    String topGamesKey = KEY_TOP_GAMES;
                    String topGamePkgs = SimpleSettings.Misc.getString(mContext, topGamesKey, "");
                    if (Utils.isContainedWithSeparator(topGamePkgs, pkg, ',')) {
                        mDefaultGameApp.add(pkg);
                        if (DBG_DISPLAY) {
                            Log.d(TAG, "onPkgExistentChanged mDefaultGameApp=" + mDefaultGameApp);
                        }
                    }
                }
                fpsDefineApps = CLOUD_FPS_DEFINE_GROUP;
                String topPkgConfig = SimpleSettings.Misc.getString(mContext, fpsDefineApps, "");
                ArrayMap<String, Integer> topApps = getTopAppsFps(topPkgConfig, false);
                Integer topMaxSupportFps = topApps.get(pkg);
                if (topMaxSupportFps != null) {
                    int topFps = getSuitableFps(allRates, topMaxSupportFps);
                    // The same default-rate filter as the full parsers, so an app whose mapped
                    // rate equals mDefaultFps is not added.
                    if (topFps != mDefaultFps) {
                        mTopDefineApps.put(pkg, topFps);
                        if (DBG_DISPLAY) {
                            Log.d(TAG, "onPkgExistentChanged mTopDefineApps=" + mTopDefineApps);
                        }
                    }
                }
                ArrayMap<String, Integer> topSmartApps = getTopAppsFps(null, true);
                Integer topSmartMaxSupportFps = topSmartApps.get(pkg);
                if (topSmartMaxSupportFps != null) {
                    int topSmartFps = getSuitableFps(allRates, topSmartMaxSupportFps);
                    if (topSmartFps != mDefaultFps) {
                        mTopSmartApps.put(pkg, topSmartFps);
                        if (DBG_DISPLAY) {
                            Log.d(TAG, "onPkgExistentChanged mTopSmartApps=" + mTopSmartApps);
                        }
                    }
                }
                break;
            }
            // Removes the package from every list, whatever the cloud config says; mAudioApps and
            // mSmartFpsApps are not touched.
            case 0: { // package removed
                String pkg = (String) eventResult.mObj;
                mPrivGames.remove(pkg);
                if (DBG_DISPLAY) {
                    Log.d(TAG, "onPkgExistentChanged mPrivGames=" + mPrivGames);
                }
                mDefaultGameApp.remove(pkg);
                if (DBG_DISPLAY) {
                    Log.d(TAG, "onPkgExistentChanged mDefaultGameApp=" + mDefaultGameApp);
                }
                mTopDefineApps.remove(pkg);
                if (DBG_DISPLAY) {
                    Log.d(TAG, "onPkgExistentChanged mTopDefineApps=" + mTopDefineApps);
                }
                mTopSmartApps.remove(pkg);
                if (DBG_DISPLAY) {
                    Log.d(TAG, "onPkgExistentChanged mTopSmartApps=" + mTopSmartApps);
                }
                mVideoApps.remove(pkg);
                if (DBG_DISPLAY) {
                    Log.d(TAG, "onPkgExistentChanged mVideoApps=" + mVideoApps);
                }
                mExcludeApps.remove(pkg);
                if (DBG_DISPLAY) {
                    Log.d(TAG, "onPkgExistentChanged mExcludeApps=" + mExcludeApps);
                }
                mInputApps.remove(pkg);
                if (DBG_DISPLAY) {
                    Log.d(TAG, "onPkgExistentChanged mInputApps=" + mInputApps);
                }
                mTpidleApps.remove(pkg);
                if (DBG_DISPLAY) {
                    Log.d(TAG, "onPkgExistentChanged mTpidleApps=" + mTpidleApps);
                }
                break;
            }
            // Rebuilds from the supplied installed set. The define and smart maps clear themselves
            // in their parsers; the game, video, exclude, input and TP-idle sets are only added to
            // here.
            case 2: { // full set of installed packages
                ArraySet<String> installedApps = (ArraySet<String>) eventResult.mObj;
                String privAppKey = KEY_PRIV_GAMES;
                String privApps = SimpleSettings.Misc.getString(mContext, privAppKey, "");
                ArrayMap<String, Integer> privGames = getPrivGamesFps(privApps);
                fillDefaultGameApp(SimpleSettings.Misc.getString(mContext, KEY_TOP_GAMES, ""),
                        privGames, installedApps);
                allRates = getSupportFps();
                for (int i = 0; i < privGames.size(); i++) {
                    String pkg = privGames.keyAt(i);
                    if (isInstalledPackage(pkg, installedApps)) {
                        int fps = getSuitableFps(allRates, privGames.valueAt(i));
                        mPrivGames.put(pkg , fps);
                    }
                }
                parseTopDefineAppFromDb(null, installedApps);
                parseTopSmartAppFromDb(null, installedApps);
                parseTopVideoAppFromDb(null, installedApps);
                parseExcludeAppFromDb(null, installedApps);
                parseInputAppFromDb(null,installedApps);
                parseTpIdleAppFromDb(null, installedApps);
                break;
            }
        }
    }

    /**
     * Runs on any thread; the message is handled on this looper, where MSG_UPDATE_FPS maps the
     * rate and checks the foreground package.
     */
    private void setFpsAyncInternal(String packageName, int userFps, int delayMillis) {
        Message message = obtainMessage(MSG_UPDATE_FPS, userFps, -1, packageName);
        sendMessageDelayed(message, delayMillis);
    }

    /**
     * Mirrors onForegroundChanged's priority order: exclude, then whitelist policy, then games,
     * top apps, video, and the smart-fps set. For example, a game that is also in mTopApps gets
     * COOKIE_GAME.
     */
    private int getPkgCookie(String pkg) {
        int cookie = COOKIE_DEFAULT;
        if (mExcludeApps.contains(pkg)) {
            cookie = COOKIE_EXCLUDE;
        } else if (mIsWhitelistPolicy) {
            cookie = COOKIE_WHITELIST;
        } else if (mPrivGames.containsKey(pkg) || mDefaultGameApp.contains(pkg)) {
            cookie = COOKIE_GAME;
        } else if (mTopApps.containsKey(pkg)) {
            cookie = COOKIE_TOP_APP;
        } else if (mVideoApps.contains(pkg)) {
            cookie = COOKIE_VIDEO;
        } else if (mSmartFpsApps.contains(pkg)) {
            cookie = COOKIE_MULTITASK;
        }
        return cookie;
    }

    /**
     * Applies side effects (dither, FOSS) first, then picks exactly one rate. The order is IME,
     * split screen, debug override, exclude, whitelist, video, smart-fps keep, priv game, default
     * game, top app, and finally the user rate.
     */
    public void onForegroundChanged(ForegroundInfo appInfo) {
        if (appInfo == null) {
            if (DBG_DISPLAY) {
                Log.d(TAG, "onForegroundChanged null appInfo");
            }
            return;
        }
        // Sent on every call without de-duplication, choosing COOKIE_VIDEO for video apps and
        // COOKIE_DEFAULT otherwise.
        if (IS_ENABLE_DISPLAY_DITHER && mIsDitherCloudSwitch) {
            if (mVideoApps.contains(appInfo.mForegroundPackageName)) {
                DisplayFeatureManager.getInstance().setScreenEffect(DITHER_STATE, 0, COOKIE_VIDEO);
                if (DBG_DISPLAY) {
                    Log.d(TAG, "onForegroundChanged for dither Cookie=" + COOKIE_VIDEO);
                }
            } else {
               DisplayFeatureManager.getInstance().setScreenEffect(DITHER_STATE, 0, COOKIE_DEFAULT);
                if (DBG_DISPLAY) {
                    Log.d(TAG, "onForegroundChanged for dither Cookie=" + COOKIE_DEFAULT);
                }
            }
        }
        // Categories are checked in order video, camera, game, gallery packages, home, default;
        // the effect is written only when the category differs from mLastFossCookie.
        if (IS_ENABLE_DISPLAY_FOSS && mIsFossCloudSwitch) {
            int cookie;
            if (mVideoApps.contains(appInfo.mForegroundPackageName)) {
                cookie = COOKIE_VIDEO;
            } else if (CAMERA_PKG.equals(appInfo.mForegroundPackageName)) {
                cookie = COOKIE_CAMERA;
            } else if (mDefaultGameApp.contains(appInfo.mForegroundPackageName)
                || mPrivGames.get(appInfo.mForegroundPackageName) != null) {
                cookie = COOKIE_GAME;
            } else if (GALLERY_PKG.equals(appInfo.mForegroundPackageName)
                || FSTAR_PKG.equals(appInfo.mForegroundPackageName)) {
                cookie = COOKIE_GALLERY;
            } else if ("com.miui.home".equals(appInfo.mForegroundPackageName)) {
                cookie = COOKIE_LAUNCHER;
            } else {
                cookie = COOKIE_DEFAULT;
            }
            if (cookie != mLastFossCookie) {
               DisplayFeatureManager.getInstance().setScreenEffect(FOSS_STATE, 0, cookie);
                mLastFossCookie = cookie;
            }
        }


        // The IME case overrides every other branch, including split screen, and returns before
        // mCurrentFgInfo is updated; "IME_MODE" stands in for the package only in logs and
        // SurfaceFlinger calls.
        if (mInputModeSwitch && mInputApps.contains(appInfo.mForegroundPackageName)
                && mInputStatus == 1) {
            if (mInputFlag) {
                setScreenEffect("IME_MODE", 30, COOKIE_TOP_APP);
            } else {
                setScreenEffect("IME_MODE", 60, COOKIE_TOP_APP);
            }
            return;
        }
        // In split screen no per-app list applies: the whitelist policy gets the default rate,
        // otherwise the user rate is written once with COOKIE_DEFAULT.
        if (mIsSplitScreen) {
            if (DBG_DISPLAY) {
                Log.d(TAG, "onForegroundChanged for splitScreen CurrentCookie=" + mCurrentCookie
                        + " appInfo=" + appInfo);
            }
            if (mIsWhitelistPolicy) {
                setScreenEffect(appInfo.mForegroundPackageName, mDefaultFps, COOKIE_WHITELIST);
            } else if (mCurrentCookie != COOKIE_DEFAULT) {
                setScreenEffect(appInfo.mForegroundPackageName, mUserFps, COOKIE_DEFAULT);
            }
            return;
        }
        if (appInfo == null || appInfo.mForegroundPackageName == null
            || appInfo.mForegroundPackageName.isEmpty()) {
            if (DBG_DISPLAY) {
                Log.d(TAG, "onForegroundChanged null appInfo=" + appInfo);
            }
            return;
        }
        // Recorded only for non-empty packages that pass the IME and split-screen checks, and
        // later re-evaluations reuse this object.
        mCurrentFgInfo = appInfo;
        mCurrentFgPkg = mCurrentFgInfo.mForegroundPackageName;
        if (DBG_DISPLAY) {
            Log.d(TAG, "onForegroundChanged appInfo=" + appInfo + ", CurrentCookie="
                    + mCurrentCookie + ", mCurrentFps:" + mCurrentFps);

            // Property format "pkg:fps", e.g. "a.b:90" forces 90 for package a.b; it is honoured
            // only when debug logging is enabled and the value is positive.
            String debugFps = SystemProperties.get("debug.power.fps", "");
            String[] settings = debugFps.split(":");
            if (settings.length == 2 && appInfo.mForegroundPackageName.equals(settings[0])) {
                int fps = Utils.toInt(settings[1], -1);
                Log.w(TAG, "setForDebugFps debug.power.fps=" + debugFps + " debugFps=" + fps);
                if (fps > 0) {
                    setScreenEffect(appInfo.mForegroundPackageName, fps, COOKIE_TOP_APP);
                    return;
                }
            }
        }

        // Exclude apps get the highest supported mode, or the benchmark rate from
        // PerfEngineManager mapped onto a mode when it is positive; COOKIE_EXCLUDE also lets
        // setScreenEffect exceed the user cap.
        if (mExcludeApps.contains(appInfo.mForegroundPackageName)) {
            int [] allRates = getSupportFps();
            int fps = Utils.getArrayMaxMember(allRates, mDefaultFps);
            if (PerfEngineManager.getInstance() != null) {
                int perfEngineFps = PerfEngineManager.getInstance().getPeSchedManager()
                    .getBenchmarkFPS(appInfo.mForegroundPackageName);
                if (perfEngineFps > 0) {
                    fps = getSuitableFps(allRates,perfEngineFps);
                    if (DBG_DISPLAY) {
                        Log.d(TAG, "onForegroundChanged mExcludeApps fps:" + fps
                             + ", perfEngineFps:" + perfEngineFps);
                    }
                }
            }
            setScreenEffect(appInfo.mForegroundPackageName, fps, COOKIE_EXCLUDE);
            return;
        }
        // Under the whitelist policy only mTopApps matters; unlisted apps get mDefaultFps, which
        // the whitelist parser set to 60.
        if (mIsWhitelistPolicy) {
            Integer fps = mTopApps.get(appInfo.mForegroundPackageName);
            setScreenEffect(appInfo.mForegroundPackageName,
                fps == null ? mDefaultFps : fps.intValue(), COOKIE_WHITELIST);
            return;
        }

        if (mVideoApps.contains(appInfo.mForegroundPackageName)) {
            setScreenEffect(appInfo.mForegroundPackageName, DEFAULT_FPS_VALUE, COOKIE_VIDEO);
            return;
        }

        // Leaves the rate alone when PeGameController has its smart-fps flag set, the app is in
        // mSmartFpsApps, and the current rate already equals PeGameController.sFPS.
        if (PeGameController.sIsSmartFPSWeChat
            && mSmartFpsApps.contains(appInfo.mForegroundPackageName)
            && mCurrentFps == PeGameController.sFPS) {

            if (PowerLog.V) {
                PowerLog.v(TAG, "onForegroundChanged PeGameController.sIsSmartFPSWeChat:" + PeGameController.sIsSmartFPSWeChat
                        + ", mCurrentFps:" + mCurrentFps + ", PeGameController.sFPS:" + PeGameController.sFPS
                        + ", in mSmartFpsApps, no change FPS, return");
            }

            return;
        } else {

            if (PowerLog.V) {
                PowerLog.v(TAG, "onForegroundChanged PeGameController.sIsSmartFPSWeChat:" + PeGameController.sIsSmartFPSWeChat
                        + ", mCurrentFps:" + mCurrentFps + ", PeGameController.sFPS:" + PeGameController.sFPS);
            }
        }

        // Priv-game rates were already mapped onto supported modes when they were stored.
        Integer fps = mPrivGames.get(appInfo.mForegroundPackageName);
        if (fps != null) {
            setScreenEffect(appInfo.mForegroundPackageName, fps, COOKIE_GAME);
            return;
        }

        if (mDefaultGameApp.contains(appInfo.mForegroundPackageName)) {
            setScreenEffect(appInfo.mForegroundPackageName, DEFAULT_FPS_VALUE, COOKIE_GAME);
            return;
        }

        fps = mTopApps.get(appInfo.mForegroundPackageName);
        if (fps != null) {
            // SYSTEMUI_PKG running as uid 1000, the Android system uid, is tagged
            // COOKIE_SMART_FPS; the camera is tagged COOKIE_CAMERA so smart-dfps transitions are
            // detected.
            if (appInfo.mForegroundUid == 1000
                && SYSTEMUI_PKG.equals(appInfo.mForegroundPackageName)) {
                setScreenEffect(appInfo.mForegroundPackageName, fps, COOKIE_SMART_FPS);
            } else if (CAMERA_PKG.equals(appInfo.mForegroundPackageName)) {
                setScreenEffect(appInfo.mForegroundPackageName, fps, COOKIE_CAMERA);
            } else  {
                setScreenEffect(appInfo.mForegroundPackageName, fps, COOKIE_TOP_APP);
            }
            return;
        }

        // Unlisted apps fall back to the user rate. The cookie guard makes consecutive unlisted
        // apps cost no write, so this branch relies on mCurrentCookie being accurate.
        if (mCurrentCookie != COOKIE_DEFAULT) {
            setScreenEffect(appInfo.mForegroundPackageName,mUserFps,COOKIE_DEFAULT);
        }

    }

    /**
     * Enforces the user cap and suppresses redundant writes. Callers pass the desired rate and
     * reason, and this method decides whether anything reaches the display.
     */
    private void setScreenEffect(String pkg, int fps, int cookie) {
        if (mIsWhitelistPolicy) {
            // Under the whitelist policy every cookie collapses to COOKIE_WHITELIST, except
            // COOKIE_EXCLUDE.
            int targetCookie = COOKIE_WHITELIST;
            if (cookie == COOKIE_EXCLUDE) {
                targetCookie = COOKIE_EXCLUDE;
            }
            // True when entering or leaving the exclude state; with smart dfps this forces a
            // rewrite even if the rate is unchanged.
            boolean cookieStat = (mCurrentCookie == COOKIE_EXCLUDE) != (cookie == COOKIE_EXCLUDE);
            boolean cookieChange = IS_ENABLE_SMART_DFPS && cookieStat;
            // With a user rate of 60 or less the requested fps is ignored and the user rate is
            // written; the write is skipped only when that rate is already current and no exclude
            // transition occurred.
            if (mUserFps <= DEFAULT_FPS_VALUE) {
                if (mCurrentFps != mUserFps || cookieChange) {
                    int userFps = mUserFps;
                    setScreenEffectInternal(userFps,targetCookie,pkg);
                    writeLocalLog("setScreenEffect for user selected lower fps cookie=" + targetCookie);
                } else {
                    Log.i(TAG, "setScreenEffect ignore for user selected lower fps");
                }
            } else {
                // Example with user 120: a request of 144 is capped to 120. The skip test compares
                // the incoming cookie, not the collapsed targetCookie, with mCurrentCookie.
                if (fps > mUserFps) {
                    fps = mUserFps;
                }
                if (fps == mCurrentFps && cookie == mCurrentCookie) {
                    Log.i(TAG, "setScreenEffect ignore for no change");
                } else {
                    StringBuilder builder = new StringBuilder(128);
                    builder.append("setScreenEffect pkg=").append(pkg);
                    builder.append(" fps=").append(fps);
                    builder.append(" cookie=").append(targetCookie);
                    writeLocalLog(builder.toString());
                    setScreenEffectInternal(fps,targetCookie, pkg);
                }
            }
        } else {
            // Each flag is true when the move crosses into or out of one category; with smart dfps
            // any of these transitions forces a write.
            boolean cookieChange = (mCurrentCookie == COOKIE_VIDEO) != (cookie == COOKIE_VIDEO);
            boolean cookieGame = (mCurrentCookie == COOKIE_GAME) != (cookie == COOKIE_GAME);
            boolean cookieExclude = (mCurrentCookie == COOKIE_EXCLUDE) != (cookie == COOKIE_EXCLUDE);
            boolean cookieCamera = (mCurrentCookie == COOKIE_CAMERA) != (cookie == COOKIE_CAMERA);
            boolean cookieStat = IS_ENABLE_SMART_DFPS && (cookieChange || cookieGame || cookieExclude || cookieCamera);

            // Skip path: the user cap is 60 or less, no tracked transition, not an exclude
            // request, and the user rate is already current. Only the cookie is recorded, so the
            // default-branch guard stays accurate.
            if (mUserFps <= DEFAULT_FPS_VALUE && !cookieStat
                && cookie !=  COOKIE_EXCLUDE && mCurrentFps == mUserFps) {
                    Log.i(TAG, "setScreenEffect ignore for user selected lower FPS");
                    if (PowerLog.V) {
                        PowerLog.v(TAG, "setScreenEffect user:" + mUserFps + ", c:" + mCurrentFps + ", cookie:" + cookie);
                    }
                    mCurrentCookie = cookie;

            } else {
                int targetFps = fps;
                // Example with user 90: a 120 request under COOKIE_TOP_APP becomes 90, while a 120
                // request under COOKIE_EXCLUDE stays 120.
                if (fps > mUserFps && cookie != COOKIE_EXCLUDE) {
                    Log.i(TAG, "setScreenEffect force fps down to user selected");
                    targetFps = mUserFps;
                }
                StringBuilder builder = new StringBuilder(128);
                builder.append("setScreenEffect pkg=").append(pkg);
                builder.append(" fps=").append(targetFps);
                builder.append(" cookie=").append(cookie);
                writeLocalLog(builder.toString());
                // On this path the display feature receives a direct write only on exclude
                // transitions with smart dfps; otherwise the rate travels through the system
                // setting.
                if (FPS_SWITCH_DEFAULT) {
                    Settings.System.putInt(mContext.getContentResolver(), "peak_refresh_rate", targetFps);
                    if (IS_ENABLE_SMART_DFPS && cookieExclude) {
                        DisplayFeatureManager.getInstance().setScreenEffect(SCREEN_DPI_MODE, targetFps, cookie);
                    }
                    if (IS_ENABLE_SMART_DFPS && IS_ENABLE_CONTENT_DETECTION) {
                        notifySFDfpsMode(cookie, targetFps, pkg);
                        writeLocalLog("notifySFDfpsMode run cookie=" + cookie + "fps=" + targetFps + "pkg=" + pkg);
                    }
                } else {
                    DisplayFeatureManager.getInstance().setScreenEffect(SCREEN_DPI_MODE, targetFps, cookie);
                }
                // The state is updated after the write is issued, whichever path was taken, so
                // later requests compare against what was sent.
                mCurrentFps = targetFps;
                mCurrentCookie = cookie;
            }
        }
    }

    /**
     * On the setting path, the setting is written only when the fps changes and the display
     * feature only when the cookie changes; mCurrentFps and mCurrentCookie are updated in every
     * case.
     */
    private void setScreenEffectInternal(int fps, int cookie, String pkg) {
        if (FPS_SWITCH_DEFAULT) {
            if (mCurrentFps != fps) {
                Settings.System.putInt(mContext.getContentResolver() ,"peak_refresh_rate", fps);
            }
            if (mCurrentCookie != cookie) {
                DisplayFeatureManager.getInstance().setScreenEffect(SCREEN_DPI_MODE, fps, cookie);
                if (IS_ENABLE_SMART_DFPS && IS_ENABLE_CONTENT_DETECTION) {
                    notifySFDfpsMode(cookie, fps, pkg);
                    writeLocalLog("WhitelistPolicy notifySFDfpsMode run cookie=" + cookie + "fps=" + fps + "pkg=" + pkg);
                }
            }
        } else {
            DisplayFeatureManager.getInstance().setScreenEffect(SCREEN_DPI_MODE, fps, cookie);
        }
        mCurrentFps = fps;
        mCurrentCookie = cookie;
    }

    /**
     * One-way style transact with a null reply parcel; a missing SurfaceFlinger service makes this
     * a no-op, and the parcel is recycled in finally even when transact throws.
     */
    private void notifySFIfpsMode(int cookie, int state,String pkgname) {
        IBinder surfaceFlinger = ServiceManager.getService("SurfaceFlinger");
        if (surfaceFlinger != null) {
            final Parcel data = Parcel.obtain();
            // SurfaceFlinger checks this interface token before reading the cookie, value and
            // package that follow, so the write order must not change.
            data.writeInterfaceToken("android.ui.ISurfaceComposer");
            data.writeInt(cookie);
            data.writeInt(state);
            data.writeString(pkgname);
            try {
                surfaceFlinger.transact(SURFACE_FLINGER_TRANSACTION_DISPLAY_FEATURE_IDLE,
                        data, null, 0);
            } catch (RemoteException | SecurityException ex) {
                Slog.e(TAG, "Failed to notify idle to SurfaceFlinger", ex);
            } finally {
                data.recycle();
            }
        }
    }

    /**
     * Same parcel layout as notifySFIfpsMode, but the second int is the applied fps; failures are
     * only logged.
     */
    private void notifySFDfpsMode(int cookie, int fps, String pkgname) {
        IBinder surfaceFlinger = ServiceManager.getService("SurfaceFlinger");
        if (surfaceFlinger != null) {
            final Parcel data = Parcel.obtain();
            data.writeInterfaceToken("android.ui.ISurfaceComposer");
            data.writeInt(cookie);
            data.writeInt(fps);
            data.writeString(pkgname);
            try {
                surfaceFlinger.transact(SURFACE_FLINGER_TRANSACTION_DISPLAY_FEATURE_SMART_DFPS,
                        data, null, 0);
            } catch (RemoteException | SecurityException ex) {
                Slog.e(TAG, "Failed to notify dfps to SurfaceFlinger", ex);
            } finally {
                data.recycle();
            }
        }
    }

    /**
     * Reports changes only: each flag remembers the last value sent, so SurfaceFlinger receives 1
     * on entering the exclude or TP-idle set and 0 on leaving it.
     */
    private void notifySFIChange() {
        if (IS_ENABLE_DISPLAY_IDLE) {
            int strvalue = mExcludeApps.contains(mCurrentFgInfo.mForegroundPackageName) ? 1 : 0;
            if (strvalue != (mIsExcludeSwitch?1:0)) {
                mIsExcludeSwitch = (strvalue == 0) ? false : true;
                notifySFIfpsMode(COOKIE_EXCLUDE, strvalue, mCurrentFgPkg);
                if (DBG_DISPLAY) {
                    Log.d(TAG, "onForegroundChanged for exclude value=" + strvalue);
                }
            }
            strvalue = mTpidleApps.contains(mCurrentFgInfo.mForegroundPackageName) ? 1 : 0;
            if (strvalue != (mIsTpIdleSwitch?1:0)) {
                mIsTpIdleSwitch = (strvalue == 0) ? false : true;
                notifySFIfpsMode(COOKIE_TP_IDLE_APP, strvalue, mCurrentFgPkg);
                if (DBG_DISPLAY) {
                    Log.d(TAG, "onForegroundChanged for tp idle value=" + strvalue);
                }
            }
        }
    }

    /**
     * Undoes the receiver, audio callback and aggregator registrations made in the constructor.
     */
    void destroy() {
        Log.w(TAG, "destroy");
        unregisterReceiver();
        mAudioManager.unregisterAudioRecordingCallback(mAudioRecordingCallback);
        EventsAggregator aggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        if (aggregator != null) {
            aggregator.unregisterForDockedStack(this);
            aggregator.unregisterForPkgExistentState(this);
            aggregator.unregisterForScreenOn(this);
            aggregator.unregisterForUserPresent(this);
            aggregator.unregisterForForegroundInfo(this);
            aggregator.unregisterForInputInfo(this);
        }
    }

    /**
     * Prints the local log ring first, then the current lists, so the dump shows recent decisions
     * next to the data they used.
     */
    void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        mLocalLog.dump(fd, pw, args);
        pw.println("fpsconfig mPrivGames=" + mPrivGames);
        pw.println("fpsconfig mDefaultGameApp(60):" + mDefaultGameApp);
        pw.println("fpsconfig mTopApps=" + mTopApps);
        pw.println("fpsconfig mVideoApps(60):" + mVideoApps);
        pw.println("fpsconfig mExcludeApps=" + mExcludeApps);
        pw.println("fpsconfig mInputApps=" + mInputApps);
        pw.println("fpsconfig mTpidleApps=" + mTpidleApps);
    }

    /**
     * Cases that break out of the switch (camera release, or an override for the current
     * foreground package) fall through to the re-evaluation at the end; every other case returns.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // SurfaceFlinger flags are updated after notifyFGChange, which has already replaced
            // mCurrentFgInfo with the new info.
            case EventsAggregator.COMMON_MSG_FOREGROUND_INFO_CHANGE: {
                ForegroundInfo appInfo = (ForegroundInfo) msg.obj;
                notifyFGChange(appInfo);
                notifySFIChange();
                return;
            }
            case EventsAggregator.COMMON_MSG_SCREEN_ON: {
                KeyguardManager mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
                // Screen-on acts only while the device is locked and no call is active, dropping
                // to the user rate; COMMON_MSG_USER_PRESENT re-evaluates the foreground app later.
                if (!mKeyguardManager.isDeviceLocked()) {
                    if (DBG_DISPLAY) {
                        Log.d(TAG, "MSG_MSG_SCREEN_ON ignore for unlocked");
                    }
                    return;
                } if (PowerKeeperManager.getInstance().getEventsAggregator().isInCall()) {
                    if (DBG_DISPLAY) {
                        Log.d(TAG, "MSG_MSG_SCREEN_ON ignore for in call");
                    }
                    return;
                }
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_MSG_SCREEN_ON");
                }
                if (mIsWhitelistPolicy) {
                    setScreenEffect("SCREEN_ON", mUserFps, COOKIE_WHITELIST);
                } else if (mCurrentCookie != COOKIE_DEFAULT ) {
                    setScreenEffect("SCREEN_ON",mUserFps,COOKIE_DEFAULT);
                }
                return;
            }
            case EventsAggregator.COMMON_MSG_INPUT_INFO_CHANGE: {
                mInputStatus = msg.arg1;
                if (DBG_DISPLAY) {
                    Log.d(TAG, "COMMON_MSG_INPUT_INFO_CHANGE mInputStatus=" + mInputStatus);
                }
                if (!mInputModeSwitch) {
                    return;
                }
                // Input status 1 is debounced: each new event restarts a 500 ms timer before the
                // IME rate is applied, and any other status cancels the timer and re-evaluates at
                // once.
                if (mInputStatus == 1) {
                    if (hasMessages(MSG_INPUT_IN_CHANGE)) {
                        removeMessages(MSG_INPUT_IN_CHANGE);
                    }
                    sendEmptyMessageDelayed(MSG_INPUT_IN_CHANGE,500);
                    return;
                } else {
                    if (hasMessages(MSG_INPUT_IN_CHANGE)) {
                        removeMessages(MSG_INPUT_IN_CHANGE);
                    }
                    onForegroundChanged(mCurrentFgInfo);
                    return;
                }
            }
            case EventsAggregator.COMMON_MSG_USER_PRESENT: {
                ForegroundInfo appInfo = PowerKeeperManager.getInstance().getEventsAggregator().getForegroundInfo();
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_MSG_USER_PRESENT fg=" + appInfo);
                }
                onForegroundChanged(appInfo);
                return;
            }
            case MSG_SPLIT_SCREEN_CHANGED: {
                AsyncResult ar = (AsyncResult) msg.obj;
                // The docked-stack result arrives as a boxed Boolean in AsyncResult.result;
                // foreground info comes from ProcessManager rather than the cached value.
                mIsSplitScreen = (Boolean) ar.result;
                ForegroundInfo appInfo = ProcessManager.getForegroundInfo();
                if (appInfo == null) {
                    return;
                }
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_SPLIT_SCREEN_CHANGED mIsSplitScreen=" + mIsSplitScreen
                        + " fgInfo=" + appInfo);
                }
                onForegroundChanged(appInfo);
                return;
            }
            case MSG_CAMERA_STATE_CHANGED: {
                ForegroundInfo appInfo = mCurrentFgInfo;
                if (appInfo == null || appInfo.mForegroundPackageName == null) {
                    writeLocalLog("ignore null fg info");
                    return;
                }
                String pkg = (String) msg.obj;
                // Camera-state events for any package other than the current foreground one are
                // ignored.
                if (!appInfo.mForegroundPackageName.equals(pkg)) {
                    writeLocalLog("ignore for fg pkg=" + appInfo.mForegroundPackageName + " src=" + pkg);
                    return;
                }
                // Init pins 60 fps under COOKIE_CAMERA; release breaks out to re-evaluate the
                // foreground app; other states are ignored.
                if (msg.arg2 == CAMERA_STATE_INIT) {
                    setScreenEffect(pkg, CAMERA_FPS_VALUE, COOKIE_CAMERA);
                    return;
                } else if (msg.arg2 == CAMERA_STATE_RELEASE) {
                    break;
                }
                return;
            }
            case MSG_CAMERA_RESTORE_FPS: {
                ForegroundInfo appInfo = mCurrentFgInfo;
                if (appInfo == null || !CAMERA_PKG.equals(appInfo.mForegroundPackageName)) {
                    writeLocalLog("MSG_CAMERA_RESET_FPS break for not camera");
                    return;
                }
                // Acts only when CAMERA_PKG is foreground and has a top-app rate. Restore returns
                // to the user rate; otherwise the listed rate is applied under the camera cookie
                // (or mDefaultFps under the whitelist policy).
                Integer fps = mTopApps.get(CAMERA_PKG);
                if (fps == null) {
                    writeLocalLog("MSG_CAMERA_RESET_FPS break for not optimized");
                    return;
                }
                int targetFps = fps;
                boolean isRestore = (Boolean) msg.obj;
                writeLocalLog("MSG_CAMERA_RESET_FPS isRestore=" + isRestore);
                if (mIsWhitelistPolicy) {
                    targetFps = isRestore ? mUserFps : mDefaultFps;
                    setScreenEffect(CAMERA_PKG, targetFps, COOKIE_WHITELIST);
                } else if (isRestore) {
                    targetFps = mUserFps;
                    setScreenEffect(CAMERA_PKG, targetFps, COOKIE_DEFAULT);
                } else {
                    setScreenEffect(CAMERA_PKG, targetFps, COOKIE_CAMERA);
                }
                return;
            }
            case MSG_RESET_EXCLUDE_LIST: {
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_RESET_EVALUATION_LIST");
                }
                // The list is cleared here because parseExcludeAppFromDb only adds entries.
                mExcludeApps.clear();
                parseExcludeAppFromDb((String) msg.obj, null);
                return;
            }
            case MSG_RECENT_TASK: {
                boolean isEnter = (boolean)msg.obj;
                mIsEnterRecentTask = isEnter;
                writeLocalLog("MSG_RECENT_TASK isEnter=" + isEnter + " mCurrentFgInfo=" + mCurrentFgInfo);
                if(DBG_DISPLAY){
                    Log.d(TAG, "MSG_RECENT_TASK isEnter=" + isEnter + " mCurrentFgInfo=" + mCurrentFgInfo);
                }
                notifyRecentTask(isEnter);
                return;
            }
            case MSG_OVERRIDE_GAME_FRESHRATE: {
                String pkgname = (String)msg.obj;
                // Mapped onto a supported mode before storing. The entry lives only in mPrivGames
                // and is not written to KEY_PRIV_GAMES, so the next MSG_RESET_HIGH_PRIORITY_LIST
                // clears it.
                int fps = getSuitableFps(getSupportFps(), msg.arg1);
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_OVERRIDE_GAME_FRESHRATE app=" + pkgname + " fps=" + fps);
                }
                mPrivGames.put(pkgname, fps);
                ForegroundInfo appInfo = mCurrentFgInfo;
                // Re-evaluates only when the overridden package is the current foreground app.
                if (appInfo != null && Objects.equals(appInfo.mForegroundPackageName, pkgname)) {
                        break;
                }
                return;
            }
            case MSG_PKG_EXISTENT_CHANGED: {
                onPkgExistentChanged((EventsAggregator.EventResult) msg.obj);
                return;
            }
            case MSG_XIAOBAI_MODE: {
                // Runs after each non-empty top-list parse, since both parsers post this message
                // at their end.
                XiaobaiTestMonitor.XBSetAppFps(mContext);
                return;
            }
            case MSG_INPUT_IN_LIST: {
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_INPUT_IN_LIST");
                }
                // Both sets are cleared because one cloud entry feeds both lists in
                // parseInputAppFromDb.
                mInputApps.clear();
                mAudioApps.clear();
                parseInputAppFromDb((String) msg.obj, null);
                return;
            }
            case MSG_INPUT_IN_CHANGE: {
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_INPUT_IN_CHANGE");
                }
                onForegroundChanged(mCurrentFgInfo);
                return;
            }
            case MSG_AUDIO_CHANGE: {
                String pkgname = (String) msg.obj;
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_AUDIO_CHANGE");
                }
                // The 500 ms delay gives the recording callback time to cancel
                // MSG_AUDIO_DELAY_CHANGE if recording stops quickly.
                sendMessageDelayed(obtainMessage(MSG_AUDIO_DELAY_CHANGE, pkgname), 500);
                return;
            }
            case MSG_AUDIO_DELAY_CHANGE: {
                String pkgname = (String) msg.obj;
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_AUDIO_DELAY_CHANGE");
                }
                setScreenEffect(pkgname, 30, COOKIE_TOP_APP);
                return;
            }
            case MSG_UPDATE_FPS: {
                String pkgname = (String) msg.obj;
                ForegroundInfo appInfo = mCurrentFgInfo;
                // The request applies when the package is still foreground, or when the current
                // cookie is COOKIE_EXCLUDE even for another package; otherwise it is dropped.
                if (appInfo != null && (Objects.equals(appInfo.mForegroundPackageName, pkgname)
                        || mCurrentCookie == COOKIE_EXCLUDE)) {
                    if (DBG_DISPLAY) {
                        Log.d(TAG, "MSG_UPDATE_FPS app=" + pkgname + " fps=" + msg.arg1);
                    }
                    // Example with modes {60,120}: a requested 90 becomes 120, and the cookie
                    // comes from getPkgCookie, e.g. COOKIE_GAME for a listed game.
                    int fps = getSuitableFps(getSupportFps(), msg.arg1);
                    setScreenEffect(pkgname, fps, getPkgCookie(pkgname));
                    return;
                }
                if(DBG_DISPLAY){
                    Log.d(TAG, "MSG_UPDATE_FPS break for not in " + pkgname
                       + ", mCurrentCookie:" + mCurrentCookie);
                }

                return;
            }
            case MSG_NOTIFY_AM_STOP: {

                String pkg = (String)msg.obj;
                if (!TextUtils.isEmpty(pkg)) {
                    // The delayed marker removes every queued MSG_NOTIFY_AM_STOP and does nothing
                    // while a gesture is in progress; otherwise notifyAMStop applies the current
                    // foreground rate.
                    if (pkg.equals("delayed_am_stop")) {
                        if (DBG_DISPLAY) {
                            Log.d(TAG, "handleDelayedMessage MSG_NOTIFY_AM_STOP mPrevFgPkg:" + mPrevFgPkg
                                + ",mCurrentFgPkg:" + mCurrentFgPkg
                                + ", mIsDuringGesture:"  + mIsDuringGesture + ", msgObj:" + pkg);
                        }
                        removeMessages(MSG_NOTIFY_AM_STOP);
                        if (mIsDuringGesture) {
                            return;
                        }
                        notifyAMStop(mCurrentFgPkg);
                    } else {
                        if (DBG_DISPLAY) {
                            Log.d(TAG, "handleMessage MSG_NOTIFY_AM_STOP mPrevFgPkg:" + mPrevFgPkg
                                + ",mCurrentFgPkg:" + mCurrentFgPkg
                                + ", mIsDuringGesture:"  + mIsDuringGesture + ", msgObj:" + pkg);
                        }
                        // A real stop counts only when it is for the previous foreground package
                        // and no gesture is running.
                        if (!mIsDuringGesture && pkg.equals(mPrevFgPkg)) {
                            notifyAMStop(mCurrentFgPkg);
                        }
                    }
                }
                return;
            }
            case MSG_NOTIFY_GESTURE: {
                String gestrue = (String)msg.obj;
                if (TextUtils.isEmpty(gestrue)) {
                    return;
                }
                if(DBG_DISPLAY){
                    Log.d(TAG, "MSG_NOTIFY_GESTURE, gesture:" + gestrue);
                }
                // Any gesture cancels the pending delayed am-stop, so the gesture handlers decide
                // the rate instead.
                removeMessages(MSG_NOTIFY_AM_STOP);

                // "gesture_start" drops to the user rate and "to_app" restores mLastFps; both are
                // ignored while the home package is foreground, and other strings only cancel the
                // pending message.
                if (gestrue.equals("gesture_start")) {
                    if (! mCurrentFgPkg.equals("com.miui.home")) {
                        appToHomeGestrueStart();
                    } else if (DBG_DISPLAY) {
                        Log.d(TAG, "MSG_NOTIFY_GESTURE, fg is home, no gesture_start");
                    }
                } else if (gestrue.equals("to_app")) {
                    if (!mCurrentFgPkg.equals("com.miui.home")) {
                        appToAppGestrue();
                    } else if (DBG_DISPLAY) {
                        Log.d(TAG, "MSG_NOTIFY_GESTURE, fg is home, no to_app");
                    }
                }
                return;
            }
            case MSG_SMART_BACKLIGHT_MODE_LIST: {
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_SMART_BACKLIGHT_MODE_LIST");
                }
                parseBacklightAppFromDb((String) msg.obj);
                return;
            }
            case MSG_RESET_DEFAULT_LIST: {
                String names = (String) msg.obj;
                // Persisted before rebuilding, so package-added events and later restarts see the
                // same list.
                SimpleSettings.Misc.putString(mContext,KEY_TOP_GAMES, names);
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_RESET_DEFAULT_LIST: " + names);
                }
                mDefaultGameApp.clear();
                fillDefaultGameApp(names, getPrivGamesFps(null), null);
                return;
            }
            case MSG_APPEND_DEFAULT_LIST: {
                String namesTemp = (String) msg.obj;
                // Appends by string concatenation; an empty stored list yields a leading comma,
                // which fillDefaultGameApp skips, and repeated names collapse in the set.
                String names = SimpleSettings.Misc.getString(mContext, KEY_TOP_GAMES, "")
                    + "," + namesTemp;
                SimpleSettings.Misc.putString(mContext,KEY_TOP_GAMES, names);
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_APPEND_DEFAULT_LIST: " + namesTemp);
                }
                mDefaultGameApp.clear();
                fillDefaultGameApp(names, getPrivGamesFps(null), null);
                return;
            }
            case MSG_RESET_HIGH_PRIORITY_LIST: {
                ArrayList<String> newList = (ArrayList<String>) msg.obj;
                ArraySet<String> InstalledPackages = PowerKeeperPackageManager.getInstalledThirdPartApps();
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_RESET_HIGH_PRIORITY_LIST new=" + newList);
                }
                mPrivGames.clear();

                StringBuilder builder = null;
                int [] allRates = getSupportFps();
                for (String s : newList) {
                    String errLine = null;
                    if (s != null && !s.isEmpty()) {
                        String[] item = s.split(":");
                        if (item == null || item.length != 2
                                || item[0] == null || item[0].isEmpty()) {
                            errLine = "MSG_RESET_HIGH_PRIORITY_LIST invlid item";
                        } else {
                            int maxSupportFps = Utils.toInt(item[1], -1);
                            if (maxSupportFps > 0) {
                                // Every valid entry is persisted, including uninstalled packages,
                                // because the builder is appended before the install check; a
                                // later package-added event can then find its rate. For
                                // ["a:90","b","c:0"], the stored value is "a:90".
                                if (builder == null) {
                                    builder = new StringBuilder(32 * newList.size() + 32);
                                    builder.append(s);
                                } else {
                                    builder.append(',');
                                    builder.append(s);
                                }
                                if (!isInstalledPackage(item[0], InstalledPackages)) continue;

                                int fps = getSuitableFps(allRates, maxSupportFps);
                                mPrivGames.put(item[0], fps);
                            } else {
                                errLine = "MSG_RESET_HIGH_PRIORITY_LIST invlid value";
                            }
                        }
                    }
                    if (errLine != null) {
                        writeLocalLog(errLine);
                    }
                }

                String jsonName = "";
                if (builder != null) {
                    jsonName = builder.toString();
                }
                SimpleSettings.Misc.putString(mContext,KEY_PRIV_GAMES , jsonName);
                // Default games are rebuilt against the new priv list, so a package that gained a
                // configured rate leaves mDefaultGameApp.
                mDefaultGameApp.clear();
                fillDefaultGameApp(SimpleSettings.Misc.getString(mContext, KEY_TOP_GAMES, ""),
                    getPrivGamesFps(jsonName), InstalledPackages);
                return;
            }
            case MSG_RESET_TOP_DEFINE_LIST: {
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_RESET_TOP_DEFINE_LIST");
                }
                // Compares membership of SYSTEMUI_PKG in mTopDefineApps before and after the
                // parse, and re-registers the receiver only when it changed, so the recent-task
                // action is added or removed.
                boolean needListenRecentTask = mTopDefineApps.containsKey(SYSTEMUI_PKG);
                parseTopDefineAppFromDb((String) msg.obj, null);
                boolean hasSystemUiListener = mTopDefineApps.containsKey(SYSTEMUI_PKG);
                if (needListenRecentTask != hasSystemUiListener) {
                    BroadcastReceiver receiver = mReceiver;
                    unregisterReceiver();
                    mReceiver = receiver;
                    registerReceiver(hasSystemUiListener);
                }
                return;
            }
            case MSG_RESET_VIDEO_TOP_LIST: {
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_RESET_VIDEO_TOP_LIST");
                }
                mVideoApps.clear();
                parseTopVideoAppFromDb((String) msg.obj, null);
                return;
            }
            case MSG_RESET_TOP_SMART_LIST: {
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_RESET_TOP_SMART_LIST");
                }
                // No clear is needed: parseTopSmartAppFromDb clears mTopSmartApps itself.
                parseTopSmartAppFromDb((String) msg.obj, null);
                return;
            }
            case MSG_TP_IDLE_LIST: {
                if (DBG_DISPLAY) {
                    Log.d(TAG, "MSG_TP_IDLE_LIST");
                }
                // Cleared here because parseTpIdleAppFromDb only adds.
                mTpidleApps.clear();
                parseTpIdleAppFromDb((String) msg.obj, null);
                return;
            }
            default: {
                return;
            }
        }
        // Reached only through a break above; re-evaluates with the cached foreground info.
        onForegroundChanged(mCurrentFgInfo);
    }

    /**
     * Writes straight to the display feature without touching mCurrentFps or mCurrentCookie. The
     * thermal cookie is also written to "thermal_limit_refresh_rate" when both switch properties
     * are set.
     */
    public void setScreenEffect(int fps, int cookie) {
        writeLocalLog("setScreenEffect fps=" + fps + " cookie=" + cookie);
        if (FPS_SWITCH_DEFAULT && FPS_SWITCH_THERMAL && cookie == COOKIE_THERMAL) {
            Settings.System.putInt(mContext.getContentResolver(),
                "thermal_limit_refresh_rate" , fps);
        }
        DisplayFeatureManager.getInstance().setScreenEffect(SCREEN_DPI_MODE, fps, cookie);
    }

    /**
     * Expects a JSON array of {"name","fps"} objects and puts the raw fps into the map mTopApps
     * currently aliases. A bad element stops the loop but keeps the entries before it, and nothing
     * is re-evaluated.
     */
    public void setAppFps(String appJsonStr) {
        if (mTopApps == null) return;
        try {
            JSONArray appArray = new JSONArray(appJsonStr);
            for (int i = 0; i < appArray.length(); i++) {
                JSONObject appArrayJson = appArray.getJSONObject(i);
                String app = appArrayJson.getString("name");
                int fps = appArrayJson.getInt("fps");
                mTopApps.put(app, fps);
            }
        } catch (Exception e) {
            Log.e(TAG, "error jsondata in DisplayFrameSetting.setAppFps", e);
        }
    }

    public int getUserFps(){
        int fps = Settings.System.getInt(mContext.getContentResolver(),
            "user_refresh_rate" , 0);
        // 0 means the setting is unset, so the defaultFps feature (60 when absent) is used
        // instead.
        return (fps == 0) ? FeatureParser.getInteger("defaultFps", 60) : fps;
    }

    public int getMaxFPS(){
        int [] allRates = getSupportFps();
        // Falls back to mDefaultFps through Utils.getArrayMaxMember when the mode list is missing.
        return Utils.getArrayMaxMember(allRates, mDefaultFps);
    }

    public int getCurrentFps(){
        return mCurrentFps;
    }

    /**
     * A null list is replaced by a fresh query; unremovable packages count as installed even when
     * absent from the third-party list.
     */
    public boolean isInstalledPackage(String pkg, ArraySet<String> list) {
        if (list == null) {
            list = PowerKeeperPackageManager.getInstalledThirdPartApps();
        }
        if (list.contains(pkg)) {
           return true;
        }
        if (PowerKeeperPackageManager.isUnremovableApp(pkg)) {
           return true;
        }
        return false;
    }

    private void writeLocalLog(String log) {
        Log.i(TAG, log);
        mLocalLog.log(log);
    }

    public static boolean setFpsAync(String pkg, int fps) {
        return setFpsAync(pkg, fps, 0);
    }

    /**
     * Returns false before init or when the feature is off; otherwise posts MSG_UPDATE_FPS after
     * the given delay in milliseconds and returns true.
     */
    public static boolean setFpsAync(String pkg, int fps, int delay) {
        if (sInstance == null) {
            return false;
        }
         sInstance.setFpsAyncInternal(pkg,fps,delay);
        return true;
    }

    public int getmUserFps(){
        return mUserFps;
    }
    /**
     * Safe to call before init: it returns silently; otherwise it queues the gesture string for
     * MSG_NOTIFY_GESTURE.
     */
    public static void notifyGesture(String gesture) {
        if (sInstance == null) {
            return;
        }
        Message message = sInstance.obtainMessage(MSG_NOTIFY_GESTURE, gesture);
        sInstance.sendMessage(message);
    }

    /**
     * For each cloud key: compare with the stored string, store the new value, then post the
     * matching reset message when an instance exists. Values are persisted even without an
     * instance, so a later constructor reads them, and a missing key stores "".
     */
    public static void onCloudFunctionUpdated(Context context, JSONObject jo) {
        if (!isFeatureOn()) {
            Log.d(TAG, "onCloudFunctionUpdated shoud return");
            return;
        }
        DisplayFrameSetting inst = DisplayFrameSetting.getDFSInstance();

        String fossEnable = jo.optString("foss_group", "");
        String loclaFossEnable = SimpleSettings.Misc.getString(context, CLOUD_FOSS_GROUP, "");
        if (!fossEnable.equals(loclaFossEnable)) {
            try {
                SimpleSettings.Misc.putString(context, CLOUD_FOSS_GROUP, fossEnable);
                // Runs on the caller's thread and sets the two flags on the instance directly. An
                // empty value makes the JSONObject constructor throw, so the previous flags stay
                // in place.
                JSONObject json = new JSONObject(fossEnable);
                if (inst != null) {
                    inst.mIsFossCloudSwitch = json.optBoolean("fucSwitch", false);
                    inst.mIsDitherCloudSwitch = json.optBoolean("ditherSwitch", false);
                    Log.d(TAG, "fossFucSwitch="  + inst.mIsFossCloudSwitch
                            + "ditherSwitch=" + inst.mIsDitherCloudSwitch);
                }
            } catch (JSONException e) {
                if (inst != null) {
                    inst.writeLocalLog("parsemIsFossCloudSwitch e=" + e);
                }
            }
        }

        String backlightData = jo.optString(CLOUD_SMART_BACKLIGHT_GROUP, "");
        String localBacklightData = SimpleSettings.Misc.getString(context, CLOUD_SMART_BACKLIGHT_GROUP, "");
        if (!backlightData.equals(localBacklightData)) {
            SimpleSettings.Misc.putString(context, CLOUD_SMART_BACKLIGHT_GROUP, backlightData);
            if (inst != null) {
                // The list is rebuilt on the handler, where parseBacklightAppFromDb pushes it to
                // the policy object when its switch is on.
                inst.sendMessage(inst.obtainMessage(inst.MSG_SMART_BACKLIGHT_MODE_LIST, backlightData));
            }
        }
        String topVideoPackageName = jo.optString(DisplayFrameSetting.CLOUD_FPS_TOP_VIDEO_PKG, "");
        String localTopVideoPackageName = SimpleSettings.Misc.getString(context,
            DisplayFrameSetting.CLOUD_FPS_TOP_VIDEO_PKG, "");
        if (!topVideoPackageName.equals(localTopVideoPackageName)) {
            SimpleSettings.Misc.putString(context, DisplayFrameSetting.CLOUD_FPS_TOP_VIDEO_PKG,
                topVideoPackageName);
            if (inst != null) {
                inst.sendMessage(inst.obtainMessage(inst.MSG_RESET_VIDEO_TOP_LIST, topVideoPackageName));
            }
        }

        String excludePackageName = jo.optString(DisplayFrameSetting.CLOUD_FPS_EXCLUDE_PKG, "");
        String localexcludePackageName = SimpleSettings.Misc.getString(context,
            DisplayFrameSetting.CLOUD_FPS_EXCLUDE_PKG, "");
        if (!excludePackageName.equals(localexcludePackageName)) {
            SimpleSettings.Misc.putString(context, DisplayFrameSetting.CLOUD_FPS_EXCLUDE_PKG,
                excludePackageName);
            if (inst != null) {
                inst.sendMessage(inst.obtainMessage(inst.MSG_RESET_EXCLUDE_LIST, excludePackageName));
            }
        }

        String topDefinePackageName = jo.optString(DisplayFrameSetting.CLOUD_FPS_DEFINE_GROUP, "");
        String localtopDefinePackageName = SimpleSettings.Misc.getString(context,
            DisplayFrameSetting.CLOUD_FPS_DEFINE_GROUP, "");
        if (!topDefinePackageName.equals(localtopDefinePackageName)) {
            SimpleSettings.Misc.putString(context, DisplayFrameSetting.CLOUD_FPS_DEFINE_GROUP,
                topDefinePackageName);
            if (inst != null) {
                // This reset also rebuilds mTopDefineApps and may re-register the receiver; none
                // of these posts re-evaluates the foreground app.
                inst.sendMessage(inst.obtainMessage(inst.MSG_RESET_TOP_DEFINE_LIST, topDefinePackageName));
            }
        }

        String topSmartPackageName = jo.optString(DisplayFrameSetting.CLOUD_FPS_SMART_GROUP, "");
        String localtopSmartPackageName = SimpleSettings.Misc.getString(context,
            DisplayFrameSetting.CLOUD_FPS_SMART_GROUP, "");
        if (!topSmartPackageName.equals(localtopSmartPackageName)) {
            SimpleSettings.Misc.putString(context, DisplayFrameSetting.CLOUD_FPS_SMART_GROUP,
                topSmartPackageName);
            if (inst != null) {
                inst.sendMessage(inst.obtainMessage(inst.MSG_RESET_TOP_SMART_LIST, topSmartPackageName));
            }
        }
        String inputmodePackageName = jo.optString(
            DisplayFrameSetting.CLOUD_INPUT_AUDIO_GROUP, "");
        String localinputmodePackageName = SimpleSettings.Misc.getString(context,
            DisplayFrameSetting.CLOUD_INPUT_AUDIO_GROUP, "");
        if (!inputmodePackageName.equals(localinputmodePackageName)) {
            SimpleSettings.Misc.putString(context,
                DisplayFrameSetting.CLOUD_INPUT_AUDIO_GROUP, inputmodePackageName);
            if (inst != null) {
                inst.sendMessage(inst.obtainMessage(inst.MSG_INPUT_IN_LIST, inputmodePackageName));
            }
        }
        String tpIdlePackageName = jo.optString(DisplayFrameSetting.CLOUD_TP_IDLE_GROUP, "");
        String localtpIdlePackageName = SimpleSettings.Misc.getString(context,
            DisplayFrameSetting.CLOUD_TP_IDLE_GROUP, "");
        if (!tpIdlePackageName.equals(localtpIdlePackageName)) {
            SimpleSettings.Misc.putString(context, DisplayFrameSetting.CLOUD_TP_IDLE_GROUP,
                tpIdlePackageName);
            if (inst != null) {
                inst.sendMessage(inst.obtainMessage(inst.MSG_TP_IDLE_LIST, tpIdlePackageName));
            }
        }
    }
}
