package com.miui.powerkeeper;

import com.miui.powerkeeper.statemachine.PowerStateMachine$PowerState;

/**
 * Both methods receive the PowerState being entered or exited.
 */
public interface PowerKeeperInterface$IStateChangedListener {
        void onStateEnter(PowerStateMachine$PowerState state);

        void onStateExit(PowerStateMachine$PowerState state);
    }
