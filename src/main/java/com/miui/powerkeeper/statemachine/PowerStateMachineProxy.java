/*
 * Fronts a single PowerStateMachine. On creation, and whenever the "power_statemachine" setting
 * changes, it starts PowerStateMachineService with an enable or disable action chosen by isAllow.
 * Events are forwarded as messages to the machine that setPowerStateMachine supplies, while type
 * 4013 re-runs the enable decision. init must run exactly once before getInstance.
 */
package com.miui.powerkeeper.statemachine;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.UserHandle;
import android.util.Log;

import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Utils;

public class PowerStateMachineProxy {
    private static final String TAG = "PowerStateMachine";
    /**
     * Volatile so getInstance sees the instance that init published under the class lock.
     */
    private static volatile PowerStateMachineProxy sInstance;
    /**
     * Null until setPowerStateMachine runs; sendEvent and isGameModeApp both check for that.
     */
    private PowerStateMachine mPowerStateMachine;

    private PowerStateMachineProxy() {
        changePowerStateMachine();
        registerContentResolver();
    }

    /**
     * Sends a start-service intent for the owner user on every call, even when the decision is
     * unchanged.
     */
    private void changePowerStateMachine() {
        boolean isAllow = isAllow();
        Log.d(TAG, "updateSmEnableState isAllow=" + isAllow);
        Intent intent = new Intent();
        intent.setClass(Utils.APP_CONTEXT, PowerStateMachineService.class);
        intent.setAction(isAllow ? "enable_machine" : "disable_machine");
        Utils.APP_CONTEXT.startServiceAsUser(intent, UserHandle.OWNER);
    }

    public static PowerStateMachineProxy getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("PowerStateMachineProxy.getInstance() can't be called before init()");
        }
        return sInstance;
    }

    public static synchronized PowerStateMachineProxy init() {
        if (sInstance != null) {
            throw new RuntimeException("PowerStateMachineProxy.init() should only be called once");
        }
        sInstance = new PowerStateMachineProxy();
        return sInstance;
    }

    /**
     * The config is checked first, and the service lookup runs only when the config is on.
     */
    private boolean isAllow() {
        String errorReason;
        if(!isConfigOn()){
            errorReason = "isAllow isConfigOn false";
        }else if(!Utils.isSystemServiceExists("miui.whetstone.power")){
            errorReason = "isAllow miui.whetstone.power not exist";
        } else {
           return true;
        }
        Log.d(TAG, errorReason);
        return false;
    }

    /**
     * An absent setting counts as on; otherwise only "true", in any case, enables it, so "1" gives
     * false.
     */
    private boolean isConfigOn(){
        String needEnableSm = SimpleSettings.Misc.getString(Utils.APP_CONTEXT, "power_statemachine");
        if(needEnableSm == null){
            return true;
        }
        return Boolean.parseBoolean(needEnableSm);
    }

    /**
     * Returns false before init. An existing ThermalSwitchHandler decides alone; otherwise primary
     * state ids 9 and 13 count as game.
     */
    public static boolean isGameModeApp(String packageName) {
        if (packageName == null || packageName.isEmpty() || sInstance == null) {
            return false;
        }
        ThermalSwitchHandler thermalSwitchHandler = ThermalSwitchHandler.getInstance();
        if (thermalSwitchHandler != null) {
            return thermalSwitchHandler.isGameModeApp(packageName);
        }
        if (sInstance.mPowerStateMachine == null) {
            return false;
        }
        PowerStateMachine.PowerState powerState = sInstance.mPowerStateMachine.getPrimaryState(packageName);
        if (powerState == null) {
            return false;
        }
        // game state ids
        return powerState.mId == 9
                || powerState.mId == 13;
    }

    private void registerContentResolver(){
        // With a null handler, onChange runs on a binder thread rather than a looper.
        ContentObserver cloudChangeObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changePowerStateMachine();
            }
        };
        Utils.APP_CONTEXT.getContentResolver().registerContentObserver(
                SimpleSettings.Misc.getUriFor("power_statemachine"),false,cloudChangeObserver);
    }

    public void sendEvent(int type, Object arg) {
        // state machine config changed
        if(type == 4013){
            changePowerStateMachine();
            return;
        }
        // The field is copied once so the null check and the send use the same reference.
        PowerStateMachine machine = mPowerStateMachine;
        if(machine != null){
            machine.sendMessage(machine.obtainMessage(type,arg));
        }
    }

    void setPowerStateMachine(PowerStateMachine machine) {
        mPowerStateMachine = machine;
    }
}
