/*
 * Registers one shared receiver for the normal and factory customer power actions, and on each
 * matching broadcast runs the customer power check in the mode that matches the action. register
 * must run before broadcasts are expected; unregister clears the instance, so a later register
 * creates a new one.
 */
package com.miui.powerkeeper.customerpower;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Receives the customer power check broadcasts and starts the check.
 */

public class CustomerPowerReceiver extends BroadcastReceiver {

    private static final String TAG = CustomerPowerConstant.TAG + CustomerPowerReceiver.class.getSimpleName();

    /**
     * Passed as the broadcastPermission to registerReceiver, so only senders that hold this
     * permission can reach the receiver.
     */
    private static final String CP_PERMISSION = "com.miui.powerkeeper.permission.CUSTOMER_POWER";

    private static CustomerPowerReceiver sInstance;

    public static void register(Context context) {
        synchronized (CustomerPowerReceiver.class) {
            if (sInstance == null) {
                sInstance = new CustomerPowerReceiver();
            }
        }

        IntentFilter intentFilter = new IntentFilter(CustomerPowerConstant.ACTION_CUSTOMER_POWER);
        // The same instance is registered once per action, so the single unregisterReceiver call
        // in unregister removes both; only creating the instance is guarded by the class lock, not
        // the registration.
        context.registerReceiver(sInstance, intentFilter, CP_PERMISSION, null);
        IntentFilter factoryIntentFilter = new IntentFilter(CustomerPowerConstant.ACTION_FACTORY_CUSTOMER_POWER);
        context.registerReceiver(sInstance, factoryIntentFilter, CP_PERMISSION, null);
    }

    public static void unregister(Context context) {
        synchronized (CustomerPowerReceiver.class) {
            if (sInstance != null) {
                context.unregisterReceiver(sInstance);
                sInstance = null;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        if (intent == null) {
            Log.d(TAG, "customer power info intent is null");
            return;
        }

        Log.d(TAG, "customer power info intent action is " + intent.getAction());

        CustomerPowerCheck customerPowerCheck = new CustomerPowerCheck(context);
        int CustomerPowerCheckMode;
        /**
         * outputFinalResult : write resultFile
         */
        if (CustomerPowerConstant.ACTION_CUSTOMER_POWER.equals(intent.getAction())) {
            CustomerPowerCheckMode = CustomerPowerConstant.CUSTOMER_POWER_MODE_NORMAL;

        } else if (CustomerPowerConstant.ACTION_FACTORY_CUSTOMER_POWER.equals(intent.getAction())) {
            CustomerPowerCheckMode = CustomerPowerConstant.CUSTOMER_POWER_MODE_FACTORY;

        }else {
            return;
        }
        // Runs the check inside onReceive with null as the first argument; mode is 0 for the
        // normal action and 1 for the factory action, and any other action has already returned.
        customerPowerCheck.outputFinalResult(null, CustomerPowerCheckMode);



    }
}
