/*
 * Translates power-state entries into controller transitions: id 1 queues the idle start, id 2
 * changes nothing, and any other id queues the unlock stop. Exits are only logged, in debug
 * builds.
 */
package com.miui.powerkeeper.notificationcontroller;

import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface.IStateChangedListener;
import com.miui.powerkeeper.statemachine.PowerStateMachine.PowerState;

class ControllerStateListener implements IStateChangedListener {

    final FirstNotificationController controller;

    ControllerStateListener(FirstNotificationController controller) {
        this.controller = controller;
    }

    @Override
    public void onStateEnter(PowerState state) {
        if (FirstNotificationController.DEBUG)
            Log.d(FirstNotificationController.TAG, "onStateEnter: powerModeId = " + state.getId());

        // Example: a move from state 1 to state 2 keeps restriction running; only entering an id
        // other than 1 or 2 stops it.
        if (state.getId() == 1) {
            controller.transitionToIdleState();
        } else if (state.getId() != 2) {
            controller.transitionToUnlockState();
        }
    }

    @Override
    public void onStateExit(PowerState state) {

        if (FirstNotificationController.DEBUG)
            Log.d(FirstNotificationController.TAG, "onStateExit: powerModeId = " + state.getId());
    }

}
