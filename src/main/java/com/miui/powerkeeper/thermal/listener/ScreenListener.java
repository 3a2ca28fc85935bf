/*
 * Maps screen events from the events aggregator to 98 or 99. init looks up the keyguard service,
 * the window manager binder and, by reflection, its isKeyguardOccluded method. It then registers
 * for screen off, screen on and user present events. For event -4 the keyguard is checked. The
 * state starts at 98.
 */
package com.miui.powerkeeper.thermal.listener;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.ServiceManager;
import android.view.IWindowManager;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.AutoRegister;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.thermal.ScenarioManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

/*
 * Listens for screen on / off and user present events.
 * */
public class ScreenListener extends ElementListener {
    private KeyguardManager mKeyguardManager;
    private IWindowManager mWindowManager;
    /**
     * Found by reflection in init. If the lookup fails it stays null, and isKeyguardOccluded then
     * returns false.
     */
    private Method mIsKeyguardOccludedMethod;

    /**
     * Returns false when the window manager or the method is missing, or when the call throws. A
     * thrown exception's stack trace is logged to the scenario history.
     */
    private boolean isKeyguardOccluded() {
        if (mWindowManager != null && mIsKeyguardOccludedMethod != null) {
            try {
                return (Boolean) mIsKeyguardOccludedMethod.invoke(mWindowManager, (Object[]) null);
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                ScenarioManager.getHistory().log(errors.toString());
                return false;
            }
        }
        return false;
    }

    @Override
    public void elementChanged(int eventId, Object obj, int arg1, int arg2) {
        // Event ids not listed below keep the inherited current state, which is still passed to
        // modifyCurrentState.
        int state = mCurrentState;
        switch (eventId) {
            case -7:
                state = 98;
                break;
            case -5:
                state = 99;
                break;
            case -4:
                // Example: a locked keyguard covered by an occluding window gives 98, a locked and
                // uncovered keyguard gives 99, and an unlocked one gives 98.
                if (isKeyguardOccluded() || !mKeyguardManager.isKeyguardLocked()) {
                    state = 98;
                } else {
                    state = 99;
                }
                break;
        }
        modifyCurrentState(state);
    }

    @Override
    void init() {
        try {
            mKeyguardManager = (KeyguardManager) AutoRegister.getContext().getSystemService(Context.KEYGUARD_SERVICE);
            mWindowManager = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
            // A failure in any of these lookups is only logged, and the event registrations below
            // still run.
            mIsKeyguardOccludedMethod = IWindowManager.class.getDeclaredMethod("isKeyguardOccluded");
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ScenarioManager.getHistory().log(errors.toString());
        }
        EventsAggregator mEventsAggregator = PowerKeeperManager.getInstance()
                .getEventsAggregator();
        mEventsAggregator.registerForScreenOff(mElementHandler, null);
        mEventsAggregator.registerForScreenOn(mElementHandler, null);
        mEventsAggregator.registerForUserPresent(mElementHandler, null);
    }

    @Override
    public int initCurrentState() {
        return 98;
    }
}
