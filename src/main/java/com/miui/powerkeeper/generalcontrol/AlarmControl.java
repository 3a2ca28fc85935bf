/*
 * Pushes alarm-restriction policies to the whetstone.activity service. applyAlarmControl reads a
 * resource array of alarm types and validates it into the static mDefaultRestrictAlarmTypes. It
 * then sends one default AlarmPolicy built from those types, followed by mAlarmPolicy when that is
 * non-null. disable sends an empty policy array with the second flag set to true. Each call looks
 * the service up again, skips the call when the service is absent, and logs a RemoteException
 * instead of throwing it.
 */
package com.miui.powerkeeper.generalcontrol;

import android.app.AlarmManager;
import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.miui.powerkeeper.R;
import com.miui.whetstone.AlarmPolicy;
import com.miui.whetstone.server.IWhetstoneActivityManager;

public class AlarmControl {

    private static final String TAG = "AlarmControl";

    private static final boolean debug = true;
    private Context mContext = null;
    /**
     * Static, so every instance shares it. Each constructor resets it to null, so generatePolicies
     * must run before the value means anything.
     */
    public static int[] mDefaultRestrictAlarmTypes = null;
    private AlarmPolicy[] mAlarmPolicy = null;
    public AlarmControl(Context context) {
        mContext = context;
        mAlarmPolicy = null;
        mDefaultRestrictAlarmTypes = null;
    }

    /**
     * Validation is all-or-nothing. The accepted range is RTC_WAKEUP (0) through ELAPSED_REALTIME
     * (3), so an array such as {0, 2, 5} stops at 5 and leaves the field null instead of keeping 0
     * and 2. An empty array passes and is stored as it is.
     */
    private void generatePolicies() {
        int[] types = mContext.getResources().getIntArray(
                R.array.default_restrict_alarm_policy);

        for (int type : types) {
            if (type < AlarmManager.RTC_WAKEUP ||
                    type > AlarmManager.ELAPSED_REALTIME) {
                Log.d(TAG,"the alarm policy config have invalid value: " + type);
                mDefaultRestrictAlarmTypes = null;
                return;
            }
        }
        mDefaultRestrictAlarmTypes = types;
    }

    /**
     * Order matters: generatePolicies must fill the types before setDefaultRestrictAlarm builds
     * the default policy from them.
     */
    public void applyAlarmControl() {
        generatePolicies();
        setDefaultRestrictAlarm();
        setAppAlarmPolicy();
    }

    public void disable() {
        try {
            IWhetstoneActivityManager wam = IWhetstoneActivityManager.Stub.asInterface(
                    ServiceManager.getService("whetstone.activity"));
            if (wam != null) {
                //clear the alarm policy
                AlarmPolicy[] policies = new AlarmPolicy[0];
                wam.getPowerKeeperPolicy().setAlarmPolicy(policies, true);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "IWhetstoneActivityManager work abnormal");
        }
    }

    public void setDefaultRestrictAlarm() {

        try {
            IWhetstoneActivityManager wam = IWhetstoneActivityManager.Stub.asInterface(
                    ServiceManager.getService("whetstone.activity"));
            // The policy is built before the null check on wam and carries whatever
            // generatePolicies left, including null.
            AlarmPolicy[] policies = new AlarmPolicy[]{
                    new AlarmPolicy(-10, mDefaultRestrictAlarmTypes)};
            if (wam != null) {
                wam.getPowerKeeperPolicy().setAlarmPolicy(policies, false);
                Log.d(TAG,"called setAlarmPolicy()");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "IWhetstoneActivityManager work abnormal");
        }

        setAppAlarmPolicy();
    }

    public void setAppAlarmPolicy() {
        try {
            IWhetstoneActivityManager wam = IWhetstoneActivityManager.Stub.asInterface(
                    ServiceManager.getService("whetstone.activity"));
            if (wam != null && mAlarmPolicy != null) {
                wam.getPowerKeeperPolicy().setAlarmPolicy(mAlarmPolicy, false);
                Log.d(TAG,"called setAlarmPolicy()");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "IWhetstoneActivityManager work abnormal");
        }
    }


}
