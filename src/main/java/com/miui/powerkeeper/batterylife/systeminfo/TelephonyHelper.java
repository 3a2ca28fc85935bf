/*
 * Wraps the TelephonyManager obtained from a context. It gives the line-1 number and whether the
 * phone is idle: with BLUtils.isFlagSupport(2) false, isIdle reports idle without querying,
 * otherwise it compares the call state with CALL_STATE_IDLE. registerListen and unregisterListen
 * attach and detach the mListener call-state listener.
 */
package com.miui.powerkeeper.batterylife.systeminfo;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.miui.powerkeeper.batterylife.BLUtils;

/**
 * The class helps to get info and listen to callstate changes from {@link TelephonyManager}
 */
public class TelephonyHelper {
    public static final String TAG = "BL-TelephonyHelper";

    /**
     * The callback only defers to the base class, so registering it changes no state kept here.
     */
    PhoneStateListener mListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    private TelephonyManager mTelephony;

    public TelephonyHelper(Context context) {
        mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getPhoneNumber() {
        return mTelephony.getLine1Number();
    }

    /**
     * Returns true without touching TelephonyManager when the flag is unsupported.
     */
    public boolean isIdle() {
        boolean flag = BLUtils.isFlagSupport(2);
        if (!flag) {
            return true;
        }
        return mTelephony.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    @SuppressWarnings("deprecation")
    void registerListen() {
        mTelephony.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Passing the same mListener instance with LISTEN_NONE is what stops the callbacks that
     * registerListen started.
     */
    @SuppressWarnings("deprecation")
    void unregisterListen() {
        mTelephony.listen(mListener, PhoneStateListener.LISTEN_NONE);
    }
}
