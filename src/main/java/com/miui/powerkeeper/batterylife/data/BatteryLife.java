/*
 * Holds battery life figures per power mode, where each Data keeps arrays with one slot per TYPE_
 * constant. add sums life and count from another record into the entry with the same powerMode,
 * and appends a copy for any mode not yet present. getAverage returns a new record in which each
 * life is divided by its count. subtract takes another record's life and count away from the
 * matching modes. The duration arrays are copied along with the rest but are never summed,
 * subtracted or averaged.
 */
package com.miui.powerkeeper.batterylife.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class BatteryLife implements Serializable{
    public String date;
    public ArrayList<Data> dataList = new ArrayList<>();

    public static class FluctuatingState implements Serializable{
        public float[] fluctuatingStateOn = new float[6];
        public float[] fluctuatingStateOff = new float[6];
        public float[] fluctuatingStateComp = new float[6];
    }

    /**
     * The figures for one power mode; count, life and duration each have MAX_TYPES slots, indexed
     * by the TYPE_ constants above.
     */
    public static class Data implements Serializable{
        public static final int TYPE_SCREEN_ON = 0;
        public static final int TYPE_SCREEN_OFF = 1;
        public static final int TYPE_SCREEN_OFF_ACTIVE = 2;
        public static final int TYPE_SCREEN_OFF_AT_NIGHT = 3;
        public static final int TYPE_COMPREHENSIVE = 4;
        public static final int MAX_TYPES = 5;

        public int powerMode;

        // array index means type, TYPE_XXX
        public int[] count = new int[MAX_TYPES];
        public int[] life = new int[MAX_TYPES];
        public long[] duration = new long[MAX_TYPES];

        /**
         * Deep copy: each array is copied with Arrays.copyOf, so a later += on the clone leaves
         * the source record unchanged, which add and getAverage rely on.
         */
        public Data cloneData() {
            Data data = new Data();
            data.powerMode = this.powerMode;
            data.life = Arrays.copyOf(this.life, this.life.length);
            data.count = Arrays.copyOf(this.count, this.count.length);
            data.duration = Arrays.copyOf(this.duration, this.duration.length);
            return data;
        }

        /**
         * Only the sign of the second argument matters: count becomes 1 for a positive life and 0
         * otherwise, e.g. setCount(2, 300) sets count[2] to 1.
         */
        public void setCount(int index, int life) {
            this.count[index] = life > 0 ? 1 : 0;
        }

        /**
         * Used after averaging so that every type with a positive life counts as exactly one
         * sample if the averaged record is later passed to add.
         */
        void resetCount() {
            for(int i=0; i<count.length; i++) {
                setCount(i, life[i]);
            }
        }
    }

    public BatteryLife() {
    }

    /**
     * The lock is taken on this instance, not on source, while the source entries are cloned.
     */
    private ArrayList<Data> cloneDataList(ArrayList<Data> source) {
        ArrayList<Data> ret = new ArrayList<Data>();
        synchronized (this) {
            for (Data data : source) {
                ret.add(data.cloneData());
            }
        }
        return ret;
    }

    /**
     * An incoming record with no entries leaves this one untouched.
     */
    public void add(BatteryLife dsItemRecord) {
        if (dsItemRecord.dataList.size() == 0) {
            return;
        }

        if (dataList.size() == 0) {
            // Taking copies rather than the other list itself means later sums do not write into
            // the other record's Data objects.
            dataList = cloneDataList(dsItemRecord.dataList);
        } else {
            // Each incoming mode is summed into the first entry with the same powerMode, e.g.
            // life[0]=300,count[0]=1 plus life[0]=500,count[0]=1 gives 800 and 2.
            for (Data newData : dsItemRecord.dataList) {
                boolean found = false;
                for (Data data : dataList) {
                    if (data.powerMode != newData.powerMode) {
                        continue;
                    }
                    found = true;
                    for (int i = 0; i < Data.MAX_TYPES; i++) {
                        data.life[i] += newData.life[i];
                        data.count[i] += newData.count[i];
                    }
                    break;
                }
                // A mode seen for the first time is appended as a copy, keeping its own life,
                // count and duration.
                if(!found) {
                    Data clonedData = newData.cloneData();
                    dataList.add(clonedData);
                }
            }
        }
    }

    /**
     * Works on a copy, so this record keeps its sums. Integer division truncates: life 801 with
     * count 2 gives 400, and the count is then reset to 1. A type with non-positive life or a
     * count below 1 gets a life of 0.
     */
    public BatteryLife getAverage() {
        BatteryLife average = new BatteryLife();
        average.date = this.date;
        average.dataList = cloneDataList(this.dataList);
        for (Data data : average.dataList) {
            for (int i = 0; i < Data.MAX_TYPES; i++) {
                if (data.life[i] <= 0 || data.count[i] < 1) {
                    data.life[i] = 0;
                } else {
                    data.life[i] /= data.count[i];
                }
            }
            data.resetCount();
        }
        return average;
    }

    /**
     * Does nothing if this record is empty, and ignores incoming modes that have no match here.
     * Results are not clamped at zero.
     */
    public void subtract(BatteryLife newItem) {
        if (dataList.size() == 0) {
            return;
        }
        for (Data newData : newItem.dataList) {
            for (Data data : dataList) {
                if (data.powerMode != newData.powerMode) {
                    continue;
                }

                for (int i = 0; i < Data.MAX_TYPES; i++) {
                    data.life[i] = data.life[i] - newData.life[i];
                    data.count[i] = data.count[i] - newData.count[i];
                }
                break;
            }
        }
    }

    public String toString() {
        return toString("");
    }

    /**
     * Each Data prints its powerMode and then its count, life and duration arrays, with the five
     * slots in TYPE_ order.
     */
    public String toString(String prefix) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(prefix + "date=" + date + "\n");
        for (Data data : dataList) {
            stringBuilder.append(prefix + "powerMode: " + data.powerMode + "\n");
            stringBuilder.append(prefix + "  count[]=" + data.count[Data.TYPE_SCREEN_ON] + ", "
                    + data.count[Data.TYPE_SCREEN_OFF] + ", " + data.count[Data.TYPE_SCREEN_OFF_ACTIVE]
                    + ", " + data.count[Data.TYPE_SCREEN_OFF_AT_NIGHT] + ", " + data.count[Data.TYPE_COMPREHENSIVE] + "\n");
            stringBuilder.append(prefix + "  life[]=" + data.life[Data.TYPE_SCREEN_ON] + ", "
                    + data.life[Data.TYPE_SCREEN_OFF] + ", " + data.life[Data.TYPE_SCREEN_OFF_ACTIVE]
                    + ", " + data.life[Data.TYPE_SCREEN_OFF_AT_NIGHT] + ", " + data.life[Data.TYPE_COMPREHENSIVE] + "\n");
            stringBuilder.append(prefix + "  duration[]=" + data.duration[Data.TYPE_SCREEN_ON] + ", "
                    + data.duration[Data.TYPE_SCREEN_OFF] + ", " + data.duration[Data.TYPE_SCREEN_OFF_ACTIVE]
                    + ", " + data.duration[Data.TYPE_SCREEN_OFF_AT_NIGHT] + ", " + data.duration[Data.TYPE_COMPREHENSIVE] + "\n");
        }

        return stringBuilder.toString();
    }
}
