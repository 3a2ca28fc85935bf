/*
 * Reacts to home-screen gesture notifications by requesting animation boosts through QcomBoost and
 * forwarding the gesture-start and to-app states to DisplayFrameSetting. A gesture start takes a
 * handle from boostAnimationRetHandler(600) when the foreground package is not com.miui.home. Each
 * of the three end states (app, home, recents) calls boostAnimation(true, 400) and releases that
 * handle. Boosting happens only on non-MediaTek devices whose PowerKeeperManager reports gesture
 * boost support. That support flag is re-read only on the first five calls.
 */
package com.miui.powerkeeper.provider;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.perfengine.QcomBoost;
import com.miui.powerkeeper.statemachine.DisplayFrameSetting;
import com.miui.powerkeeper.utils.PowerLog;

import java.util.HashSet;

import miui.util.FeatureParser;

public class HomeGestureStatusProvider {
    public static final String METHOD_NOTIFY_POWERKEEPER_GESTURE = "notifyPowerKeeperGesture";
    public static final String VALUE_GESTURE_START = "gesture_start";
    public static final String VALUE_TO_APP = "to_app";
    public static final String VALUE_TO_HOME = "to_home";
    public static final String VALUE_TO_RECENT = "to_recent";
    private static final String KEY_STATUS = "status";
    private static HashSet<String> sMethods = new HashSet<>();
    static {
        sMethods.add(METHOD_NOTIFY_POWERKEEPER_GESTURE);
    }

    private Context mContext;
    private boolean mIsMTKDevice = false;
    /**
     * Counts down the calls that still refresh mIsDeviceSupportGestureBoost. After five calls the
     * last value read is kept, and a call where PowerKeeperManager is null still uses up one.
     */
    private int mCheckCount = 5;
    private boolean mIsDeviceSupportGestureBoost = false;
    /**
     * Handle from the gesture-start boost; -1, or any value of 0 or less, means there is nothing
     * to release.
     */
    private int mGestureStartPerflockID = -1;

    HomeGestureStatusProvider(Context context) {
        mContext = context;
        // Read once in the constructor; FeatureParser yields false when the is_mediatek feature is
        // absent, which leaves boosting possible.
        mIsMTKDevice = FeatureParser.getBoolean("is_mediatek", false);
    }

    public Bundle call(String method, String request, Bundle args) {
        Bundle bundle = new Bundle();
        if (METHOD_NOTIFY_POWERKEEPER_GESTURE.equals(method)) {
            // args must not be null. A missing or unrecognised status matches no branch, so
            // nothing is boosted or forwarded.
            String status = args.getString(KEY_STATUS);
            if (mCheckCount>0){
                mCheckCount--;
                if (PowerKeeperManager.getInstance(mContext)!=null){
                    mIsDeviceSupportGestureBoost = PowerKeeperManager.getInstance(mContext).getIsGestureBoost();
                }
            }
            if (PowerLog.V) {
                PowerLog.v("HomeGestureStatusProvider","call status:"+status+", isMTK:"+mIsMTKDevice+
                        ", isGesBoost:"+mIsDeviceSupportGestureBoost);
            }
            // Only gesture start and return to app are forwarded to the frame setting
            String toState = null;
            if (VALUE_GESTURE_START.equals(status)) {
                toState = VALUE_GESTURE_START;
                if (mIsDeviceSupportGestureBoost && !mIsMTKDevice) {
                    if (PowerKeeperManager.getInstance(mContext)!=null){
                        String fgPkg = PowerKeeperManager.getInstance(mContext).getFGPkg();
                        // A null or empty foreground package also skips the boost and produces the
                        // "FG is home" log.
                        if (!TextUtils.isEmpty(fgPkg) && !fgPkg.equals("com.miui.home")){
                            // A second gesture start before any end state overwrites this handle,
                            // so only the latest handle is released later.
                            mGestureStartPerflockID = QcomBoost.getInstance().boostAnimationRetHandler(600);
                        }else{
                            if (PowerLog.V) {
                                PowerLog.v("HomeGestureStatusProvider","No boost, FG is home");
                            }
                        }
                    }
                }
            } else if (VALUE_TO_APP.equals(status)) {
                toState = VALUE_TO_APP;
                if (mIsDeviceSupportGestureBoost && !mIsMTKDevice) {
                    QcomBoost.getInstance().boostAnimation(true, 400);
                    // Releases only a positive handle, then resets it to -1 so a later end state
                    // does not release it twice.
                    if (mGestureStartPerflockID > 0) {
                        QcomBoost.getInstance().releaseAnimationRetHandler(mGestureStartPerflockID);
                        mGestureStartPerflockID = -1;
                    }
                }
            } else if (VALUE_TO_HOME.equals(status)){
                // Home and recents boost and release the same way as to-app but set no toState, so
                // DisplayFrameSetting is not notified.
                if (mIsDeviceSupportGestureBoost && !mIsMTKDevice) {
                    QcomBoost.getInstance().boostAnimation(true, 400);
                    if (mGestureStartPerflockID > 0) {
                        QcomBoost.getInstance().releaseAnimationRetHandler(mGestureStartPerflockID);
                        mGestureStartPerflockID = -1;
                    }
                }
            } else if (VALUE_TO_RECENT.equals(status)){
                if (mIsDeviceSupportGestureBoost && !mIsMTKDevice) {
                    QcomBoost.getInstance().boostAnimation(true, 400);
                    if (mGestureStartPerflockID > 0) {
                        QcomBoost.getInstance().releaseAnimationRetHandler(mGestureStartPerflockID);
                        mGestureStartPerflockID = -1;
                    }
                }
            }
            if (toState != null) {
                DisplayFrameSetting.notifyGesture(toState);
            }
        }
        return bundle;
    }

    public boolean checkMethod(String method) {
        return sMethods.contains(method);
    }
}
