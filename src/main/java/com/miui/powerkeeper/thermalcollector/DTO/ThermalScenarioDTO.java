/*
 * Aggregates thermal samples for each device scenario. A ThermalScenarioKey holds ten state
 * strings and serves as the lookup key, and a ThermalScenarioDTO built from one key copies those
 * states. Each setValue call adds one ThermalScenarioValue sample: its foreground name and float
 * window name are counted in transient maps, and its temperature lands in one bucket counter. Gson
 * skips the transient maps, so settlement must run after the last setValue and before
 * serialization to copy the counts into the two JSON string fields. Samples added after that do
 * not show until settlement runs again.
 */
package com.miui.powerkeeper.thermalcollector.DTO;

import android.annotation.NonNull;
import android.util.ArrayMap;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.miui.powerkeeper.thermalcollector.source.CollectorConfig;

import java.util.Map;
import java.util.Objects;

public class ThermalScenarioDTO {

    /**
     * State strings copied once from a ThermalScenarioKey and serialized under short keys such as
     * screen and gps.
     */
    @SerializedName("screen")
    private String mScreenState;
    @SerializedName("thermal_group")
    private String mThermalGroupState;
    @SerializedName("float_window")
    private String mFloatWindowState;
    @SerializedName("camera")
    private String mCameraState;
    @SerializedName("casting")
    private String mCastingState;
    @SerializedName("download")
    private String mDownloadState;
    @SerializedName("gps")
    private String mGPSState;
    @SerializedName("audio")
    private String mAudioState;
    @SerializedName("split")
    private String mSplit;
    @SerializedName("plug")
    private String mPlugState;
    /**
     * Maps a name to its sample count. These maps are transient, so Gson never writes them
     * directly, and settlement snapshots them into the string fields below.
     */
    private final transient Map<String, Integer> mForegroundCounts = new ArrayMap<>();
    private final transient Map<String, Integer> mFloatCounts = new ArrayMap<>();
    /**
     * Null until settlement runs; after that it holds the JSON text of mForegroundCounts, for
     * example {"a":3}.
     */
    @SerializedName("foreground_counts")
    private String mForegroundCountsJson;
    @SerializedName("float_counts")
    private String mFloatCountsJson;
    /**
     * Counts samples below 25. Each of temp25 through temp53 counts samples at exactly that whole
     * value, and temp_top counts samples above 53.
     */
    @SerializedName("temp_bottom")
    private int mTempBottom = 0;
    @SerializedName("temp25")
    private int mTemp25 = 0;
    @SerializedName("temp26")
    private int mTemp26 = 0;
    @SerializedName("temp27")
    private int mTemp27 = 0;
    @SerializedName("temp28")
    private int mTemp28 = 0;
    @SerializedName("temp29")
    private int mTemp29 = 0;
    @SerializedName("temp30")
    private int mTemp30 = 0;
    @SerializedName("temp31")
    private int mTemp31 = 0;
    @SerializedName("temp32")
    private int mTemp32 = 0;
    @SerializedName("temp33")
    private int mTemp33 = 0;
    @SerializedName("temp34")
    private int mTemp34 = 0;
    @SerializedName("temp35")
    private int mTemp35 = 0;
    @SerializedName("temp36")
    private int mTemp36 = 0;
    @SerializedName("temp37")
    private int mTemp37 = 0;
    @SerializedName("temp38")
    private int mTemp38 = 0;
    @SerializedName("temp39")
    private int mTemp39 = 0;
    @SerializedName("temp40")
    private int mTemp40 = 0;
    @SerializedName("temp41")
    private int mTemp41 = 0;
    @SerializedName("temp42")
    private int mTemp42 = 0;
    @SerializedName("temp43")
    private int mTemp43 = 0;
    @SerializedName("temp44")
    private int mTemp44 = 0;
    @SerializedName("temp45")
    private int mTemp45 = 0;
    @SerializedName("temp46")
    private int mTemp46 = 0;
    @SerializedName("temp47")
    private int mTemp47 = 0;
    @SerializedName("temp48")
    private int mTemp48 = 0;
    @SerializedName("temp49")
    private int mTemp49 = 0;
    @SerializedName("temp50")
    private int mTemp50 = 0;
    @SerializedName("temp51")
    private int mTemp51 = 0;
    @SerializedName("temp52")
    private int mTemp52 = 0;
    @SerializedName("temp53")
    private int mTemp53 = 0;
    @SerializedName("temp_top")
    private int mTempTop = 0;

    /**
     * Mutable scenario key whose fields all start empty and are filled by setters. equals and
     * hashCode use all ten fields, so a key must not change while it sits in a hash map; clone
     * gives an independent snapshot to store.
     */
    public static class ThermalScenarioKey {
        private String mScreenState = "";
        private String mThermalGroupState = "";
        private String mFloatWindowState = "";
        private String mCameraState = "";
        private String mCastingState = "";
        private String mDownloadState = "";
        private String mGPSState = "";
        private String mAudioState = "";
        private String mSplit = "";
        private String mPlugState = "";

        /**
         * Package-private static readers that the ThermalScenarioDTO constructor uses to copy each
         * state.
         */
        static String getAudioState(ThermalScenarioKey key) {
            return key.mAudioState;
        }

        static String getCameraState(ThermalScenarioKey key) {
            return key.mCameraState;
        }

        static String getCastingState(ThermalScenarioKey key) {
            return key.mCastingState;
        }

        static String getDownloadState(ThermalScenarioKey key) {
            return key.mDownloadState;
        }

        static String getFloatWindowState(ThermalScenarioKey key) {
            return key.mFloatWindowState;
        }

        static String getGPSState(ThermalScenarioKey key) {
            return key.mGPSState;
        }

        static String getPlugState(ThermalScenarioKey key) {
            return key.mPlugState;
        }

        static String getScreenState(ThermalScenarioKey key) {
            return key.mScreenState;
        }

        static String getSplit(ThermalScenarioKey key) {
            return key.mSplit;
        }

        static String getThermalGroupState(ThermalScenarioKey key) {
            return key.mThermalGroupState;
        }

        public ThermalScenarioKey() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Compares getClass rather than using instanceof, so a subclass instance never equals
            // a plain key. Setters must receive non-null strings, since each field's equals is
            // called directly.
            if (o != null && getClass() == o.getClass()) {
                ThermalScenarioKey other = (ThermalScenarioKey) o;
                return mScreenState.equals(other.mScreenState)
                        && mThermalGroupState.equals(other.mThermalGroupState)
                        && mFloatWindowState.equals(other.mFloatWindowState)
                        && mCameraState.equals(other.mCameraState)
                        && mCastingState.equals(other.mCastingState)
                        && mDownloadState.equals(other.mDownloadState)
                        && mGPSState.equals(other.mGPSState)
                        && mAudioState.equals(other.mAudioState)
                        && mSplit.equals(other.mSplit)
                        && mPlugState.equals(other.mPlugState);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same ten fields that equals compares, so equal keys produce equal hashes.
            return Objects.hash(mScreenState, mThermalGroupState, mFloatWindowState,
                    mCameraState, mCastingState, mDownloadState, mGPSState, mAudioState, mSplit, mPlugState);
        }

        public void setAudioState(String mAudioState) {
            this.mAudioState = mAudioState;
        }

        public void setCameraState(String mCameraState) {
            this.mCameraState = mCameraState;
        }

        public void setCastingState(String mCastingState) {
            this.mCastingState = mCastingState;
        }

        public void setDownloadState(String mDownloadState) {
            this.mDownloadState = mDownloadState;
        }

        public void setFloatWindowState(String mFloatWindowState) {
            this.mFloatWindowState = mFloatWindowState;
        }

        public void setGPSState(String mGPSState) {
            this.mGPSState = mGPSState;
        }

        /**
         * Maps the numeric plug code to a label: 0 is OFF, 1 is AC, 2 is USB and 4 is WIRELESS.
         * Any other code, such as 3, keeps the previous label, which is the empty string on a new
         * key.
         */
        public void setPlugState(int state) {
            switch (state) {
                case 0 -> mPlugState = "OFF";
                case 1 -> mPlugState = "AC";
                case 2 -> mPlugState = "USB";
                case 4 -> mPlugState = "WIRELESS";
                default -> {
                }
            }
        }

        public void setScreenState(String mScreenState) {
            this.mScreenState = mScreenState;
        }

        public void setSplit(String mSplit) {
            this.mSplit = mSplit;
        }

        public void setThermalGroupState(String mThermalGroupState) {
            this.mThermalGroupState = mThermalGroupState;
        }

        /**
         * Returns a new key through the copy constructor; the fields are immutable strings, so the
         * copy shares nothing mutable with its source.
         */
        @NonNull
        @Override
        public ThermalScenarioKey clone() {
            return new ThermalScenarioKey(this);
        }

        public ThermalScenarioKey(ThermalScenarioKey source) {
            mScreenState = source.mScreenState;
            mThermalGroupState = source.mThermalGroupState;
            mFloatWindowState = source.mFloatWindowState;
            mCameraState = source.mCameraState;
            mCastingState = source.mCastingState;
            mDownloadState = source.mDownloadState;
            mGPSState = source.mGPSState;
            mAudioState = source.mAudioState;
            mSplit = source.mSplit;
            mPlugState = source.mPlugState;
        }
    }

    /**
     * Copies the ten states when constructed, so later changes to key do not alter this DTO; the
     * counts and temperature buckets start empty.
     */
    public ThermalScenarioDTO(ThermalScenarioKey key) {
        mScreenState = ThermalScenarioKey.getScreenState(key);
        mThermalGroupState = ThermalScenarioKey.getThermalGroupState(key);
        mFloatWindowState = ThermalScenarioKey.getFloatWindowState(key);
        mCameraState = ThermalScenarioKey.getCameraState(key);
        mCastingState = ThermalScenarioKey.getCastingState(key);
        mDownloadState = ThermalScenarioKey.getDownloadState(key);
        mGPSState = ThermalScenarioKey.getGPSState(key);
        mAudioState = ThermalScenarioKey.getAudioState(key);
        mSplit = ThermalScenarioKey.getSplit(key);
        mPlugState = ThermalScenarioKey.getPlugState(key);
    }

    /**
     * One sample. Both names default to the text "null" and the temperature to 0, so a sample with
     * unset fields is still counted under those defaults.
     */
    public static class ThermalScenarioValue {
        private String mForegroundName = "null";
        private String mFloatWindowName = "null";
        private int mTemp = 0;

        static String getFloatWindowName(ThermalScenarioValue value) {
            return value.mFloatWindowName;
        }

        static String getForegroundName(ThermalScenarioValue value) {
            return value.mForegroundName;
        }

        static int getTemp(ThermalScenarioValue value) {
            return value.mTemp;
        }

        public void setFloatWindowName(String mFloatWindowName) {
            this.mFloatWindowName = mFloatWindowName;
        }

        public void setForegroundName(String mForegroundName) {
            this.mForegroundName = mForegroundName;
        }

        public void setTemp(int mTemp) {
            this.mTemp = mTemp;
        }
    }

    /**
     * Increments the count for this float window name, starting from 0 for a name not seen before.
     */
    private void setFloatCounts(String str) {
        Log.d("collectorManager", "ThermalScenarioValue setFloatCounts: " + str);
        mFloatCounts.put(str, mFloatCounts.getOrDefault(str, 0) + 1);
    }

    private void setForegroundCounts(String str) {
        Log.d("collectorManager", "ThermalScenarioValue setForegroundCounts: " + str);
        mForegroundCounts.put(str, mForegroundCounts.getOrDefault(str, 0) + 1);
    }

    /**
     * Puts one sample into a bucket: below 25 goes to mTempBottom, above 53 to mTempTop, and 25
     * through 53 to the counter for that exact value. For example, 30 increments mTemp30, 20
     * increments mTempBottom, and 60 increments mTempTop.
     */
    private void setTemp(int t) {
        Log.d("collectorManager", "ThermalScenarioValue setTemp: " + t);
        if (t < 25) {
            ++mTempBottom;
        } else if (t > 53) {
            ++mTempTop;
        }
        // A value outside 25..53 was already counted by the range checks above and hits the empty
        // default here, so each sample is counted exactly once.
        switch (t) {
            case 25 -> ++mTemp25;
            case 26 -> ++mTemp26;
            case 27 -> ++mTemp27;
            case 28 -> ++mTemp28;
            case 29 -> ++mTemp29;
            case 30 -> ++mTemp30;
            case 31 -> ++mTemp31;
            case 32 -> ++mTemp32;
            case 33 -> ++mTemp33;
            case 34 -> ++mTemp34;
            case 35 -> ++mTemp35;
            case 36 -> ++mTemp36;
            case 37 -> ++mTemp37;
            case 38 -> ++mTemp38;
            case 39 -> ++mTemp39;
            case 40 -> ++mTemp40;
            case 41 -> ++mTemp41;
            case 42 -> ++mTemp42;
            case 43 -> ++mTemp43;
            case 44 -> ++mTemp44;
            case 45 -> ++mTemp45;
            case 46 -> ++mTemp46;
            case 47 -> ++mTemp47;
            case 48 -> ++mTemp48;
            case 49 -> ++mTemp49;
            case 50 -> ++mTemp50;
            case 51 -> ++mTemp51;
            case 52 -> ++mTemp52;
            case 53 -> ++mTemp53;
            default -> {
                // 没命中数值范围，无需动作
            }
        }
    }

    /**
     * Compares only the scenario states other than split; counts and buckets are ignored, so DTOs
     * whose keys differ only in split are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            ThermalScenarioDTO other = (ThermalScenarioDTO) o;
            return mScreenState.equals(other.mScreenState)
                    && mThermalGroupState.equals(other.mThermalGroupState)
                    && mFloatWindowState.equals(other.mFloatWindowState)
                    && mCameraState.equals(other.mCameraState)
                    && mCastingState.equals(other.mCastingState)
                    && mDownloadState.equals(other.mDownloadState)
                    && mGPSState.equals(other.mGPSState)
                    && mAudioState.equals(other.mAudioState)
                    && mPlugState.equals(other.mPlugState);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same nine states that equals compares, so equal DTOs share a hash.
        return Objects.hash(mScreenState, mThermalGroupState, mFloatWindowState,
                mCameraState, mCastingState, mDownloadState, mGPSState, mAudioState, mPlugState);
    }

    /**
     * Records one sample. Call it once per sample, then call settlement before serializing.
     */
    public void setValue(ThermalScenarioValue value) {
        setForegroundCounts(ThermalScenarioValue.getForegroundName(value));
        setFloatCounts(ThermalScenarioValue.getFloatWindowName(value));
        setTemp(ThermalScenarioValue.getTemp(value));
    }

    /**
     * Overwrites both JSON strings with the current counts using the shared Gson from
     * CollectorConfig; calling it again after more samples replaces the earlier snapshot.
     */
    public void settlement() {
        Gson sGson = CollectorConfig.sGson;
        mForegroundCountsJson = sGson.toJson(mForegroundCounts);
        mFloatCountsJson = sGson.toJson(mFloatCounts);
    }

}
