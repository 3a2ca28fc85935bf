/*
 * Serializable record of one battery drain sample: the drain amount, doze and total durations, a
 * start time, a type, a power mode and a count. toString(prefix) prints each field as a prefixed
 * name=value line, and toString() does the same with no prefix.
 */
package com.miui.powerkeeper.batterylife.data;

import java.io.Serializable;

public class BatteryDryData implements Serializable {
    public double batteryDry;
    public long dozeTime;
    public long durationTime;
    public long startTime = 0;
    public int type;
    public int powerMode;
    public int dataTotalTimes;

    public String toString() {
        return toString("");
    }

    public String toString(String prefix) {
        String v = prefix + "batteryDry=" + batteryDry + "\n";
        v += prefix + "dozeTime=" + dozeTime + "\n";
        v += prefix + "durationTime=" + durationTime + "\n";
        v += prefix + "startTime=" + startTime + "\n";
        v += prefix + "type=" + type + "\n";
        v += prefix + "powerMode=" + powerMode + "\n";
        v += prefix + "dataTotalTimes=" + dataTotalTimes + "\n";
        return v;
    }
}
