/*
 * Captures device state from one battery history item through BatteryStatsHelper: GPS, plug,
 * screen, Wi-Fi, Bluetooth, call state and two mobile states. The drain analysis takes a snapshot
 * when each level begins and uses checkDirtyCondition to see whether a later item differs. Its
 * records keep copies of these snapshots. MatchCondition filters those records by looking up one
 * field by name through reflection and comparing its value.
 */
package com.miui.powerkeeper.powerchecker;

import android.os.BatteryStats;

import java.lang.reflect.Field;
import java.util.Objects;

public class BatteryUsageCondition {
    /**
     * MatchCondition finds these fields by their exact names, so a renamed field makes queries
     * naming it match every record.
     */
    boolean bluetoothOn;
    boolean gpsOn;
    boolean phoneInCall;
    boolean pluggedIn;
    boolean screenOn;
    boolean wifiOn;
    int MobileDataState;
    int MobileState;

    public BatteryUsageCondition() {
    }

    /**
     * Copies all eight fields, so a stored record is unaffected when its source is updated later.
     */
    public BatteryUsageCondition(final BatteryUsageCondition batteryUsageCondition) {
        this.gpsOn = batteryUsageCondition.gpsOn;
        this.screenOn = batteryUsageCondition.screenOn;
        this.wifiOn = batteryUsageCondition.wifiOn;
        this.pluggedIn = batteryUsageCondition.pluggedIn;
        this.bluetoothOn = batteryUsageCondition.bluetoothOn;
        this.phoneInCall = batteryUsageCondition.phoneInCall;
        this.MobileDataState = batteryUsageCondition.MobileDataState;
        this.MobileState = batteryUsageCondition.MobileState;
    }

    /**
     * Fields are read in order; if a helper throws, fields already read keep their new values and
     * the rest keep their old ones. A null target is ignored.
     */
    public static void updateCondition(final BatteryUsageCondition batteryUsageCondition, final BatteryStats.HistoryItem historyItem) {
        if (batteryUsageCondition == null) {
            return;
        }
        try {
            batteryUsageCondition.gpsOn = BatteryStatsHelper.getGpsState(historyItem);
            batteryUsageCondition.pluggedIn = BatteryStatsHelper.getPlugState(historyItem);
            batteryUsageCondition.screenOn = BatteryStatsHelper.getScreenState(historyItem);
            batteryUsageCondition.wifiOn = BatteryStatsHelper.getWifiState(historyItem);
            batteryUsageCondition.bluetoothOn = BatteryStatsHelper.getBluetoothState(historyItem);
            batteryUsageCondition.phoneInCall = BatteryStatsHelper.getPhoneInCallState(historyItem);
            batteryUsageCondition.MobileState = BatteryStatsHelper.getMobileState(historyItem);
            batteryUsageCondition.MobileDataState = BatteryStatsHelper.getMobileDataState(historyItem);
        }
        catch (Exception ex2) {
            // fields read so far are kept
        }
    }

    /**
     * Copies all eight fields from the second condition into the first, or does nothing if either
     * is null.
     */
    public static void updateCondition(final BatteryUsageCondition batteryUsageCondition, final BatteryUsageCondition batteryUsageCondition2) {
        if (batteryUsageCondition == null || batteryUsageCondition2 == null) {
            return;
        }
        batteryUsageCondition.gpsOn = batteryUsageCondition2.gpsOn;
        batteryUsageCondition.screenOn = batteryUsageCondition2.screenOn;
        batteryUsageCondition.wifiOn = batteryUsageCondition2.wifiOn;
        batteryUsageCondition.pluggedIn = batteryUsageCondition2.pluggedIn;
        batteryUsageCondition.bluetoothOn = batteryUsageCondition2.bluetoothOn;
        batteryUsageCondition.phoneInCall = batteryUsageCondition2.phoneInCall;
        batteryUsageCondition.MobileState = batteryUsageCondition2.MobileState;
        batteryUsageCondition.MobileDataState = batteryUsageCondition2.MobileDataState;
    }

    /**
     * A fresh condition starts with false and 0; if reading throws partway, the unread fields keep
     * those values, so the comparison can report a change.
     */
    public static boolean checkDirtyCondition(final BatteryUsageCondition batteryUsageCondition, final BatteryStats.HistoryItem historyItem) {
        final BatteryUsageCondition batteryUsageCondition2 = new BatteryUsageCondition();
        updateCondition(batteryUsageCondition2, historyItem);
        return !batteryUsageCondition2.equals(batteryUsageCondition);
    }

    /**
     * Null for an unknown name; names are case-sensitive, e.g. "MobileState" with a capital M.
     */
    public static Field getConditionField(final String s) {
        try {
            return BatteryUsageCondition.class.getDeclaredField(s);
        } catch (NoSuchFieldException ex) {
            return null;
        }
    }

    public static boolean checkScreenCondition(final BatteryUsageCondition batteryUsageCondition, final boolean b) {
        return batteryUsageCondition.screenOn == b;
    }

    /**
     * Equal only when all eight fields match; hashCode uses the same eight, keeping the two
     * consistent.
     */
    @Override
    public boolean equals(final Object o) {
        final boolean b = true;
        if (this != o) {
            if (o != null && this.getClass() == o.getClass()) {
                final BatteryUsageCondition batteryUsageCondition = (BatteryUsageCondition) o;
                if (this.gpsOn != batteryUsageCondition.gpsOn || this.screenOn != batteryUsageCondition.screenOn || this.wifiOn != batteryUsageCondition.wifiOn || this.pluggedIn != batteryUsageCondition.pluggedIn || this.bluetoothOn != batteryUsageCondition.bluetoothOn || this.phoneInCall != batteryUsageCondition.phoneInCall || this.MobileDataState != batteryUsageCondition.MobileDataState || this.MobileState != batteryUsageCondition.MobileState) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return b;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.gpsOn, this.screenOn, this.wifiOn, this.pluggedIn, this.bluetoothOn, this.phoneInCall, this.MobileDataState, this.MobileState);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("gps:").append(this.gpsOn ? "on" : "off");
        sb.append(",screen:").append(this.screenOn ? "on" : "off");
        sb.append(",wifi:").append(this.wifiOn ? "on" : "off");
        sb.append(",bluetooth:").append(this.bluetoothOn ? "on" : "off");
        sb.append(",phoneInCall:").append(this.phoneInCall);
        sb.append(",MobileState:").append(this.MobileState);
        sb.append(",mobileData:").append(this.MobileDataState);
        sb.append(",plugged:").append(this.pluggedIn ? "plugged" : "none");
        sb.append("]");
        return sb.toString();
    }

    /**
     * One field-equals-value test; getConditionalAverageTPP requires every test in its list to
     * pass.
     */
    public static class MatchCondition {
        Field matchField;
        Object matchValue;

        public MatchCondition(final Field matchField, final Object matchValue) {
            this.matchField = matchField;
            this.matchValue = matchValue;
        }

        public MatchCondition(final String name, final Object matchValue) {
            this.matchField = getConditionField(name);
            this.matchValue = matchValue;
        }

        /**
         * Compares only when both values are Boolean or both Integer; any other pairing, such as a
         * Long against the int MobileState, gives false.
         */
        public boolean matched(final BatteryUsageCondition batteryUsageCondition) {
            // an unknown field matches everything
            if (this.matchField == null) {
                return true;
            }
            try {
                final Object value = this.matchField.get(batteryUsageCondition);
                if (value instanceof Boolean && this.matchValue instanceof Boolean) {
                    return ((boolean) (Boolean) value == (boolean) (Boolean) this.matchValue);
                }
                else if (value instanceof Integer && this.matchValue instanceof Integer) {
                    return ((int) (Integer) value == (int) (Integer) this.matchValue);
                }
            }
            catch (Exception ex) {
                // treated as no match
            }
            return false;
        }
    }
}
