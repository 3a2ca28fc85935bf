package com.miui.powerkeeper.statemachine;

import android.content.Context;
import android.util.Log;

import com.miui.powerkeeper.DeviceIdlePolicyHelper;
import com.miui.powerkeeper.TimeSpan.ITimeSpanNotifier;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Forces the device into idle (doze) when the screen has been off for the screen-off timeout
 * during the night span, if cloud function screen_off_force_idle is on. Registered with
 * TimeScheduleManager for the night span.
 */
public class ForceDozeController implements ITimeSpanNotifier {
    private static final String TAG = "PowerKeeper.ForceDoze";
    public static final String FUNC_FORCE_IDLE = "screen_off_force_idle";

    private Context mContext;
    private boolean mInNight;
    private int mForceIdleCount;
    private long mLastForceIdleTime;

    public ForceDozeController(Context context) {
        mContext = context;
    }

    @Override
    public void inTimeSpan() {
        mInNight = true;
    }

    @Override
    public void outTimeSpan() {
        mInNight = false;
    }

    public void onScreenOffTimeout() {
        if (!mInNight || !CloudFunctionConfig.getFunctionEnabled(mContext, FUNC_FORCE_IDLE, false)) {
            return;
        }
        Log.d(TAG, "screen off timeout at night, force idle");
        DeviceIdlePolicyHelper.getInstance(mContext).forceToDeviceIdleMode();
        mForceIdleCount++;
        mLastForceIdleTime = System.currentTimeMillis();
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("ForceDozeController:");
        pw.println("  inNight=" + mInNight + " forceIdleCount=" + mForceIdleCount
                + " lastForceIdleTime=" + mLastForceIdleTime);
    }
}
