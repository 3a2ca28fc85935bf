/*
 * Reports device idle activity through the Resource contract by reading timers from a shared
 * IdleTimers service. The constructor looks up that service and allocates a key, and every later
 * call passes that key to take a snapshot or to switch or reset timers. If the service is missing
 * or no key is granted, bOutOfServer is set and every method returns early. getUploadData reads
 * deep and light idle durations plus wakeup reasons from a snapshot, then resets the timers, so
 * successive uploads start from reset timers.
 */
package com.miui.powerkeeper.batterylife.monitor;

import android.annotation.Nullable;
import android.os.SystemClock;
import android.util.ArrayMap;

import com.miui.powerkeeper.logsystem.utils.GsonUtils;
import com.miui.powerkeeper.siming.shaosi.IdleTimers;
import com.miui.powerkeeper.siming.shaosi.IdleTimers.Snapshot;
import com.miui.powerkeeper.siming.shaosi.IdleTimers.WakeupReason;

import service.ServiceHub;

import timer.TimerBase;
import timer.TimerConstants;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

public class DeviceIdle implements Resource {
    IdleTimers mDeviceIdleN;
    int mKey = -1;
    private boolean bOutOfServer = false;

    public DeviceIdle() {
        mDeviceIdleN = (IdleTimers)ServiceHub.getServiceManager().get(100);
        if(mDeviceIdleN != null) {
            mKey = mDeviceIdleN.allocateKey();
        }
        if( mKey == -1)  bOutOfServer = true;
    }

    private void printTimerStatus(PrintWriter pw, Snapshot snapshot) {
        if(snapshot == null) return;
        // This scale factor is passed to getRunningTime for each of the three time bases printed
        // below.
        final long timeUsToMs = TimerConstants.timeUnit.getScale() * 1000;
        pw.println("Timer running status:");
        // Timers are addressed by single-bit masks
        pw.print("  " +snapshot.getTimerName(1) + ":  ");
        pw.println(snapshot.getTimer(1).isRunning() ? "running" : "stopped");
        pw.print("  " +snapshot.getTimerName(2) + ":  ");
        pw.println(snapshot.getTimer(2).isRunning() ? "running" : "stopped");
        pw.print("  " +snapshot.getTimerName(4) + ":  ");
        pw.println(snapshot.getTimer(4).isRunning() ? "running" : "stopped");
        pw.print("  " +snapshot.getTimerName(8) + ":  ");
        pw.println(snapshot.getTimer(8).isRunning() ? "running" : "stopped");
        pw.print("  " +snapshot.getTimerName(16) + ":  ");
        pw.println(snapshot.getTimer(16).isRunning() ? "running" : "stopped");
        pw.print("  " +snapshot.getTimerName(32) + ":  ");
        pw.println(snapshot.getTimer(32).isRunning() ? "running" : "stopped");
        pw.print("  " +snapshot.getTimerName(64) + ":  ");
        pw.println(snapshot.getTimer(64).isRunning() ? "running" : "stopped");
        // The time bases are read from the live IdleTimers instance, not from the snapshot, so
        // they reflect the state at the time of printing.
        pw.print("  mOnBatteryTimeBase:  ");
        pw.println((mDeviceIdleN.mOnBatteryTimeBase.isRunning() ? "running" : "stopped")
                + ", startTime:" + mDeviceIdleN.mOnBatteryTimeBase.getStartTime()
                + ", runningTime:" + mDeviceIdleN.mOnBatteryTimeBase.getRunningTime(timeUsToMs));
        pw.print("  mScreenOffTimeBase:  ");
        pw.println((mDeviceIdleN.mScreenOffTimeBase.isRunning() ? "running" : "stopped")
                + ", startTime:" + mDeviceIdleN.mScreenOffTimeBase.getStartTime()
                + ", runningTime:" + mDeviceIdleN.mScreenOffTimeBase.getRunningTime(timeUsToMs));
        pw.print("  mSleepTimeBase:  ");
        pw.println((mDeviceIdleN.mSleepTimeBase.isRunning() ? "running" : "stopped")
                + ", startTime:" + mDeviceIdleN.mSleepTimeBase.getStartTime()
                + ", runningTime:" + mDeviceIdleN.mSleepTimeBase.getRunningTime(timeUsToMs));
    }

    @Override
    public void dump(PrintWriter writer, String[] args) {
        // With no key, every dump command, including stop and reset, only prints this notice.
        if(bOutOfServer) {
            writer.println("Out of server, please check SM.");
            return;
        }
        // The snapshot is taken before the arguments are parsed, even for the commands that do not
        // use it.
        Snapshot s = mDeviceIdleN.getSnapshot(mKey);
        // A first argument that matches no case falls through to printing the whole snapshot.
        if( args.length > 0) {
            switch (args[0]) {
                case "-s":
                case "-stop": {
                    mDeviceIdleN.switchTimers(mKey);
                    return;
                }
                case "-r":
                case "-reset": {
                    mDeviceIdleN.resetTimers(mKey);
                    return;
                }
                case "-ss":
                case "-status": {
                    printTimerStatus(writer, s);
                    return;
                }
                case "-se":
                case "-sd": {
                    // "-se" turns debug on and "-sd" turns it off.
                    mDeviceIdleN.setDebug("-se".equals(args[0]));
                    return;
                }
            }
        }
        // With a null snapshot this prints "null".
        writer.println(s);
    }

    @Nullable
    @Override
    public ArrayList<Map<String, Object>> getUploadData() {
        // Null is returned both when no key is held and when no snapshot is available, so callers
        // must check for null.
        if(bOutOfServer) return null;
        Snapshot s = mDeviceIdleN.getSnapshot(mKey);
        if(s==null) return null;
        ArrayList<Map<String, Object>> uploadData = new ArrayList<>();

        // The timers are switched only after the snapshot is captured, and the values below are
        // read from that snapshot.
        mDeviceIdleN.switchTimers(mKey);

        TimerBase deep = s.getTimer(2);
        TimerBase light = s.getTimer(4);

        Map<String, Object> deviceIdleData = new ArrayMap<>();
        // elapsedRealtime in milliseconds times 1000 gives the time passed in, and the total is
        // divided by 1,000,000 with integer division, so a total of 2,500,000 yields 2.
        deviceIdleData.put("di_deep_duration_s", deep.getTotalTime(SystemClock.elapsedRealtime() * 1000, 2)/(1000*1000));
        deviceIdleData.put("di_light_duration_s", light.getTotalTime(SystemClock.elapsedRealtime() * 1000, 2)/(1000*1000));

        // Each reason becomes a small map, and the whole list is serialized into one JSON string,
        // so the upload map holds a string rather than a nested list. No reasons give "[]".
        ArrayMap<String, WakeupReason> wakeupReasons = s.getWakeupReasons();
        ArrayList reasonList = new ArrayList();
        for(int i = 0; i< wakeupReasons.size(); i++) {
            Map reasons = new ArrayMap<>();
            reasons.put("di_wakeup_reason_name", wakeupReasons.valueAt(i).name);
            reasons.put("di_wakeup_reason_deep_count", wakeupReasons.valueAt(i).deepCount);
            reasons.put("di_wakeup_reason_light_count", wakeupReasons.valueAt(i).lightCount);
            reasons.put("di_wakeup_reason_suspend_deep", wakeupReasons.valueAt(i).suspendDeep);
            reasonList.add(reasons);
        }
        String reasonJson = GsonUtils.getGson().toJson(reasonList);
        deviceIdleData.put("di_wakeup_reason", reasonJson);

        // The upload list always holds exactly one map per call.
        uploadData.add(deviceIdleData);

        // Reset happens after all values are read, so the next upload starts from reset timers.
        mDeviceIdleN.resetTimers(mKey);

        return uploadData;
    }

    @Override
    public void reset() {
        if(bOutOfServer) return;
        if(mKey != -1 ) {
            mDeviceIdleN.resetTimers(mKey);
        } else {
            mKey = mDeviceIdleN.allocateKey();
        }
    }
}
