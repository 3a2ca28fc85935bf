/*
 * Tracks sleep-mode sessions. For each session it adds up the wall-clock time, the battery charge
 * drop and the battery level drop, and it reports the totals, the longest single session and an
 * average current derived from them. The constructor registers a background-thread handler with
 * EventsAggregator. A "sleeping" message with no reason opens a session by recording time, charge
 * and level, and a "not sleeping" message closes it by adding the differences. dump and
 * getUploadData include a session that is still open. reset clears the totals and the start values
 * but leaves mInSleep unchanged.
 */
package com.miui.powerkeeper.batterylife.monitor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.util.IndentingPrintWriter;
import android.util.Log;
import android.util.Slog;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.statemachine.SleepModeControllerNew;
import com.miui.powerkeeper.utils.Utils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

public class SleepMode implements Resource {
    public static final String TAG = "BL-SleepMode";
    private final boolean DBG_SM = Log.isLoggable("power.batterylife_sm",
            Log.DEBUG);
    /**
     * Start values of the open session. -1 means no session is open, and all three plus mInSleep
     * must be set before a session is closed or counted.
     */
    private long mSleepStartTime = -1;
    private double mSleepStartChargeCounter = -1;
    private int mSleepStartCapLevel = -1;

    private long mSleepDurationMs = 0;
    /**
     * Stays -1 until the first session is measured. The three Max fields always come from the same
     * session, the longest one.
     */
    private long mSleepDurationMsMax = -1;

    /**
     * Consumption is start charge minus current charge, so charging during sleep makes it
     * negative.
     */
    private double mSleepConsumption = 0;
    private double mSleepConsumptionMax = -1;

    private int mSleepCapLevelDiff = 0;
    private int mSleepCapLevelDiffMax = -1;

    /**
     * mExitReason is set when a session closes. mSuspendReason is set by a "sleeping" message that
     * carries a reason.
     */
    private String mExitReason;
    private String mSuspendReason;

    private boolean mInSleep = false;
    private int mSleepEnterTimes = 0;

    private final Context mContext;

    private Handler mHandler = new Handler(BackgroundThread.getHandler().getLooper()){

        @Override
        public void handleMessage(Message msg) {
            Slog.d(TAG, "handleMessage what=" + msg.what);

            if(msg.what == EventsAggregator.COMMON_MSG_SLEEP_MODE_STATE_CHANGE){

                // msg.obj must be a Bundle. If "state" is missing it reads as false and is handled
                // as an exit.
                Bundle data = (Bundle) msg.obj;
                boolean sleeping = data.getBoolean("state", false);
                String reason = data.getString("reason");

                Slog.d(TAG, "handleMessage state=" + sleeping
                        + ", reason=" + reason);

                if(!sleeping){
                    // A session is closed only when all start values exist. For example, an exit
                    // after reset() finds them at -1 and only clears mInSleep.
                    if (mSleepStartTime != -1 && mSleepStartChargeCounter != -1 && mSleepStartCapLevel != -1 && mInSleep)
                    {
                        mInSleep = false;
                        long duration = System.currentTimeMillis() - mSleepStartTime;
                        // Example: a start charge of 3000 and a current charge of 2950 give a
                        // consumption of 50.
                        double consumption = mSleepStartChargeCounter - BSHelper.getCurrentBatteryCap();
                        int capLeveDiff = mSleepStartCapLevel - BSHelper.getCurrentBatteryCapLevel();

                        mSleepDurationMs = mSleepDurationMs + duration;
                        mSleepConsumption = mSleepConsumption + consumption;
                        mSleepCapLevelDiff = mSleepCapLevelDiff + capLeveDiff;


                        // The test is strict, so on a tie the earlier session keeps the Max
                        // values.
                        if(duration > mSleepDurationMsMax){
                            mSleepDurationMsMax = duration;
                            mSleepConsumptionMax = consumption;
                            mSleepCapLevelDiffMax = capLeveDiff;
                        }

                        if(DBG_SM) Slog.d(TAG, "mSleepDurationMs:" + mSleepDurationMs + ", mSleepConsumption:" + mSleepConsumption + ", mSleepCapLevelDiff:" + mSleepCapLevelDiff);
                        if(DBG_SM) Slog.d(TAG, "mSleepDurationMsMax:" + mSleepDurationMsMax + ", mSleepConsumptionMax:" + mSleepConsumptionMax + ", mSleepCapLevelDiffMax:" + mSleepCapLevelDiffMax);

                        // Clearing the start values stops a repeated exit message from counting
                        // the same session twice.
                        mSleepStartTime = -1;
                        mSleepStartChargeCounter = -1;
                        mSleepStartCapLevel = -1;
                        mExitReason = reason;
                    }
                    else
                    {
                        // make sure sleep mode is already started
                        if (mInSleep)
                            mInSleep = false;
                    }
                }else{
                    // With no reason, a new session opens and replaces any open start values. With
                    // a reason, only the suspend reason is recorded, and the session timing is
                    // left as is.
                    if(reason == null){
                        mSleepStartTime = System.currentTimeMillis();
                        mSleepStartChargeCounter = BSHelper.getCurrentBatteryCap();
                        mSleepStartCapLevel = BSHelper.getCurrentBatteryCapLevel();
                        mSleepEnterTimes = mSleepEnterTimes + 1;
                        mSuspendReason = null;
                        mInSleep = true;
                    }else{
                        mSuspendReason = reason;
                        mExitReason = null;
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    public SleepMode(){
        mContext = PowerKeeperApplication.getAppContext();
        // Registration makes mHandler receive sleep-state changes for as long as this object
        // exists.
        EventsAggregator.getInstance(mContext).registerSleepStateListener(mHandler);
    }

    @Override
    public void dump(PrintWriter writer, String[] args) {
        IndentingPrintWriter ipWriter = new IndentingPrintWriter(writer);

        ipWriter.println("SleepMode:");
        ipWriter.increaseIndent();

        ipWriter.println("isSleepModeSupport=" + isSleepModeSupport());

        // The open session's current deltas are added only to the printed values and are not
        // stored. Example: a total of 60000 plus a session started 30000 ms ago prints 90000.
        if (mSleepStartTime != -1 && mSleepStartChargeCounter != -1 && mSleepStartCapLevel != -1 && mInSleep)
        {
            ipWriter.println("mSleepDurationMs=" + (mSleepDurationMs + System.currentTimeMillis() - mSleepStartTime));
            ipWriter.println("mSleepConsumption=" + (mSleepConsumption + mSleepStartChargeCounter - BSHelper.getCurrentBatteryCap()));
            ipWriter.println("mSleepCapLevelDiff=" + (mSleepCapLevelDiff + mSleepStartCapLevel - BSHelper.getCurrentBatteryCapLevel()));
        }
        else
        {
            ipWriter.println("mSleepDurationMs=" + mSleepDurationMs);
            ipWriter.println("mSleepConsumption=" + mSleepConsumption);
            ipWriter.println("mSleepCapLevelDiff=" + mSleepCapLevelDiff);
        }

        ipWriter.println("mSleepDurationMsMax=" + mSleepDurationMsMax);
        ipWriter.println("mSleepConsumptionMax=" + mSleepConsumptionMax);
        ipWriter.println("mSleepCapLevelDiffMax=" + mSleepCapLevelDiffMax);

        ipWriter.println("mSleepStartTime=" + mSleepStartTime);
        ipWriter.println("mSleepStartChargeCounter=" + mSleepStartChargeCounter);
        ipWriter.println("mSleepStartCapLevel=" + mSleepStartCapLevel);
        ipWriter.println("mSleepEnterTimes=" + mSleepEnterTimes);
        ipWriter.println("mExitReason=" + mExitReason);
        ipWriter.println("mSuspendReason=" + mSuspendReason);

        ipWriter.println("mUserConfiguration=" + getUserConfigure());
        ipWriter.println("mCloudConfiguration=" + getCloudConfigure());
    }

    @Override
    public ArrayList<Map<String, Object>> getUploadData() {
        Slog.d(TAG, "uploadData.");
        ArrayList<Map<String, Object>> uploadList = new ArrayList<>();
        Map<String, Object> newItem = new ArrayMap<>();

        newItem.put("sleep_is_support", isSleepModeSupport());
        newItem.put("sleep_user_configuration", getUserConfigure());
        newItem.put("sleep_cloud_configuration", getCloudConfigure());

        // Unlike dump, this stores the open session's deltas into the totals and the Max values,
        // and the start values stay in place.
        if(mSleepStartTime != -1 && mSleepStartChargeCounter != -1 && mSleepStartCapLevel != -1 && mInSleep){
            long duration = System.currentTimeMillis() - mSleepStartTime;
            double consumption = mSleepStartChargeCounter - BSHelper.getCurrentBatteryCap();
            int capLevelDiff = mSleepStartCapLevel - BSHelper.getCurrentBatteryCapLevel();

            mSleepDurationMs = mSleepDurationMs + duration;
            mSleepConsumption = mSleepConsumption + consumption;
            mSleepCapLevelDiff = mSleepCapLevelDiff + capLevelDiff;


            if(duration > mSleepDurationMsMax){
                mSleepDurationMsMax =  duration;
                mSleepConsumptionMax = consumption;
                mSleepCapLevelDiffMax = capLevelDiff;
            }
        }

        if(DBG_SM) Slog.d(TAG, "mSleepDurationMs:" + mSleepDurationMs + ", mSleepConsumption:" + mSleepConsumption + ", mSleepCapLevelDiff:" + mSleepCapLevelDiff);
        if(DBG_SM) Slog.d(TAG, "mSleepDurationMsMax:" + mSleepDurationMsMax + ", mSleepConsumptionMax:" + mSleepConsumptionMax + ", mSleepCapLevelDiffMax:" + mSleepCapLevelDiffMax);

        // Integer division truncates, so 1999 ms is reported as 1.
        newItem.put("sleep_duration_s", mSleepDurationMs / 1000);
        newItem.put("sleep_consumption", mSleepConsumption);
        newItem.put("sleep_capleveldiff", mSleepCapLevelDiff);
        if (mSleepDurationMs  <= 0)
        {
            newItem.put("sleep_current", 0);
        }
        else
        {
            // Charge per millisecond times 3,600,000 ms per hour. Example: 50 units over 1,800,000
            // ms gives 100.
            newItem.put("sleep_current", mSleepConsumption * 3600000.0 / mSleepDurationMs);
        }

        // Keeps the -1 sentinel rather than dividing it into 0.
        if (mSleepDurationMsMax >= 0)
        {
            newItem.put("sleep_duration_max_s", mSleepDurationMsMax / 1000);
        }
        else
        {
            newItem.put("sleep_duration_max_s", mSleepDurationMsMax);
        }

        newItem.put("sleep_consumption_max", mSleepConsumptionMax);
        newItem.put("sleep_capleveldiff_max", mSleepCapLevelDiffMax);
        if (mSleepDurationMs <= 0)
        {
            newItem.put("sleep_current_max", 0);
        }
        else
        {
            newItem.put("sleep_current_max", mSleepConsumptionMax * 3600000.0 / mSleepDurationMsMax);
        }

        newItem.put("sleep_enter_time", mSleepEnterTimes);

        // A null reason is uploaded as the string "null" so the key is always present.
        if (mSuspendReason != null)
        {
            newItem.put("sleep_suspend_reason", mSuspendReason);
        }
        else
        {
            newItem.put("sleep_suspend_reason", "null");
        }

        if (mExitReason != null)
        {
            newItem.put("sleep_exit_reason", mExitReason);
        }
        else
        {
            newItem.put("sleep_exit_reason", "null");
        }

        uploadList.add(newItem);

        return uploadList;
    }

    /**
     * mInSleep is not cleared, but the start values are. An exit that arrives later for a session
     * that was open is therefore not counted.
     */
    @Override
    public void reset() {
        mSleepDurationMs = 0;
        mSleepDurationMsMax = -1;

        mSleepConsumption = 0;
        mSleepConsumptionMax = -1;

        mSleepCapLevelDiff = 0;
        mSleepCapLevelDiffMax = -1;

        mSleepStartTime = -1;
        mSleepStartChargeCounter = -1;
        mSleepStartCapLevel = -1;

        mSleepEnterTimes = 0;

        mExitReason = null;
        mSuspendReason = null;
    }

    /**
     * Sleep mode counts as supported when the SleepModeControllerNew singleton exists.
     */
    private boolean isSleepModeSupport(){
        return SleepModeControllerNew.getInstance() != null;
    }

    private boolean getUserConfigure(){
        return Utils.isSleepModeEnabled(mContext);
    }

    /**
     * Reads the cloud switch "sleep_mode_cloud" for user 0. It defaults to true when unset.
     */
    private boolean getCloudConfigure(){
        return SimpleSettings.Misc.getBooleanForUser(mContext,
                "sleep_mode_cloud", true, 0);
    }

}
