/*
 * Defines the sleep mode controller contract and the static entry points around it. init builds a
 * pad or phone controller once and publishes it through ComponentLocator slot 19. getInstance
 * reads it back from that slot, and setSleepModeSwitch uses it to flip the owner user's
 * "sleep_mode_user" setting, so both return early or null until init has registered a controller.
 * The static button flag mirrors a persisted boolean recording whether the user last turned sleep
 * mode off from the UI.
 */
package com.miui.powerkeeper.statemachine;

import android.content.Context;
import android.os.UserHandle;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Utils;

import component.ComponentLocator;
import sleep.SleepModeSupplier;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class SleepModeControllerNew {

    private static final String TAG = "power.sleep";

    public static final String SLEEP_MODE_OFF = "off";
    public static final String SLEEP_MODE_ON = "on";
    public static final String FUNC_SLEEP_REBOOT = "sleep_reboot";

    // reason code for open/close sleep mode
    public static final int REASON_CODE_USER_BY_UI = 1;
    public static final int REASON_CODE_OLD_USER_BY_UI = 2;
    public static final int REASON_CODE_EARTHQUAKE_WARNING = 3;
    public static final int REASON_CODE_OPTIMIZED_EARTHQUAKE_CLOUD = 4;

    /**
     * Settings key for the persisted copy of sUserCloseSleepModeByUIButton; setSleepModeSwitch
     * writes both together.
     */
    public static final String USER_CLOSE_SLEEP_MODE_BY_BUTTON = "userCloseSleepModeByUIButton";

    /**
     * Read once at class load for the owner user, defaulting to false, so
     * PowerKeeperApplication.getContext() must already return a context when this class is first
     * used.
     */
    public static boolean sUserCloseSleepModeByUIButton = SimpleSettings.Misc.getBooleanForUser(
            PowerKeeperApplication.getContext(),
            USER_CLOSE_SLEEP_MODE_BY_BUTTON, false , UserHandle.USER_OWNER);

    public abstract boolean isInSleep();
    public abstract void registerSleepListener(PowerKeeperInterface.SleepModeListener sleepListener);

    public abstract void unregisterSleepListener(PowerKeeperInterface.SleepModeListener sleepListener);

    public abstract void logWithsLocal(String log);

    public abstract void dump(FileDescriptor fd, PrintWriter writer, String[] args);

    public abstract void dispose();

    /**
     * Returns null when slot 19 holds no supplier (before init) or the supplier has no controller;
     * each successful call writes the controller's class name to its local log.
     */
    public static SleepModeControllerNew getInstance() {
        SleepModeControllerNew controller = null;
        SleepModeSupplier supplier = (SleepModeSupplier) ComponentLocator.get(19);
        if(supplier != null){
            controller =  supplier.getSleepModeController();
            if (controller != null) {
                controller.logWithsLocal("SleepModeControllerNew current type -> "
                        + controller.getClass().getSimpleName());
            }
        }
        return controller;
    }


    public abstract boolean getSleepModeForEarthquakeWarnFlag();

    /**
     * Builds the device's sleep mode controller once (pad or phone) and registers it as component
     * 19, where getInstance finds it. Null when the device does not support sleep mode.
     */
    public static synchronized SleepModeControllerNew init(Context context) {
        // A controller that is already registered is returned unchanged, and synchronized keeps
        // two first calls from both building and registering one.
        SleepModeControllerNew controller = getInstance();
        if (controller == null) {
            controller = miui.os.Build.IS_TABLET ? PadSleepModeController.init(context)
                    : PhoneSleepModeController.init(context);
            // A null from the pad or phone init leaves slot 19 empty, so a later init tries the
            // build again.
            if (controller != null) {
                final SleepModeControllerNew supplied = controller;
                ComponentLocator.register(19, new SleepModeSupplier() {
                    @Override
                    public SleepModeControllerNew getSleepModeController() {
                        return supplied;
                    }
                });
            }
        }
        return controller;
    }

    /**
     * Writes "sleep_mode_user" only when it differs from the request, treating a missing value as
     * on. For example, with state "on" a close request writes "off", while a second close finds
     * "off" and does nothing.
     */
    public static void setSleepModeSwitch(boolean openSleepMode, int reasonCode){
        Context context = PowerKeeperApplication.getContext();
        String sleepModeState = SimpleSettings.Misc.getStringForUser(context,
                "sleep_mode_user", SLEEP_MODE_ON, UserHandle.USER_OWNER);
        SleepModeControllerNew controller = SleepModeControllerNew.getInstance();
        if(controller == null){
            Log.d(TAG, "device don't support sleepMode");
            return;
        }

        if(openSleepMode){
            if(SLEEP_MODE_OFF.equals(sleepModeState)){
                if(SimpleSettings.Misc.putStringForUser(context,
                        "sleep_mode_user", SLEEP_MODE_ON, UserHandle.USER_OWNER)){
                    controller.logWithsLocal("ReasonCode -> " + reasonCode +" open sleep mode."
                            + "  currentSleepModeState:" + Utils.isSleepModeEnabled(context));
                }
                // Only a UI request changes the button flag, even if the write above failed; other
                // codes such as REASON_CODE_EARTHQUAKE_WARNING leave it untouched.
                if(reasonCode == REASON_CODE_USER_BY_UI){//user open for UI
                    sUserCloseSleepModeByUIButton = false;
                    SimpleSettings.Misc.putBooleanForUser(context,
                            USER_CLOSE_SLEEP_MODE_BY_BUTTON, false, UserHandle.USER_OWNER);
                    Log.d(TAG, "current sUserCloseSleepModeByUIButton : "
                            + sUserCloseSleepModeByUIButton);
                }
            }
        }else {
            if(SLEEP_MODE_ON.equals(sleepModeState)){
                if(SimpleSettings.Misc.putStringForUser(context,
                        "sleep_mode_user", SLEEP_MODE_OFF, UserHandle.USER_OWNER)){
                    controller.logWithsLocal("ReasonCode -> " + reasonCode +" close sleep mode."
                            + "  currentSleepModeState:" + Utils.isSleepModeEnabled(context));
                }
                if(reasonCode == REASON_CODE_USER_BY_UI){//user close for UI
                    sUserCloseSleepModeByUIButton = true;
                    SimpleSettings.Misc.putBooleanForUser(context,
                            USER_CLOSE_SLEEP_MODE_BY_BUTTON, true, UserHandle.USER_OWNER);
                    Log.d(TAG, "current sUserCloseSleepModeByUIButton : "
                            + sUserCloseSleepModeByUIButton);
                }
            }
        }
    }
}
