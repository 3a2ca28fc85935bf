/*
 * Switches the platform network service discovery service off while the doze scenario is active,
 * and back on when that scenario ends or the screen turns on. onEnable looks up the doze scenario
 * and NsdManager, registers a scenario callback built on the inherited mHandler, and listens for
 * screen-on broadcasts. onDisable undoes both registrations. Scenario changes become messages
 * whose what is the scenario code and whose arg1 is 1 on enter and 0 on exit. onHandleMessage
 * dispatches them: code 17 drives setNsdEnabled and code 18 is only logged.
 */
package com.miui.powerkeeper.resource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.os.Message;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.scenario.DozeModeScenario;
import com.miui.powerkeeper.scenario.MultiScenarioBackGroundService;

public class MdnsResource extends Resource{
    private static final String TAG = "MultiScenario.MdnsResource";
    /**
     * Fetched in onEnable and used as the target of the reflective call in setNsdEnabled.
     */
    private NsdManager mNSDManager;

    public DozeModeScenario mDozeModeScenario;

    private ScenarioChangedListener mScenarioChangedListener;
    private PowerKeeperInterface.ScenarioChangedCallback mScenarioChangedCallback;

    /**
     * Guards registerToScenario and unRegisterToScenario, so the callback is added to and removed
     * from the doze scenario at most once per registration.
     */
    private boolean mRegisterToScenario = false;

    /**
     * True between onEnable and onDisable. It keeps a second onEnable from registering the
     * receiver and callback twice, and keeps onDisable from unregistering a receiver that was
     * never registered, which Context.unregisterReceiver rejects with IllegalArgumentException.
     */
    private boolean mRegistered = false;

    public MdnsResource(Context context) {
        super(context);
    }

    public MdnsResource(Context context, String name) {
        super(context, name);
    }

    /**
     * Screen on re-enables discovery unconditionally, even if the doze exit message has not been
     * handled yet; other actions are ignored.
     */
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                setNsdEnabled(true);
            }
        }
    };

    private class ScenarioChangedListener implements PowerKeeperInterface.IScenarioChangedListener {
        @Override
        public void onScenarioChanged(boolean enter, int scenario) {
            Log.d(TAG, ": onScenarioChanged");
            // Taken from the Message pool; for codes other than 17 and 18 it is dropped without
            // being sent.
            Message message = Message.obtain();
            switch(scenario) {
                case 17:
                    message.what = 17;
                    break;
                case 18:
                    message.what = 18;
                    break;
                default:
                    return;
            }
            // Example: leaving scenario 17 sends what 17 with arg1 0, which onHandleMessage routes
            // to handleDozeModeChange and so to setNsdEnabled(true).
            message.arg1 = enter? 1 : 0;
            mHandler.sendMessage(message);
        }
    }

    private void handleDozeModeChange(int enter) {
        Log.d(TAG, ": handle doze mode change");
        // mDNS is disabled while in doze mode and enabled again on leaving it
        if(enter == 1) {
            setNsdEnabled(false);
        } else {
            setNsdEnabled(true);
        }
    }

    /**
     * NsdManager.setEnabled is hidden and gone after Android 11, so it is called through
     * reflection where the platform still has it.
     */
    private void setNsdEnabled(boolean enabled) {
        Log.d(TAG, ": set nsd enabled=" + enabled);
        try {
            // The method is looked up on every call. Any lookup, access or invocation failure
            // falls under ReflectiveOperationException and is only logged, so callers never see
            // it.
            NsdManager.class.getMethod("setEnabled", boolean.class).invoke(mNSDManager, enabled);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, ": setEnabled not available: " + e);
        }
    }

    private void handleSleepModeChange(int enter) {
        Log.d(TAG, ": handle sleep mode change, do nothing now");
    }

    private void registerToScenario() {
        if(mRegisterToScenario) {
            return;
        }

        mScenarioChangedListener = new ScenarioChangedListener();
        // mHandler must already exist here; Resource.enable creates it before calling onEnable.
        mScenarioChangedCallback = new PowerKeeperInterface.ScenarioChangedCallback(mHandler, mScenarioChangedListener);
        mDozeModeScenario.registerScenarioChangedListener(mScenarioChangedCallback);

        mRegisterToScenario = true;
    }

    private void unRegisterToScenario() {
        if(!mRegisterToScenario) {
            return;
        }

        mDozeModeScenario.unregisterScenarioChangedListener(mScenarioChangedCallback);

        mRegisterToScenario = false;
    }

    @Override
    public void onDisable() {
        Log.d(TAG, ": onDisable");
        if(mRegistered) {
            unRegisterToScenario();
            mRegistered = false;
            mContext.unregisterReceiver(mScreenReceiver);
        }
    }

    @Override
    public void onEnable() {
        Log.d(TAG, ": onEnable");
        if(!mRegistered) {
            // Looked up before registerToScenario, which dereferences it.
            mDozeModeScenario = MultiScenarioBackGroundService.getDozeModeScenario();
            mNSDManager = (NsdManager)mContext.getSystemService(Context.NSD_SERVICE);

            registerToScenario();
            mRegistered = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            mContext.registerReceiver(mScreenReceiver, filter);
        }
    }

    @Override
    public void onHandleMessage(Message message) {
        Log.d(TAG, ": onHandleMessage");
        switch(message.what) {
            case 17:
                handleDozeModeChange(message.arg1);
                break;
            case 18:
                handleSleepModeChange(message.arg1);
                break;
            default:
                break;
        }
    }
}
