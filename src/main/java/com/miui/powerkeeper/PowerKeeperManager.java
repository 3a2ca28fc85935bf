/*
 * Runs the power keeper service object, a process-wide singleton whose constructor builds every
 * power policy part. It then answers the IPowerKeeper binder calls and its parts' register and
 * unregister calls by forwarding each to the matching observer or manager. Screen, battery,
 * process, package, alarm, cloud, IME, user, app-activity and battery-heat events are bridged onto
 * the EventsAggregator through one shared background HandlerThread. getInstance(Context) creates
 * the instance that getInstance() returns; onCreate binds the feedback and power checker services,
 * onBootCompleted starts boot-time features once, and onEnable or onDisable switch the state
 * machine according to isEnabled(). Lifecycle and profile changes lock on mSyncObject, the package
 * table on mPackages and notification state on mNotificationListeners.
 */
package com.miui.powerkeeper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.EventLog;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.miui.powerkeeper.active.ActiveController;
import com.miui.powerkeeper.camera.KillCameraReceiver;
import com.miui.powerkeeper.cloudcontrol.CloudUpdateManager;
import com.miui.powerkeeper.controller.ActiveStateController;
import com.miui.powerkeeper.controller.AlarmController;
import com.miui.powerkeeper.controller.AppClusterController;
import com.miui.powerkeeper.controller.AppStandbyController;
import com.miui.powerkeeper.controller.AudioDisguiseController;
import com.miui.powerkeeper.controller.BgIdleController;
import com.miui.powerkeeper.controller.WifiApController;
import com.miui.powerkeeper.appcontrol.HideModeStateMachine;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.controller.AppIdleController;
import com.miui.powerkeeper.controller.BkGroundIdleController;
import com.miui.powerkeeper.controller.BroadcastController;
import com.miui.powerkeeper.controller.DeviceIdleController;
import com.miui.powerkeeper.controller.FrozenAppController;
import com.miui.powerkeeper.controller.KillProcessController;
import com.miui.powerkeeper.controller.LocationController;
import com.miui.powerkeeper.controller.NetworkController;
import com.miui.powerkeeper.controller.SensorController;
import com.miui.powerkeeper.event.EventLogManager;
import com.miui.powerkeeper.event.EventMonitor;
import com.miui.powerkeeper.ai.AppPredict;
import com.miui.powerkeeper.feedbackcontrol.FeedbackControlService;
import com.miui.powerkeeper.feedbackcontrol.IFeedbackControl;
import com.miui.powerkeeper.feedbackcontrol.IFeedbackControlListener;
import com.miui.powerkeeper.generalcontrol.GeneralControl;
import com.miui.powerkeeper.generalcontrol.GmsObserver;
import com.miui.powerkeeper.generalcontrol.VpnTracker;
import com.miui.powerkeeper.generalcontrol.VpnTracker.StatusCallback;
import com.miui.powerkeeper.infocollect.InfoCollectManager;
import com.miui.powerkeeper.locationpolicy.FakeGpsController;
import com.miui.powerkeeper.locationpolicy.LocationPolicyController;
import com.miui.powerkeeper.navigating.NavigatingRecognize;
import com.miui.powerkeeper.notificationcontroller.FirstNotificationController;
import com.miui.powerkeeper.powerchecker.IPowerChecker;
import com.miui.powerkeeper.powerchecker.PowerCheckerService;
import com.miui.powerkeeper.powerchecker.TxPowerChecker;
import com.miui.powerkeeper.profile.ManagerStateMachine;
import com.miui.powerkeeper.profile.ProfileConfig;
import com.miui.powerkeeper.profile.ProfileConfigManager;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.provider.PowerKeeperConfigureManager;
import com.miui.powerkeeper.provider.PowerSaveConfigureManager;
import com.miui.powerkeeper.statemachine.PowerKeeperPackageInfo;
import com.miui.powerkeeper.statemachine.PowerStateMachine;
import com.miui.powerkeeper.statemachine.PowerStateMachineProxy;
import com.miui.powerkeeper.statemachine.VolteSettingController;
import com.miui.powerkeeper.utils.AlarmControlManager;
import com.miui.powerkeeper.utils.BatteryStateObserver;
import com.miui.powerkeeper.utils.EventMessage;
import com.miui.powerkeeper.utils.PowerKeeperPackageManager;
import com.miui.powerkeeper.utils.ProcessObserver;
import com.miui.powerkeeper.utils.ScreenStateObserver;
import com.miui.powerkeeper.utils.Utils;
import com.miui.powerkeeper.bucket.InferAppBucketManager;
import com.miui.powerkeeper.perfengine.PerfEngineManager;
import com.miui.powerkeeper.resource.bigdata.resourcelight.PowerOnetrackManager;
import com.miui.powerkeeper.siming.shaosi.SmartPower;
import com.miui.powerkeeper.unionpower.UnionPowerService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import miui.process.ForegroundInfo;
import miui.util.FeatureParser;
import android.os.Looper;
import com.miui.powerkeeper.utils.IMessage;
import power.PowerComponent;

public class PowerKeeperManager extends IPowerKeeper.Stub
        implements
            PowerKeeperInterface.IScreenChangedRegister, PowerKeeperInterface.IBatteryChangedRegister,
            PowerKeeperInterface.IForegroundActivitiesChangedRegister, PowerKeeperInterface.IProcessDiedRegister,
            PowerKeeperInterface.INotificationRegister,
            PowerKeeperInterface.IPackageManagerRegister, PowerKeeperInterface.ICloudUpdateRegister,
            PowerKeeperInterface.IIMECheckRegister, PowerKeeperInterface.IWidgetCheckRegister,
            PowerKeeperInterface.INavigatingRecognizeInterface, PowerKeeperInterface.IStateChangedRegister {
    public static final String TAG = "PowerKeeperService";
    /**
     * Debug-only logging, such as the unbind messages in onDestroy, is on only in debuggable
     * builds.
     */
    public static final boolean DEBUG = Build.IS_DEBUGGABLE;
    public static final String POWER_KEEPER = "persist.sys.powerkeeper";
    public final static String ACTION_ALARM = "miui.intent.action.powerkeeper_alarm";
    public final static String ACTION_TEST = "miui.intent.action.powerkeeper_test";
    public static final String TEST_SET_PROFILE = "test_set_profile";
    /**
     * Written early in the constructor and again by getInstance(Context); volatile so the
     * unsynchronized getInstance() sees the write from other threads.
     */
    private static volatile PowerKeeperManager sInstance;
    /**
     * Per-package info keyed by package name, created on demand by installPackage; every access,
     * the dump included, synchronizes on the map itself.
     */
    private HashMap<String, PowerKeeperPackageInfo> mPackages = new HashMap<String, PowerKeeperPackageInfo>();
    /**
     * Lock for lifecycle calls, profile path changes and service binding; the same object is also
     * handed to ProfileConfigManager.
     */
    private Object mSyncObject = new Object();
    /**
     * Listeners for posted and removed notifications; the list is its own lock, and its size
     * decides when this app's NotificationListener component is switched on or off in settings.
     */
    private final List<PowerKeeperInterface.INotificationListener> mNotificationListeners = new ArrayList<PowerKeeperInterface.INotificationListener>();

    /**
     * The application context (see getInstance(Context)); package-private so the two service
     * connection classes can reach it.
     */
    Context mContext;
    private IPowerKeeperManagerCallback mPowerStateMachine;
    private PowerKeeperPackageManager mPackageManager;
    private ProcessObserver mProcessObserver;
    private BatteryStateObserver mBatteryStateObserver;
    private ScreenStateObserver mScreenStateObserver;
    private CloudUpdateManager mCloudUpdateManager;
    private IMECheckManager mIMECheckManager;
    private VpnTracker mVpnTracker;
    private WidgetCheckManager mWidgetCheckManager;
    private AlarmControlManager mAlarmControlManager;
    /**
     * Guards onBootCompleted so the boot-time setup runs at most once per instance.
     */
    private boolean isBootCompleted = false;
    private NavigatingRecognize mNavigatingRecognize;
    private WakelockInterfaceManager mWakelockInterfaceManager;
    private WakelockPolicyManager mWakelockPolicyManager;
    private AppActiveChecker mAppActiveChecker;

    private AppRuleChecker mDataAppRuleChecker;
    private AppRuleChecker mWifiAppRuleChecker;

    private AppRuleChecker mLocationAppRuleChecker;
    private AppRuleChecker mSensorAppRuleChecker;

    private AppRuleChecker mKillProcessAppRuleChecker;

    private BkGroundIdleController mBkGroundIdleController;
    private AppRuleChecker mBkGroundIdleRuleChecker;

    private DeviceIdleController mDeviceIdleController;
    private AppRuleChecker mDeviceIdleAppRuleChecker;
    private AppIdleController mAppIdleController;
    private AppRuleChecker mAppIdleAppRuleChecker;

 // Frozen
    private FrozenAppController mFrozenAppController;
    private AppRuleChecker mFrozenAppRuleChecker;

 // Frozen
 // Broadcast
    private BroadcastController mBroadcastController;
    private AppRuleChecker mBroadcastRuleChecker;

 // Broadcast
 // AppSensor
    private SensorController mSensorAppController;

 // AppSensor
    private NetworkController mNetworkController;
    private LocationController mLocationController;
    private ActiveStateController mActiveStateController;
    private KillProcessController mKillProcessController;
    private ActiveController mActiveController;
    private AlarmController mAlarmController;
    private AppStandbyController mAppStandbyController;
    private AppClusterController mAppClusterController;
    private BgIdleController mBgIdleController;
    private AudioDisguiseController mAudioDisguiseController;
    private OpRunInBackgroundManager mOpRunInBackgroundManager;
    private VipFeedbackManager mVipFeedbackManager;
    private FirstNotificationController mFirstNotificationController;
    private static HandlerThread sThread;
    private static Handler sHandler;
    private EventsAggregator mEventsAggregator;
    private HideModeStateMachine mHideModeStateMachine;
    /**
     * elapsedRealtime of the last screen off, 0 before the first.
     */
    private volatile long mLastScreenOffTime = 0;

    private ProfileConfigManager mProfileConfigManager;
    private ManagerStateMachine mManagerSM;
    private EventLogManager mEventLogManager;
    private PowerKeeperConfigureManager mPowerKeeperConfigureManager;
    private PowerKeeperClientProxy mPowerKeeperClientProxy;

    /**
     * Set by FeedbackServiceConnection when the bound service connects and cleared when it
     * disconnects; null before the bind started in onCreate completes.
     */
    IFeedbackControl mFeedbackControlManager;

    /**
     * The FeedBackManager instance registered with the control service; set and cleared by
     * FeedbackServiceConnection.
     */
    IFeedbackControlListener.Stub mFeedbackListener;

    /**
     * Built only once the feedback control service has connected, so getGmsObserver() returns null
     * before that.
     */
    GmsObserver mGmsObserver;

    /**
     * Filled and cleared by PowerCheckerServiceConnection.
     */
    IPowerChecker mPowerCheckerManager;

    TxPowerChecker mTxPowerChecker;

    private FakeGpsController mFakeGpsController;
    private TimeScheduleManager mTimeScheduleManager;
    private VolteSettingController mVolteSettingController;

    /**
     * True while this app's NotificationListener is in the secure enabled-listeners setting, as
     * last written by enableNotificationListener or disableNotificationListener.
     */
    private boolean mNotificationListenerStatus;

    /**
     * Field initializers run before this body, so the mUserProfile assigned here replaces the
     * literal default at its declaration, and feedbackConn and powercheckerConn already exist when
     * onCreate binds with them.
     */
    private PowerKeeperManager(Context ctx) {
        mContext = ctx;
        // The app's files folder, which is /data/data/com.miui.powerkeeper/files for the owner.
        mUserProfile = new File(ctx.getFilesDir(), "profile.conf").getPath();
        // The parts built below reach the manager and its event hub through getInstance()
        // while it is being built.
        sInstance = this;
        mEventsAggregator = EventsAggregator.getInstance(mContext);
        System.loadLibrary("powerkeeper_jni");

        // Removes this app's NotificationListener from the enabled listeners at start; it comes
        // back only when a first listener registers or enableGetAllNotifications is called.
        disableNotificationListener();

        // Kept as an IPowerKeeperManagerCallback; later code casts it back to PowerStateMachine to
        // reach its force-doze controller.
        mPowerStateMachine = new PowerStateMachine("PowerKeeperStateMachine", mContext, this);
        // The user checker must exist first because the package manager on the next line is given
        // it.
        mUserCheckManager = UserCheckManager.getInstance(mContext);
        mPackageManager = PowerKeeperPackageManager.getInstance(mContext, mUserCheckManager);
        mProcessObserver = new ProcessObserver(mContext);
        // Hands the process observer to the event hub; bridgeEventsAggregator later registers its
        // own callbacks on the same observer.
        mEventsAggregator.setObserver(mProcessObserver);
        mScreenStateObserver = new ScreenStateObserver(mContext);
        mBatteryStateObserver = new BatteryStateObserver(mContext);

        mCloudUpdateManager = new CloudUpdateManager(mContext);
        mIMECheckManager = new IMECheckManager(mContext, this);
        mWidgetCheckManager = new WidgetCheckManager(mContext, this);

        mVpnTracker = new VpnTracker(mContext);
        // ActiveController receives the VPN tracker built on the line above.
        mActiveController = new ActiveController(mVpnTracker, this, mContext);
        mAlarmControlManager = new AlarmControlManager(mContext);
        mWakelockInterfaceManager = new WakelockInterfaceManager(mContext);
        mNavigatingRecognize = new NavigatingRecognize(mContext, this);
        mWakelockPolicyManager = new WakelockPolicyManager(mContext, this);
        mAppActiveChecker = new AppActiveChecker(mContext, this);
        mHideModeStateMachine = new HideModeStateMachine(mContext, this);

 // AppLocation
        mLocationAppRuleChecker = new AppRuleChecker(mContext, this, "LocationAppRuleChecker");
 // AppLocation
 // Frozen
        mFrozenAppRuleChecker = new AppRuleCheckerRegardBackground(mContext, this, "FrozenAppRuleChecker");
 // Frozen
 // Broadcast
        mBroadcastRuleChecker = new AppRuleCheckerRegardBackground(mContext, this, "BroadcastRuleChecker");
 // Broadcast
 // AppSensor
        mSensorAppRuleChecker = new AppRuleCheckerRegardBackground(mContext, this, "AppSensorRuleChecker");
 // AppSensor
        Bundle bundle = new Bundle();
        // Only the kill-process checker gets REGARD_PRETASK, passed through the bundle argument of
        // AppRuleCheckerRegardBackground.
        bundle.putBoolean("REGARD_PRETASK", true);
        mKillProcessAppRuleChecker = new AppRuleCheckerRegardBackground(mContext, this, "KillProcessAppRuleChecker", bundle);

 // AppIdle
        mBkGroundIdleRuleChecker = new AppRuleCheckerRegardBackground(mContext, this, "BkGroundIdleRuleChecker");
 // AppIdle

        mActiveStateController = new ActiveStateController(mContext, this);

 // Location
        mLocationController = new LocationController(mContext, this);
 // Location

 // Frozen
        mFrozenAppController = new FrozenAppController(mContext, this);
 // Frozen
 // Broadcast
        mBroadcastController = new BroadcastController(mContext, this);
 // Broadcast
 // AppSensor
        mSensorAppController = new SensorController(mContext, this);
 // AppSensor
        mBkGroundIdleController = new BkGroundIdleController(mContext, this);
        mBgIdleController = new BgIdleController(mContext, this);
        mAppClusterController = new AppClusterController(mContext, this);
        mOpRunInBackgroundManager = new OpRunInBackgroundManager(mContext, this);
        mAlarmController = new AlarmController(mContext);
        // The return value is dropped; the call only makes sure the monitor's singleton exists.
        EventMonitor.getInstance();
        mKillProcessController = new KillProcessController(mContext, this);

        // Picks one of two sets of parts. With force doze supported, the device idle and app idle
        // checkers and controllers and the app standby controller are built, and the data, wifi
        // and network parts stay null; otherwise it is the reverse, and the getters for the
        // unbuilt set return null.
        boolean isForceDozeSupported = DeviceIdlePolicyHelper.getInstance(mContext).isEnvReady();

        if(isForceDozeSupported) {
 // AppIdle
            Bundle whiteListBundle = new Bundle();
            whiteListBundle.putBoolean("SET_WHITE_LIST", true);

            // Only the device idle checker gets SET_WHITE_LIST.
            mDeviceIdleAppRuleChecker = new AppRuleChecker(mContext, this, "DeviceIdleAppRuleChecker", whiteListBundle);
            mAppIdleAppRuleChecker = new AppRuleCheckerRegardBackground(mContext, this, "AppIdleAppRuleChecker");
 // AppIdle

 // AppIdle
            mDeviceIdleController = new DeviceIdleController(mContext, this);
            mAppIdleController = new AppIdleController(mContext, this);
            mAppStandbyController = new AppStandbyController(mContext, this);
        } else {
            // AppData
            mDataAppRuleChecker = new AppRuleChecker(mContext, this, "DataAppRuleChecker");
            // AppData
            // AppWifi
            mWifiAppRuleChecker = new AppRuleChecker(mContext, this, "WifiAppRuleChecker");
            // AppWifi
            mNetworkController = new NetworkController(mContext, this);
        }

        // ProfileConfigManager receives the same mSyncObject this class locks on.
        mProfileConfigManager = new ProfileConfigManager(mContext, this, mSyncObject);
        mManagerSM = new ManagerStateMachine(mContext, this);
        mEventLogManager = new EventLogManager(this, ctx);
        mPowerKeeperConfigureManager = new PowerKeeperConfigureManager(mContext, this);
        mPowerKeeperClientProxy = new PowerKeeperClientProxy(this, ctx);
        // enables itself from its cloud config
        mAudioDisguiseController = new AudioDisguiseController(mContext, this);
        InfoCollectManager.getInstance(mContext).init(this);

        // mFakeGpsController stays null on devices without the needed sensors.
        if (FakeGpsController.hasNecessarySensors(mContext)) {
            mFakeGpsController = new FakeGpsController(mContext);
        }
        // Created without keeping a reference here.
        new LocationPolicyController(mContext);
        mTimeScheduleManager = new TimeScheduleManager(mContext);
        // The cast holds because mPowerStateMachine was built as a PowerStateMachine above; its
        // force-doze controller is registered as notifier 0.
        mTimeScheduleManager.registerNotifier(0, ((PowerStateMachine) mPowerStateMachine).getmForceDozeController());
        mVipFeedbackManager = new VipFeedbackManager(mContext, this);
        // Only makes sure the singleton exists; the result is not kept.
        ForegroundServiceManager.getInstance(mContext);
        mFirstNotificationController = new FirstNotificationController(mContext, this);
        // Already false after disableNotificationListener() at the start; set again explicitly
        // here.
        mNotificationListenerStatus = false;
        // Runs after every observer and checker exists, because it registers callbacks on them.
        bridgeEventsAggregator();
        // starts PowerStateMachineService, which runs the power controllers
        PowerStateMachineProxy.init();
    }

    /**
     * The instance made by getInstance(Context), or null before it.
     */
    public static PowerKeeperManager getInstance() {
        return sInstance;
    }

    /**
     * A handler on getThread().
     */
    public static synchronized Handler getHandler() {
        // Created lazily on first call. It shares the class lock with getThread(), so the nested
        // call below cannot start a second thread.
        if (sHandler == null) {
            sHandler = new Handler(getThread().getLooper());
        }
        return sHandler;
    }

    public EventsAggregator getEventsAggregator() {
        return mEventsAggregator;
    }

    public HideModeStateMachine getHideModeStateMachine() {
        return mHideModeStateMachine;
    }

    public boolean isCharging() {
        return Utils.isCharging(mContext);
    }

    public int getBatteryCurLevel() {
        return Utils.getCurBatteryLevel(mContext);
    }

    public int getBatteryCurTemp() {
        return Utils.getCurTemp(mContext);
    }

    public long getLastScreenOffTime() {
        return mLastScreenOffTime;
    }

    /**
     * The package in the foreground, null when unknown.
     */
    public String getFGPkg() {
        // A null ForegroundInfo is reported as a null package rather than failing.
        ForegroundInfo info = mProcessObserver.getAppInfo();
        return info == null ? null : info.mForegroundPackageName;
    }

    /**
     * The device boosts the CPU while the home gesture runs.
     */
    public boolean getIsGestureBoost() {
        // Read from the device feature table on every call; defaults to false when the feature is
        // absent.
        return FeatureParser.getBoolean("support_gesture_boost", false);
    }

    /**
     * Hands the manager's own events on to the event hub, whose listeners get them as messages
     * on their handlers: screen, charging and battery level, foreground, pre-task, foreground
     * service, process death, packages, the 5-minute alarm, cloud updates, IME, users, app
     * activity and battery heat.
     */
    private void bridgeEventsAggregator() {
        // Every bridged callback is delivered through this one handler, so these events reach the
        // aggregator in the order the handler runs them.
        final Handler handler = getHandler();
        final EventsAggregator aggregator = mEventsAggregator;
        // onRegistered is left empty, so only real screen changes reach the aggregator.
        registerScreenChangedListener(new PowerKeeperInterface.ScreenChangedCallback(handler,
                new PowerKeeperInterface.IScreenChangedListener() {
                    @Override
                    public void onRegistered(boolean isScreenOn) {
                    }

                    @Override
                    public void onScreenChanged(boolean isScreenOn) {
                        // Stored before notifying, so anything that reads getLastScreenOffTime()
                        // after the notification sees this screen-off time.
                        if (!isScreenOn) {
                            mLastScreenOffTime = SystemClock.elapsedRealtime();
                        }
                        aggregator.notifyScreenStateChanged(isScreenOn);
                    }
                }));
        registerBatteryChangedListener(new PowerKeeperInterface.BatteryChangedCallback(handler,
                new PowerKeeperInterface.IBatteryChangedListener() {
                    // -1 means no battery event has been seen yet; afterwards both fields hold the
                    // last delivered values.
                    private int mLevel = -1;
                    private int mPlugged = -1;

                    @Override
                    public void onBatteryChanged(int status, int health, int level, int temperature,
                            int plugged) {
                        // Reports charging on the first event and whenever plugged crosses between
                        // zero and non-zero. Example: a first event with plugged 2 gives
                        // notifyForCharging(true), a later plugged 1 gives nothing, and then
                        // plugged 0 gives notifyForCharging(false).
                        if (mPlugged == -1 || (mPlugged > 0) != (plugged > 0)) {
                            aggregator.notifyForCharging(plugged > 0);
                        }
                        // Passes the new and previous level. On the first event the previous level
                        // is -1, so level 80 gives (80, -1, null); a repeated 80 gives nothing.
                        if (level != mLevel) {
                            aggregator.notifyBatteryLevelListeners(level, mLevel, null);
                        }
                        // Saved only after both checks, so the comparisons above always use the
                        // previous event.
                        mLevel = level;
                        mPlugged = plugged;
                    }
                }));
        registerForegroundActivitiesChangedListener(new PowerKeeperInterface.ForegroundActivitiesChangedCallback(
                handler, (uid, foreground) -> aggregator.notifyForegroundActivityChangeListeners(uid, foreground)));
        // Pre-task and foreground-service changes are registered directly on the process observer,
        // because the manager has no register methods of its own for them.
        mProcessObserver.registerForegroundPreTaskChangedListener(new PowerKeeperInterface.ForegroundPreTaskChangedCallback(
                handler, (uid, preTask) -> aggregator.notifyForegroundPreTaskChangeListeners(uid, preTask)));
        mProcessObserver.registerIForegroundServiceChangedRegister(new PowerKeeperInterface.ForegroundServiceChangedCallback(
                handler, (uid, foreground) -> aggregator.notifyForegroundServiceChangeListeners(uid, foreground)));
        registerProcessDiedListener(new PowerKeeperInterface.ProcessDiedCallback(handler,
                (uid, pid) -> aggregator.notifyProcessDiedListeners(uid, pid)));
        // Only single-package adds and removes and uid removals are forwarded; the batch
        // onUserReadyPackageAdded and onRegistered are ignored.
        registerPackageChangedListener(new PowerKeeperInterface.PackageManagerCallback(handler,
                new PowerKeeperInterface.IPackageManagerListener() {
                    @Override
                    public void onRegistered() {
                    }

                    @Override
                    public void onUserReadyPackageAdded(int userId, Map<String, Integer> map) {
                    }

                    @Override
                    public void onPackageAdded(int userId, String packageName, int uid) {
                        aggregator.notifyPackageAddedListeners(userId, uid, packageName);
                    }

                    @Override
                    public void onPackageRemoved(int userId, String packageName, int uid) {
                        aggregator.notifyPackageRemovedListeners(userId, uid, packageName);
                    }

                    @Override
                    public void onUidRemoved(int userId, int uid) {
                        aggregator.notifyUidRemovedListeners(userId, uid);
                    }
                }));
        // Forwards the elapsedRealtime value reported with each alarm.
        registerAlarmListener(new PowerKeeperInterface.AlarmHappenCallback(handler,
                elapsedRealtime -> aggregator.notifyAlarmHappenListeners(elapsedRealtime)));
        registerCloudUpdateListener(new PowerKeeperInterface.CloudUpdateCallback(handler,
                () -> aggregator.notifyCloudUpdateListeners()));
        registerIMEChangeListener(new PowerKeeperInterface.IMEChangedCallback(handler,
                (userId, imeUid) -> aggregator.notifyImeChangedListeners(userId, imeUid)));
        // User start and stop and XSpace changes both go to notifyUserStatusListeners; user
        // foreground and enable changes are not forwarded.
        mUserCheckManager.registerUserStatusChangeListener(new PowerKeeperInterface.UserStatusChangedCallback(
                handler, new PowerKeeperInterface.IUserStatusChangedListener() {
                    @Override
                    public void onUserRunningStatusChange(int userId, boolean started) {
                        aggregator.notifyUserStatusListeners(userId, started);
                    }

                    @Override
                    public void onUserForegroundStatusChange(int userId, boolean started) {
                    }

                    @Override
                    public void onUserEnableStatusChange(int userId, boolean enabled) {
                    }

                    @Override
                    public void onXSpaceStatusChange(int userId, boolean isInXSpace) {
                        aggregator.notifyUserStatusListeners(userId, isInXSpace);
                    }
                }));
        mAppActiveChecker.registerAppActiveChangeListener(new PowerKeeperInterface.AppActiveChangedCallback(
                handler, (uid, active) -> aggregator.notifyActiveListeners(uid, active)));
        // Only the two battery heat callbacks are used; the other two listener slots are passed as
        // null.
        FeedBackManager.getInstance(mContext).registerFeedBackListener(new PowerKeeperInterface.FeedBackCallback(
                handler, new PowerKeeperInterface.IFeedBackBatteryListener() {
                    @Override
                    public void batteryBecomeHeat() {
                        aggregator.notifyBatteryHeatListeners(true);
                    }

                    @Override
                    public void batteryCoolDown() {
                        aggregator.notifyBatteryHeatListeners(false);
                    }
                }, null, null));
    }

    /**
     * The shared background thread that the manager's parts run their handlers on.
     */
    public static synchronized HandlerThread getThread() {
        // Started once, lazily, at background priority; every later call returns the same thread.
        if (sThread == null) {
            sThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            sThread.start();
        }
        return sThread;
    }

    /**
     * Synchronized so two first callers still build only one instance.
     */
    public static synchronized PowerKeeperManager getInstance(Context ctx) {
        if (sInstance == null) {
            // Uses the application context so the singleton does not keep the caller's component
            // context alive.
            sInstance = new PowerKeeperManager(ctx.getApplicationContext());
        }
        return sInstance;
    }

    public void onCreate() {
        Log.i(TAG, "onCreate");
        // Holding mSyncObject keeps binding from interleaving with enable, disable, boot handling
        // or profile changes.
        synchronized (mSyncObject) {
            mProfileConfigManager.onCreate();
            mFirstNotificationController.onCreate();
            mAlarmController.onCreate();

            // bind feedbackcontrolService
            Intent intent = new Intent();
            // The same Intent is reused; setClass below retargets it to PowerCheckerService before
            // the second bind.
            intent.setClass(mContext, FeedbackControlService.class);
            // BIND_AUTO_CREATE starts the service if needed. mFeedbackControlManager is filled
            // later by the connection's callback, not during this call.
            mContext.bindService(intent, feedbackConn, Context.BIND_AUTO_CREATE);
            // bind PowerCheckerService
            intent.setClass(mContext, PowerCheckerService.class);
            // mPowerCheckerManager likewise stays null until its connection callback runs.
            mContext.bindService(intent, powercheckerConn, Context.BIND_AUTO_CREATE);
        }
    }

    public void onBootCompleted() {
        Log.i(TAG, "onBootCompleted");
        synchronized (mSyncObject) {
            // Any call after the first does nothing.
            if (!isBootCompleted) {
                isBootCompleted = true;
                mPowerKeeperConfigureManager.onBootCompleted();
                GeneralControl.getInstance(mContext).onBootCompleted();
                mFirstNotificationController.onBootCompleted();
                // The receiver runs its work through a new Handler on the shared background
                // thread.
                KillCameraReceiver.register(mContext, new Handler(getThread().getLooper()));
                WifiApController.init(mContext);
                // app prediction runs when the user turned on app preloading
                if (Settings.System.getInt(mContext.getContentResolver(), "ai_preload_user_state", 0) != 0) {
                    // Skipped when the setting is missing or 0.
                    AppPredict.init(mContext);
                }

                // The perf engine, drain detection (DFS), multi-scenario, onetrack, bucket inference,
                // SmartPower and union power; each checks its own device or property gate.
                PerfEngineManager.getInstance(mContext);
                PowerComponent.create(mContext);
                MultiScenarioProxy.init(mContext);
                PowerOnetrackManager.getInstance().onCreate();
                InferAppBucketManager.init(mContext);
                SmartPower.start(mContext);
                // Started rather than bound, so onDestroy has nothing to unbind for it.
                mContext.startService(new Intent(mContext, UnionPowerService.class));
            }
        }
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // These three shut down outside mSyncObject; only the listener clearing and the unbinding
        // below run under it.
        mEventLogManager.onDestory();
        mFirstNotificationController.onDestroy();
        mAlarmController.onDestroy();
        synchronized (mSyncObject) {
            // Only the list is emptied; the enabled-listeners setting and
            // mNotificationListenerStatus keep their values.
            mNotificationListeners.clear();
            // unbind FeedbackControlService
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound, for example when onCreate never ran. The exception is caught and logged,
                // so the second unbind still runs.
                mContext.unbindService(feedbackConn);
                if (DEBUG) Log.d(TAG, "unbind FeedbackControlService");
            } catch (RuntimeException e) {
                Log.e(TAG, "unbind FeedbackControlService", e);
            }
            // unbind PowerCheckerService
            try {
                mContext.unbindService(powercheckerConn);
                if (DEBUG) Log.d(TAG, "unbind PowerCheckerService");
            } catch (RuntimeException e) {
                Log.e(TAG, "unbind PowerCheckerService", e);
            }
        }
    }

    /**
     * True only when the named system service exists and either the powerkeeper property or the
     * hidden-mode final state is on. Example: service present, property off and hidden mode on
     * gives true; with the service absent the result is false whatever the other two say.
     */
    public boolean isEnabled() {
        boolean result = false;
        if (Utils.isSystemServiceExists("miui.whetstone.power")) {
            if (Utils.isPowerKeeperPropertyEnabled()) {
                result = true;
            } else if (getHiddenModeFinalState()) {
                result = true;
            }
        } else {
            result = false;
        }
        return result;
    }

    public void onEnable() {
        Log.i(TAG, "onEnable");
        synchronized (mSyncObject) {
            // Does nothing if isEnabled() is false at the time of the call.
            if (isEnabled()) {
                // Pushes the current mUserProfile, which onTestAction may have replaced, at
                // priority 0 before the machine is enabled.
                notifyUpdatePowerProfile(mUserProfile, 0);
                mPowerStateMachine.enableStateMachine(true);
                mFirstNotificationController.onEnable();
            }
        }
    }

    public void onDisable() {
        Log.i(TAG, "onDisable");
        synchronized (mSyncObject) {
            // Acts only when isEnabled() now returns false; a call while the checks still pass
            // leaves the machine running.
            if (!isEnabled()) {
                mPowerStateMachine.enableStateMachine(false);
                mFirstNotificationController.onDisable();
            }
        }
    }

    public void onAlarm(Intent intent) {
        Log.i(TAG, "onAlarm");
        mAlarmControlManager.onAlarm();
    }

    public void onCloudUpdate() {
        Log.i(TAG, "onCloudUpdate");
        mCloudUpdateManager.onCloudUpdate();
    }

    public void onTestAction(Intent intent) {
        if (intent.hasExtra(TEST_SET_PROFILE)) {
            String file = intent.getStringExtra(TEST_SET_PROFILE);
            // The path is accepted only if the file exists and parses as JSON; otherwise the call
            // is ignored. An accepted path is pushed only at the next onEnable, not immediately.
            if (Utils.isFileExists(file) && Utils.isValidJsonFile(file)) {
                synchronized (mSyncObject) {
                    // Written under mSyncObject because onEnable reads it under the same lock.
                    mUserProfile = file;
                    EventLog.writeEvent(1990201, mUserProfile);
                }
            }
        }
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Prints every section unless an argument names one, and named sections combine. package,
        // machine, profileGroup, powerAnalysis, hiddenMode and activeState match ignoring case;
        // the other names must match exactly, and unknown arguments are ignored. Example:
        // {"machine", "FrozenAppController"} prints only the state machine and frozen app
        // sections, while no arguments prints all.
        boolean isDumpAll = true;
        boolean isDumpPackages = false;
        boolean isDumpMachine = false;
        boolean isDumpPowerAnalysis = false;
        boolean isDumpHiddenMode = false;
        boolean isDumpActiveState = false;
        boolean isDumpWM = false;
        boolean isDumpInfoCollect = false;
        boolean isDumpBroadcastController = false;
        boolean isDumpSensorController = false;
        boolean isDumpFrozenAppController = false;
        boolean isDumpAppIdleController = false;
        boolean isDumpForceDozePolicy = false;

        for (String arg : args) {
            if ("package".equalsIgnoreCase(arg)) {
                isDumpAll = false;
                isDumpPackages = true;
            } else if ("machine".equalsIgnoreCase(arg)) {
                isDumpAll = false;
                isDumpMachine = true;
            } else if ("profileGroup".equalsIgnoreCase(arg)) {
                // profileGroup turns off the full dump without selecting a section, so on its own
                // it prints nothing.
                isDumpAll = false;
            } else if ("powerAnalysis".equalsIgnoreCase(arg)) {
                isDumpAll = false;
                isDumpPowerAnalysis = true;
            } else if ("hiddenMode".equalsIgnoreCase(arg)) {
                isDumpAll = false;
                isDumpHiddenMode = true;
            } else if ("activeState".equalsIgnoreCase(arg)) {
                isDumpAll = false;
                isDumpActiveState = true;
            } else if ("wakelockPolicy".equals(arg)) {
                isDumpAll = false;
                isDumpWM = true;
            } else if ("infoCollect".equals(arg)) {
                isDumpAll = false;
                isDumpInfoCollect = true;
            } else if ("BroadcastController".equals(arg)) {
                isDumpAll = false;
                isDumpBroadcastController = true;
            } else if ("FrozenAppController".equals(arg)) {
                isDumpAll = false;
                isDumpFrozenAppController = true;
  // Sensor
            } else if ("SensorController".equals(arg)) {
                isDumpAll = false;
                isDumpSensorController = true;
  // Sensor
  // AppIdleController
            } else if ("AppIdleController".equals(arg)) {
                isDumpAll = false;
                isDumpAppIdleController = true;
  // AppIdleController
 // ForceDoze
            } else if ("ForceDozeController".equals(arg)) {
                isDumpAll = false;
                isDumpForceDozePolicy = true;
            }
        }

        if (isDumpAll || isDumpPackages) {
            writer.append("package dump");
            // Locks the package map the same way installPackage and clearPackages do.
            synchronized (mPackages) {
                for (Map.Entry<String, PowerKeeperPackageInfo> p : mPackages.entrySet()) {
                    writer.println("  " + p.getValue().toString());
                }
            }
            writer.flush();
        }

        if (isDumpAll || isDumpMachine) {
            // Each section's dump receives the full args array unchanged.
            mPowerStateMachine.dump(fd, writer, args);
        }

        if (isDumpAll || isDumpPowerAnalysis) {
            mEventLogManager.dump(fd, writer, args);
            mNavigatingRecognize.dump(fd, writer, args);
        }

        if (isDumpAll || isDumpHiddenMode) {
            mPowerKeeperConfigureManager.dump(fd, writer, args);
        }

        if (isDumpAll || isDumpFrozenAppController) {
            mFrozenAppController.dump(fd, writer, args);
        }

        if (isDumpAll || isDumpActiveState) {
            mAppActiveChecker.dump(fd, writer, args);
        }

        if (isDumpAll || isDumpWM) {
            mWakelockPolicyManager.dump(fd, writer, args);
        }

        if (isDumpAll || isDumpInfoCollect) {
            InfoCollectManager.getInstance(mContext).dump(fd, writer, args);
        }

        if (isDumpAll || isDumpBroadcastController) {
            mBroadcastController.dump(fd, writer, args);
            // The broadcast section also prints GeneralControl's state.
            GeneralControl.getInstance(mContext).dump(fd, writer, args);
        }

        if (isDumpAll || isDumpSensorController) {
            mSensorAppController.dump(fd, writer, args);
        }

        if (isDumpAll || isDumpAppIdleController) {
            mBkGroundIdleController.dump(fd, writer, args);
        }

 // ForceDoze
        if (isDumpAll || isDumpForceDozePolicy) {
            ((PowerStateMachine) mPowerStateMachine).getmForceDozeController().dump(fd, writer, args);
        }
 // ForceDoze
    }

    @Override
    public void setLowFpsMode(boolean enabled) {
        mProfileConfigManager.setLowFpsMode(enabled);
    }

    @Override
    public boolean getLowFpsMode() {
        return mProfileConfigManager.getLowFpsMode();
    }

    @Override
    public void restrictAppQuick(int restriction) {
    }

    @Override
    public int setPowerSaveAppConfigure(Bundle bundle) {
        // Delegates to the PowerSaveConfigureManager singleton and returns its int result
        // unchanged.
        return PowerSaveConfigureManager.getInstance(mContext).setPowerSaveAppConfigure(bundle);
    }

    @Override
    public int getPowerSaveAppConfigure(Bundle bundle, Bundle outbundle) {
        return PowerSaveConfigureManager.getInstance(mContext).getPowerSaveAppConfigure(bundle,
                outbundle);
    }

    public VpnTracker getVpnTracker() {
        return mVpnTracker;
    }

    public IPowerKeeperManagerCallback getPowerStateMachine() {
        return mPowerStateMachine;
    }

    /**
     * Null for a name that installPackage has not been called for, and for every name after
     * clearPackages.
     */
    public PowerKeeperPackageInfo getPackageInfo(String packageName) {
        synchronized (mPackages) {
            return mPackages.get(packageName);
        }
    }

    public PowerKeeperPackageInfo installPackage(String packageName) {
        synchronized (mPackages) {
            // Get-or-create: a repeat call for the same name returns the object made the first
            // time.
            if (!mPackages.containsKey(packageName)) {
                mPackages.put(packageName, new PowerKeeperPackageInfo(packageName));
            }
            return mPackages.get(packageName);
        }
    }

    public void clearPackages() {
        synchronized (mPackages) {
            mPackages.clear();
        }
    }

    public void executorReady() {
    }

    /**
     * Both connections are made by field initializers before the constructor body runs and stay
     * tied to this instance.
     */
    private ServiceConnection feedbackConn = new FeedbackServiceConnection(this);

    private ServiceConnection powercheckerConn = new PowerCheckerServiceConnection(this);

    /**
     * Default path, replaced first in the constructor by the files-folder path and later by any
     * path accepted in onTestAction.
     */
    private String mUserProfile = "/data/data/com.miui.powerkeeper/files/profile.conf";
    /**
     * The last profile passed to notifyUpdatePowerProfile.
     */
    private String mProfileFile;
    /**
     * Set in the constructor before the package manager and bridgeEventsAggregator use it.
     */
    private UserCheckManager mUserCheckManager;

    public void notifyUpdatePowerProfile(String profile, int priority) {
        Log.d(TAG, "notifyUpdatePowerProfile");

        // onEnable calls this while already holding mSyncObject; Java locks are reentrant, so the
        // nested lock does not block.
        synchronized (mSyncObject) {
            mProfileFile = profile;
            mPowerStateMachine.notifyUpdatePowerProfile(mProfileFile, priority);
        }
    }

    public ProfileConfig createFromFile(String profile) {
        return mProfileConfigManager.createFromFile(profile);
    }

    public ProfileConfig getCurrentProfileConfig() {
        ProfileConfig config = mPowerStateMachine.getCurrentProfileConfig();

        return config;
    }

    public UserCheckManager getUserCheckManager() {
        return mUserCheckManager;
    }

    /**
     * Read fresh from the global feature configuration on every call; isEnabled() depends on it.
     */
    public boolean getHiddenModeFinalState() {
        return GlobalFeatureConfigureHelper.getConfigureStatusBoolean(mContext);
    }

    @Override
    public String readUserProfile() {
        return mProfileConfigManager.readUserProfile();
    }

    @Override
    public boolean writeUserProfile(String json) {
        return mProfileConfigManager.writeUserProfile(json);
    }

    @Override
    public List getResult() {
        return mEventLogManager.getResult();
    }

    public ManagerStateMachine getManagerSM() {
        return mManagerSM;
    }

    // State Change Callback
    @Override
    public void registerStateChangedListener(PowerKeeperInterface.IStateChangedListener listener) {
        // State change listeners are kept by the state machine, not by this class.
        mPowerStateMachine.registerStateChangedListener(listener);
    }

    @Override
    public void unregisterStateChangedListener(PowerKeeperInterface.IStateChangedListener listener) {
        mPowerStateMachine.unregisterStateChangedListener(listener);
    }

    // Screen Changed Callback
    @Override
    public void registerScreenChangedListener(PowerKeeperInterface.ScreenChangedCallback callback) {
        mScreenStateObserver.registerScreenChangedListener(callback);
    }

    @Override
    public void unregisterScreenChangedListener(PowerKeeperInterface.ScreenChangedCallback callback) {
        mScreenStateObserver.unregisterScreenChangedListener(callback);
    }

    @Override
    public boolean isScreenOn() {
        return mScreenStateObserver.isScreenOn();
    }

    // Battery Changed Callback
    @Override
    public void registerBatteryChangedListener(PowerKeeperInterface.BatteryChangedCallback callback) {
        mBatteryStateObserver.registerBatteryChangedListener(callback);
    }

    @Override
    public void unregisterBatteryChangedListener(PowerKeeperInterface.BatteryChangedCallback callback) {
        mBatteryStateObserver.unregisterBatteryChangedListener(callback);
    }

    // Foreground Activities Changed Callback
    @Override
    public void registerForegroundActivitiesChangedListener(
            PowerKeeperInterface.ForegroundActivitiesChangedCallback callback) {
        mProcessObserver.registerForegroundActivitiesChangedListener(callback);
    }

    @Override
    public void unregisterForegroundActivitiesChangedListener(
            PowerKeeperInterface.ForegroundActivitiesChangedCallback callback) {
        mProcessObserver.unregisterForegroundActivitiesChangedListener(callback);
    }

    @Override
    public boolean isUidForeground(int uid) {
        return mProcessObserver.isUidForeground(uid);
    }

    public ProcessObserver getProcessObserver() {
        return mProcessObserver;
    }

    /**
     * Adds this app's NotificationListener to the owner user's secure enabled-listeners setting
     * and keeps every other entry.
     */
    private void enableNotificationListener() {
        // The setting is a ':'-separated list of flattened component names and may be null or
        // empty.
        String enabledNotiLists = Settings.Secure.getString(
                ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER),
                Settings.Secure.ENABLED_NOTIFICATION_LISTENERS);
        // A set, so this app's component is never listed twice; the rewritten order can differ
        // from the stored one.
        HashSet<ComponentName> componentNamesList = new HashSet();
        if (enabledNotiLists != null && !("".equals(enabledNotiLists))) {
            final String[] notiNames = enabledNotiLists.split(":");
            for (int i = 0; i < notiNames.length; i++) {
                // Entries that do not parse as component names are dropped and not written back.
                ComponentName reg = ComponentName.unflattenFromString(notiNames[i]);
                if (reg != null) {
                    componentNamesList.add(reg);
                }
            }
        }
        // Example: a stored value of a/.A:b/.B becomes a/.A, b/.B and this component, joined with
        // ':' in set order.
        componentNamesList.add(new ComponentName(mContext, NotificationListener.class));
        // Stays null until the first name, so ':' goes only between names.
        StringBuilder applyList = null;
        for (ComponentName tempComponentName : componentNamesList) {
            if (null == applyList) {
                applyList = new StringBuilder();
            } else {
                applyList.append(':');
            }
            applyList.append(tempComponentName.flattenToString());
        }
        Settings.Secure.putString(
                ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER),
                Settings.Secure.ENABLED_NOTIFICATION_LISTENERS,
                applyList != null ? applyList.toString() : "");
        // Set after the write; the flag records what this code last wrote, not a fresh read of the
        // setting.
        mNotificationListenerStatus = true;
    }

    /**
     * Same parse and rewrite as enableNotificationListener, but removes this app's component.
     */
    private void disableNotificationListener() {
        String enabledNotiLists = Settings.Secure.getString(
                ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER),
                Settings.Secure.ENABLED_NOTIFICATION_LISTENERS);
        HashSet<ComponentName> componentNamesList = new HashSet();
        if (enabledNotiLists != null && !("".equals(enabledNotiLists))) {
            final String[] notiNames = enabledNotiLists.split(":");
            for (int i = 0; i < notiNames.length; i++) {
                ComponentName reg = ComponentName.unflattenFromString(notiNames[i]);
                if (reg != null) {
                    componentNamesList.add(reg);
                }
            }
        }
        // Removing a name that is not present leaves the set unchanged, so a call while already
        // disabled rewrites the same entries in set order.
        componentNamesList.remove(new ComponentName(mContext, NotificationListener.class));
        StringBuilder applyList = null;
        for (ComponentName tempComponentName : componentNamesList) {
            if (null == applyList) {
                applyList = new StringBuilder();
            } else {
                applyList.append(':');
            }
            applyList.append(tempComponentName.flattenToString());
        }
        // If this component was the only entry, the setting becomes an empty string.
        Settings.Secure.putString(
                ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER),
                Settings.Secure.ENABLED_NOTIFICATION_LISTENERS,
                applyList != null ? applyList.toString() : "");
        mNotificationListenerStatus = false;
    }

    // Notification Listener Callback
    @Override
    public void registerNotificationListener(PowerKeeperInterface.INotificationListener listener) {
        // Duplicate registrations are ignored; the component is switched on only when the count
        // goes from zero to one.
        synchronized (mNotificationListeners) {
            if (!mNotificationListeners.contains(listener)) {
                mNotificationListeners.add(listener);
                if (1 == mNotificationListeners.size()) {
                    enableNotificationListener();
                }
            }
        }
    }

    @Override
    public void unregisterNotificationListener(PowerKeeperInterface.INotificationListener listener) {
        synchronized (mNotificationListeners) {
            // Unknown listeners are ignored; the component is switched off only when the last
            // listener leaves.
            if (mNotificationListeners.contains(listener)) {
                mNotificationListeners.remove(listener);
                if (0 == mNotificationListeners.size()) {
                    disableNotificationListener();
                }
            }
        }
    }

    public void notifyNotificationPosted(StatusBarNotification sbn) {
        // Listeners run on the caller's thread while the list lock is held, so register and
        // unregister calls from other threads wait until delivery ends.
        synchronized (mNotificationListeners) {
            for (PowerKeeperInterface.INotificationListener tempListener : mNotificationListeners) {
                tempListener.onNotificationPosted(sbn);
            }
        }
    }

    public void notifyNotificationRemoved(StatusBarNotification sbn) {
        synchronized (mNotificationListeners) {
            for (PowerKeeperInterface.INotificationListener tempListener : mNotificationListeners) {
                tempListener.onNotificationRemoved(sbn);
            }
        }
    }

    public StatusBarNotification[] getCurAllNotifications() {
        synchronized (mNotificationListeners) {
            // Null when no NotificationListener instance exists; callers must check for it.
            if (null != NotificationListener.getInstance()) {
                return NotificationListener.getInstance().getActiveNotifications();
            } else {
                return null;
            }
        }
    }

    public void enableGetAllNotifications() {
        synchronized (mNotificationListeners) {
            // Checks only mNotificationListenerStatus, not the listener list, so it switches the
            // component on even with no listeners registered.
            if (false == mNotificationListenerStatus) {
                enableNotificationListener();
            }
        }
    }

    public void disableGetAllNotifications() {
        synchronized (mNotificationListeners) {
            // Likewise switches the component off whenever the flag is set, even while listeners
            // remain registered.
            if (true == mNotificationListenerStatus) {
                disableNotificationListener();
            }
        }
    }

    // Package Manager Callback
    @Override
    public void registerPackageChangedListener(PowerKeeperInterface.PackageManagerCallback callback) {
        mPackageManager.registerPackageChangedListener(callback);
    }

    @Override
    public void unregisterPackageChangedListener(PowerKeeperInterface.PackageManagerCallback callback) {
        mPackageManager.unregisterPackageChangedListener(callback);
    }

    @Override
    public Map getPackageUidsMap(int userHandle) {
        return mPackageManager.getPackageUidsMap(userHandle);
    }

    // CloudUpdate Callback
    @Override
    public void registerCloudUpdateListener(PowerKeeperInterface.CloudUpdateCallback callback) {
        mCloudUpdateManager.registerCloudUpdateListener(callback);
    }

    @Override
    public void unregisterCloudUpdateListener(PowerKeeperInterface.CloudUpdateCallback callback) {
        mCloudUpdateManager.unregisterCloudUpdateListener(callback);
    }

    // VpnTracker
    public boolean registerVpnStatusCallback(VpnTracker.StatusCallback callback) {
        // Both VPN register methods return true in every case.
        mVpnTracker.registerVpnStatusCallback(callback);
        return true;
    }

    public boolean unregisterVpnStatusCallback(VpnTracker.StatusCallback callback) {
        mVpnTracker.unregisterVpnStatusCallback(callback);
        return true;
    }

    public int[] getCurrentVpn() {
        return mVpnTracker.getCurrentVpn();
    }

    // IME check callback
    @Override
    public void registerIMEChangeListener(PowerKeeperInterface.IMEChangedCallback callback) {
        mIMECheckManager.registerIMEChangeListener(callback);
    }

    @Override
    public void unregisterIMEChangeListener(PowerKeeperInterface.IMEChangedCallback callback) {
        mIMECheckManager.unregisterIMEChangeListener(callback);
    }

    @Override
    public int getCurrentIME(int callerWhoNeed) {
        return mIMECheckManager.getCurrentIME(callerWhoNeed);
    }

    // Widget Check Callback
    @Override
    public void registerWidgetChangeListener(PowerKeeperInterface.WidgetChangedCallback callback) {
        mWidgetCheckManager.registerWidgetChangeListener(callback);
    }

    @Override
    public void unregisterWidgetChangeListener(PowerKeeperInterface.WidgetChangedCallback callback) {
        mWidgetCheckManager.unregisterWidgetChangeListener(callback);
    }

    @Override
    public Integer[] getCurrentWidgets(int callerWhoNeed) {
        return mWidgetCheckManager.getCurrentWidgets(callerWhoNeed);
    }

    public void registerAlarmListener(PowerKeeperInterface.AlarmHappenCallback callback) {
        mAlarmControlManager.registerAlarmHappenListener(callback);
    }

    public void unregisterAlarmListener(PowerKeeperInterface.AlarmHappenCallback callback) {
        mAlarmControlManager.unregisterAlarmHappenListener(callback);
    }

    /**
     * Fetched from the wakelock interface manager on each call.
     */
    public IWakelockManager getWakelockManagerInterface() {
        return mWakelockInterfaceManager.getWakelockManagerInterface();
    }

    @Override
    public void registerNavigatingChangedListener(PowerKeeperInterface.NavigatingChangedCallback callback) {
        mNavigatingRecognize.registerNavigatingChangedListener(callback);
    }

    @Override
    public void unregisterNavigatingChangedListener(PowerKeeperInterface.NavigatingChangedCallback callback) {
        mNavigatingRecognize.unregisterNavigatingChangedListener(callback);
    }

    @Override
    public SparseBooleanArray getNavigatingUids() {
        return mNavigatingRecognize.getNavigatingUids();
    }

    public ActiveController getActiveController() {
        return mActiveController;
    }

    public AlarmController getAlarmController() {
        return mAlarmController;
    }

    public OpRunInBackgroundManager getOpRunInBackgroundManager() {
        return mOpRunInBackgroundManager;
    }

    /**
     * Returns the same checker as getBkGroundIdleRuleChecker().
     */
    public AppRuleChecker getBgIdleRuleChecker() {
        return mBkGroundIdleRuleChecker;
    }

    public AppActiveChecker getAppActiveChecker() {
        return mAppActiveChecker;
    }

    /**
     * Null when force doze was supported at construction; the same holds for the wifi checker
     * below.
     */
    public AppRuleChecker getDataAppRuleChecker() {
        return mDataAppRuleChecker;
    }

    public AppRuleChecker getWifiAppRuleChecker() {
        return mWifiAppRuleChecker;
    }

    public AppRuleChecker getLocationAppRuleChecker() {
        return mLocationAppRuleChecker;
    }

    public AppRuleChecker getSensorAppRuleChecker() {
        return mSensorAppRuleChecker;
    }

    public AppRuleChecker getBkGroundIdleRuleChecker() {
        return mBkGroundIdleRuleChecker;
    }

    /**
     * Null unless force doze was supported at construction; the same holds for the app idle
     * checker, the device and app idle controllers and the app standby controller.
     */
    public AppRuleChecker getDeviceIdleAppRuleChecker() {
        return mDeviceIdleAppRuleChecker;
    }

    public AppRuleChecker getAppIdleAppRuleChecker() {
        return mAppIdleAppRuleChecker;
    }
 // Frozen
    public AppRuleChecker getFrozenAppRuleChecker(){
        return mFrozenAppRuleChecker;
    }
 // Frozen
 // Broadcast
    public AppRuleChecker getBroadcastRuleChecker() {
        return mBroadcastRuleChecker;
    }
 // Broadcast

    public AppRuleChecker getKillProcessAppRuleChecker() {
       return mKillProcessAppRuleChecker;
    };

    /**
     * Built only when force doze is not supported; null otherwise.
     */
    public NetworkController getNetworkController() {
        return mNetworkController;
    }

    public LocationController getLocationController(){
        return mLocationController;
    }

 // AppIdle
    public DeviceIdleController getDeviceIdleController(){
        return mDeviceIdleController;
    }

    public AppIdleController getAppIdleController(){
        return mAppIdleController;
    }

    public AppStandbyController getAppStandbyController() {
        return mAppStandbyController;
    }

    public AppClusterController getAppClusterController() {
        return mAppClusterController;
    }

    public BgIdleController getBgIdleController() {
        return mBgIdleController;
    }

    public AudioDisguiseController getAudioDisguiseController() {
        return mAudioDisguiseController;
    }
 // AppIdle

 // Frozen
    public FrozenAppController getFrozenAppController(){
        return mFrozenAppController;
    }
 // Frozen

 // AppSensor
    public SensorController getSensorController() { return mSensorAppController; }
 // AppSensor


 // AppIdle
    public BkGroundIdleController getBkGroundIdleController(){
        return mBkGroundIdleController;
    }
 // AppIdle

    public ActiveStateController getActiveStateController() {
        return mActiveStateController;
    }

    public KillProcessController getKillProcessController(){
        return mKillProcessController;
    }

 // Broadcast
    public BroadcastController getBroadcastController() {
        return mBroadcastController;
    }
 // Broadcast
    public GmsObserver getGmsObserver(){
        // Null until the feedback control service has connected.
        return mGmsObserver;
    }

    public void notifyEvent(EventMessage eventMessage) {
        // A missing frozen app controller makes the event a no-op.
        if (null != mFrozenAppController){
            mFrozenAppController.notifyEvent(eventMessage);
        }
    }

    public void notifyAMExecServiceEvent(int uid, boolean execStartService) {
        mFrozenAppController.notifyAMExecServiceEvent(uid, execStartService);
    }

    public void notifyWakeUpFrozenAppEvent(int pid) {
        mFrozenAppController.notifyWakeUpFrozenAppEvent(pid);
    }

    public boolean getAppActiveState(int uid) {
        // Reports the uid as inactive when there is no checker.
        if (null == mAppActiveChecker) {
            return false;
        }

        return mAppActiveChecker.getAppActive(uid);

    }

    @Override
    public void registerProcessDiedListener(PowerKeeperInterface.ProcessDiedCallback callback) {
        mProcessObserver.registerProcessDiedListener(callback);
    }

    @Override
    public void unregisterProcessDiedListener(PowerKeeperInterface.ProcessDiedCallback callback) {
        mProcessObserver.unregisterProcessDiedListener(callback);
    }

    /**
     * Null until the feedback control service connects, and again after it disconnects.
     */
    public IFeedbackControl getFeedbackControlManager() {
        return mFeedbackControlManager;
    }

    public TimeScheduleManager getTimeScheduleManager() {
        return mTimeScheduleManager;
    }

    public IPowerChecker getPowerCheckerManager() {
        return mPowerCheckerManager;
    }

    /**
     * The manager's view of its state machine. mPowerStateMachine holds a PowerStateMachine, which
     * the constructor and dump reach by casting.
     */
    public interface IPowerKeeperManagerCallback {
        public void enableStateMachine(boolean enable);

        public void sendEvent(IMessage event);

        public void registerStateChangedListener(PowerKeeperInterface.IStateChangedListener listener);

        public void unregisterStateChangedListener(PowerKeeperInterface.IStateChangedListener listener);

        public void notifyUpdatePowerProfile(String profile, int priority);

        public ProfileConfig getCurrentProfileConfig();

        public Looper getLooper();

        public void dump(FileDescriptor fd, PrintWriter writer, String[] args);
    }
}
