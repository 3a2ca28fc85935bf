/*
 * Builds the device's power-management controllers when the service is created, runs their
 * handlers on one shared background thread, and releases them again in onDestroy. Start commands
 * carrying ENABLE_MACHINE or DISABLE_MACHINE attach or release the state machine owned by
 * PowerKeeperManager and publish it through PowerStateMachineProxy. Cloud parameter updates reach
 * the handlers through a static hook that needs no service instance. Dump output is forwarded to
 * each held component that is non-null. The methods dump, onCreate, onStartCommand and onDestroy
 * return early outside the owner user.
 */
package com.miui.powerkeeper.statemachine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;
import android.util.ArrayMap;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.powerchecker.TxPowerChecker;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import feature.FeatureSwitch;

import org.json.JSONObject;

public class PowerStateMachineService extends Service {
    private static final String TAG = "PowerStateMachine";
    public static final String ENABLE_MACHINE = "enable_machine";
    public static final String DISABLE_MACHINE = "disable_machine";

    /**
     * Static, so every service instance and every caller of getThread shares one looper; it is
     * created on first use.
     */
    private static HandlerThread sThread;
    private PowerStateMachine mPowerStateMachine;
    private TxPowerChecker mTxPowerChecker;
    private VolteSettingController mVolteSettingController;
    private SleepModeController mSleepModeController;
    private SleepModeControllerNew mSleepModeControllerNew;
    private NonUiModeController mNonUiModeController;
    private CallStateReceiver mCallStateReceiver;
    private FKVideoReceiver mFKVideoReceiver;
    private ExtremePowerController mExtremePowerController;
    private TouchController mTouchController;

    /**
     * Starts the thread at most once with priority 0; the caller must hold the class lock, which
     * getThread provides by being static synchronized, so two concurrent first calls cannot start
     * two threads.
     */
    private static void ensureThreadLocked() {
        if (sThread == null) {
            sThread = new HandlerThread(TAG, 0);
            sThread.start();
        }
    }

    public static synchronized HandlerThread getThread() {
        ensureThreadLocked();
        return sThread;
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Outside the owner user nothing was built, so nothing is printed.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            return;
        }

        // Only a single "-fpsconfig" argument on a debuggable build takes this path; it prints the
        // per-package frame-rate map and skips all other output, while any other arguments fall
        // through and are passed on to each component.
        if (args != null && args.length == 1 && args[0] != null && args[0].equals("-fpsconfig")
                && Build.IS_DEBUGGABLE) {
            ArrayMap<String, Integer> fpsconfig = DisplayFrameSetting.getPkgFpsConfig();
            writer.println("fpsconfig size=" + fpsconfig.size() + " " + fpsconfig);
            return;
        }

        // Each field may be null here: the machine exists only after ENABLE_MACHINE, only one of
        // the two sleep controllers is built, and the non-UI controller depends on feature
        // support.
        if (mPowerStateMachine != null) {
            mPowerStateMachine.dump(fd, writer, args);
        }

        if (mTxPowerChecker != null) {
            mTxPowerChecker.dump(fd, writer, args);
        }

        if (mVolteSettingController != null) {
            mVolteSettingController.dump(fd, writer, args);
        }

        if (mSleepModeController != null) {
            mSleepModeController.dump(fd, writer, args);
        }

        if (mSleepModeControllerNew != null) {
            mSleepModeControllerNew.dump(fd, writer, args);
        }

        if (mNonUiModeController != null) {
            mNonUiModeController.dump(fd, writer, args);
        }

        if (mExtremePowerController != null) {
            mExtremePowerController.dump(fd, writer, args);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface, so clients drive the service through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stopping before any controller is built leaves onDestroy nothing to release, which is
        // why it repeats the same user check.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            stopSelf();
            return;
        }
        Log.i(TAG, "onCreate()");

        mVolteSettingController = new VolteSettingController(PowerStateMachineService.this);
        // Registered under notifier id 0; onDestroy unregisters with the same id, so both calls
        // must change together.
        PowerKeeperManager.getInstance(PowerStateMachineService.this).getTimeScheduleManager()
                .registerNotifier(0, mVolteSettingController);

        mTxPowerChecker = new TxPowerChecker(PowerStateMachineService.this);
        mSleepModeControllerNew = SleepModeControllerNew.init(this);
        // the old sleep controller serves devices without the new one
        if (mSleepModeControllerNew == null) {
            mSleepModeController = new SleepModeController(this);
        }
        if (NonUiModeController.featureSupport()) {
            mNonUiModeController = new NonUiModeController(this,
                    PowerKeeperManager.getInstance(this).getEventsAggregator());
        }

        // The controllers run on this service's thread; each init returns null where the device
        // gate in its code is off.
        Looper looper = getThread().getLooper();
        // One aggregator instance is shared by the receivers and controllers below, so they all
        // see the same event stream.
        EventsAggregator eventsAggregator = PowerKeeperManager.getInstance(this).getEventsAggregator();
        mCallStateReceiver = new CallStateReceiver(this, eventsAggregator);
        mFKVideoReceiver = new FKVideoReceiver(this, eventsAggregator);
        mExtremePowerController = new ExtremePowerController(this, eventsAggregator);
        ExtremeScenarioAwareHandler.init(this, looper);
        PowerScheduleController.init(this, looper);
        MiawareBcasHandler.init(this, looper);
        DebugLabelSetting.init(this, looper);
        CastingHandler.init(this, looper);
        CpuDdrHandler.init(this, looper);
        NoiseCpuHandler.init(this, looper);
        DisplayBcbcHandler.init(this, looper);
        DisplayCabcHandler.init(this, looper);
        DisplayDfpsHandler.init(this, looper);
        DisplayStandardVideoHandler.init(this, looper);
        DisplayFrameSetting.init(this, looper);
        DynamicTurboPowerHandler.init(this, looper);
        PowerModeHandler.init(this, looper);
        if (FeatureSwitch.isEnabled()) {
            PowerSaveModeHandler.init(this, looper);
        }
        SocOptimizationHandler.getInstance(this, looper);
        ThermalIECHandler.init(this, looper);
        ThermalSwitchHandler.init(this, looper);
        // Created before the listener is registered, because the listener's callback reads this
        // field.
        mTouchController = new TouchController(this);
        // the touch panel active time follows the power state
        PowerKeeperManager.getInstance(this).registerStateChangedListener(
                new PowerKeeperInterface.IStateChangedListener() {
                    @Override
                    public void onStateEnter(final PowerStateMachine.PowerState state) {
                        // The state change is posted to the touch controller instead of being
                        // handled on the thread that delivers the callback.
                        mTouchController.post(() -> mTouchController.setOrResetTPActiveTime(state));
                    }

                    @Override
                    public void onStateExit(PowerStateMachine.PowerState state) {
                    }
                });
        SatelliteTelephonyController.getInstance();
        UnactiveMusicAppHandler.init(this, looper);
        XiaobaiTestMonitor.init();
        // Passing null makes the handler reapply the last stored cloud policy, so a policy set
        // before a restart takes effect again at startup.
        ResolutionPolicyHandler.updateResolutionIfNeeded(null, this);
    }

    /**
     * Cloud hook: hands the cloud parameters to each controller, which keeps the keys it owns.
     */
    public static void onCloudFunctionUpdated(Context context, JSONObject parameters) {
        // Every handler receives the same parameters object in this order; the method is static,
        // so it works whether or not a service instance is running.
        CpuDdrHandler.onCloudFunctionUpdated(context, parameters);
        NoiseCpuHandler.onCloudFunctionUpdated(context, parameters);
        DisplayBcbcHandler.onCloudFunctionUpdated(context, parameters);
        DisplayCabcHandler.onCloudFunctionUpdated(context, parameters);
        DisplayDfpsHandler.onCloudFunctionUpdated(context, parameters);
        DisplayStandardVideoHandler.onCloudFunctionUpdated(context, parameters);
        DisplayFrameSetting.onCloudFunctionUpdated(context, parameters);
        DynamicTurboPowerHandler.onCloudFunctionUpdated(context, parameters);
        PowerModeHandler.onCloudFunctionUpdated(context, parameters);
        PowerSaveModeHandler.onCloudFunctionUpdated(context, parameters);
        SocOptimizationHandler.onCloudFunctionUpdated(context, parameters);
        ThermalSwitchHandler.onCloudFunctionUpdated(context, parameters);
        SatelliteTelephonyController.onCloudFunctionUpdated(context, parameters);
        ResolutionPolicyHandler.onCloudFunctionUpdated(context, parameters);
        XiaobaiTestMonitor.onCloudUpdate(context, parameters);
    }

    @Override
    public void onDestroy() {
        // A non-owner instance built nothing in onCreate, so it only calls the superclass.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            super.onDestroy();
            return;
        }
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        // The machine is unpublished from the proxy before it is destroyed, so proxy callers stop
        // reaching it first.
        PowerStateMachineProxy.getInstance().setPowerStateMachine(null);
        // Matches the registration in onCreate with the same id 0.
        PowerKeeperManager.getInstance(PowerStateMachineService.this).getTimeScheduleManager()
                .unregisterNotifier(0, mVolteSettingController);

        if (mPowerStateMachine != null) {
            mPowerStateMachine.destroy();
        }

        if (mTxPowerChecker != null) {
            mTxPowerChecker.destroy();
        }

        if (mVolteSettingController != null) {
            mVolteSettingController.destroy();
        }

        // Only one of the two sleep controllers is non-null, since onCreate builds the old one
        // only when the new one's init returns null.
        if (mSleepModeController != null) {
            mSleepModeController.dispose();
        }

        if (mSleepModeControllerNew != null) {
            mSleepModeControllerNew.dispose();
        }

        if (mNonUiModeController != null) {
            mNonUiModeController.dispose();
        }

        if (mExtremePowerController != null) {
            mExtremePowerController.dispose();
        }

        if (mTouchController != null) {
            mTouchController.destroy();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A non-owner instance stops itself but still returns START_STICKY.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            stopSelf();
            return START_STICKY;
        }

        // After a sticky restart the system delivers a null intent, which is ignored here and
        // leaves the machine detached until ENABLE_MACHINE arrives.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(ENABLE_MACHINE)) {
                // A repeated ENABLE_MACHINE is a no-op while a machine is held.
                if (mPowerStateMachine == null) {
                    // PowerKeeperManager owns the one machine; a new machine starts enabled
                    mPowerStateMachine = (PowerStateMachine) PowerKeeperManager
                            .getInstance(PowerStateMachineService.this).getPowerStateMachine();
                    mPowerStateMachine.enableStateMachine(true);
                    PowerStateMachineProxy.getInstance().setPowerStateMachine(mPowerStateMachine);
                }
            } else if (intent.getAction().equals(DISABLE_MACHINE)) {
                if (mPowerStateMachine != null) {
                    // Same order as onDestroy: unpublish, destroy, then clear the field so a later
                    // ENABLE_MACHINE fetches the machine from the manager again.
                    PowerStateMachineProxy.getInstance().setPowerStateMachine(null);
                    mPowerStateMachine.destroy();
                    mPowerStateMachine = null;
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
