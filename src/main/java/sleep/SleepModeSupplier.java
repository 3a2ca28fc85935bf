package sleep;

import com.miui.powerkeeper.statemachine.SleepModeControllerNew;

/**
 * Component 19 of component.ComponentLocator: hands out the device's sleep mode controller.
 */
public interface SleepModeSupplier {
    SleepModeControllerNew getSleepModeController();
}
