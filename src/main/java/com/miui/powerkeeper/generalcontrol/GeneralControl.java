/*
 * Lazily created singleton. It forwards boot completion and dump output to the BroadcastControl it
 * obtains at construction, and builds a fresh AlarmControl for each call that enables or disables
 * alarm restriction.
 */
package com.miui.powerkeeper.generalcontrol;

import android.content.Context;
import android.util.Log;

import com.android.internal.util.IndentingPrintWriter;
import com.miui.powerkeeper.broadcastControl.BroadcastControl;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class GeneralControl {

    private final String TAG = "PowerKeeperGC";
    private Context mContext = null;
    private BroadcastControl mBcPolicyControl = null;


    private static GeneralControl sInstance = null;

    GeneralControl(Context context) {
        mContext = context;
        mBcPolicyControl = BroadcastControl.getInstance(context);
    }

    public void onBootCompleted() {
        Log.d(TAG, "onBootCompleted");
        if (mBcPolicyControl != null) {
            Log.d(TAG, "mBcPolicyControl.onBootCompleted");
            mBcPolicyControl.onBootCompleted();
        }
    }

    /**
     * The Context from the first call is the one kept; Context arguments on later calls are
     * ignored.
     */
    public static GeneralControl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GeneralControl(context);
        }
        return sInstance;
    }

    public void enableAlarmControl() {
        // A new AlarmControl resets the shared static restrict-type array, so no alarm types carry
        // over from an earlier enable call.
        AlarmControl c = new AlarmControl(mContext);
        c.applyAlarmControl();
    }

    public void disableAlarmControl() {
        AlarmControl c = new AlarmControl(mContext);
        c.disable();
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        IndentingPrintWriter ipw = new IndentingPrintWriter(pw, "  ");
        ipw.println("#######dump##GeneralControl#######");
        // The BroadcastControl section goes straight to pw, between the two banner lines written
        // through the indenting writer.
        mBcPolicyControl.dump(fd, pw, args);
        ipw.println("end#######dump##GeneralControl#######end");
    }



}
