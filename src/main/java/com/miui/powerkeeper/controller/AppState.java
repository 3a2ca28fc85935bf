/*
 * Holds one uid's policy, background delay, running state and published property bits for
 * ActiveStateController, which creates it through getAppStateLocked and reads and writes its
 * fields directly under its lock. setParam and getParam convert the policy bundle to and from
 * milliseconds. backupParam and compareParam let the controller detect a real policy change.
 */
package com.miui.powerkeeper.controller;

import android.os.Bundle;

class AppState {
    final static long DEFAULT_PERIOD_MS_AFTER_BACKGROUND = 0;
    final ActiveStateController controller;
    int uid;
    int appRunningState;
    int policy;
    /**
     * In milliseconds: 0 times out at once, and -1 means staying in timer without a timeout
     * message while the screen is on.
     */
    long periodMsAfterBackground; /* ms after background */
    int property;
    /**
     * Last property value written to the provider. It starts at 0, so a property that is still 0
     * is never written.
     */
    int property_record;

    public AppState(ActiveStateController controller, int uid) {
        this.controller = controller;
        this.uid = uid;
        // New states start timed out, so a uid is foreground only after a foreground event or a
        // screen-on check.
        this.appRunningState = ActiveStateController.STATE_BACKGROUND_TIMEOUT;
        clearParam();
    }

    void clearParam() {
        this.policy = ActiveStateController.POLICY_CONTROL_DISABLE_ALWAYS;
        this.periodMsAfterBackground = DEFAULT_PERIOD_MS_AFTER_BACKGROUND;
        this.property_record = 0;
        this.property = 0;
    }

    void setParam(Bundle bundle) {
        this.policy = bundle.getInt(ActiveStateController.KEY_POLICY, ActiveStateController.POLICY_CONTROL_DISABLE_ALWAYS);
        this.periodMsAfterBackground = DEFAULT_PERIOD_MS_AFTER_BACKGROUND;
        if (this.policy == ActiveStateController.POLICY_CONTROL_WITH_DELAY) {
            if (bundle.containsKey(ActiveStateController.KEY_DELAY_PERIOD_MINUTE)) {
                // Minutes become milliseconds in int arithmetic, so 5 gives 300000 and any
                // negative result is stored as -1. Only WITH_DELAY reads this key, and a missing
                // KEY_POLICY means DISABLE_ALWAYS.
                this.periodMsAfterBackground = bundle.getInt(ActiveStateController.KEY_DELAY_PERIOD_MINUTE)*60*1000;
            }
            if (this.periodMsAfterBackground < 0) {
                this.periodMsAfterBackground = -1;
            }
        }
    }

    Bundle getParam() {
        Bundle bundle = new Bundle();
        bundle.putInt(ActiveStateController.KEY_POLICY, this.policy);
        if (this.periodMsAfterBackground<0) {
            bundle.putInt(ActiveStateController.KEY_DELAY_PERIOD_MINUTE, -1);
        }else {
            // Converts back in whole minutes, so 300000 ms reads as 5.
            bundle.putInt(ActiveStateController.KEY_DELAY_PERIOD_MINUTE, (int)(this.periodMsAfterBackground/(60*1000)));
        }
        return bundle;
    }

    AppState backupParam() {
        // The copy gets fresh defaults for state and property; only policy and delay are carried
        // over for compareParam.
        AppState copy = new AppState(this.controller,this.uid);
        copy.policy = this.policy;
        copy.periodMsAfterBackground = this.periodMsAfterBackground;
        return copy;
    }

    boolean compareParam(AppState app) {
        return this.policy == app.policy && this.periodMsAfterBackground == app.periodMsAfterBackground;
    }

    void setStateToFOREGROUND() {
        this.appRunningState = ActiveStateController.STATE_FOREGROUND;
    }

    void setStateToBACKGROUNDTIMEOUT() {
        this.appRunningState = ActiveStateController.STATE_BACKGROUND_TIMEOUT;
    }

    void resetStateToBACKGROUNDINTIMER() {
        this.appRunningState = ActiveStateController.STATE_BACKGROUND_IN_TIMER;
    }
}
