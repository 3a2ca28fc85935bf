package com.miui.powerkeeper;

import com.miui.powerkeeper.statemachine.PowerStateMachine.PowerState;

/**
 * Both methods receive the PowerState being entered or exited.
 */
public interface PowerKeeperInterface$IStateChangedListener {
        void onStateEnter(PowerState state);

        void onStateExit(PowerState state);
    }
