/*
 * A write-once record of system-wide consumption figures, laid out for JSON through Gson: the
 * constructor fills sixteen private fields, and each field is written under the key named in its
 * @SerializedName annotation. There are no getters or setters, so the values can only be read back
 * through Gson serialization or toString. Totals are paired with the count of events they sum,
 * such as cumulativeProfit with numProfitableActions, so a reader can derive averages from the
 * serialized output.
 */
package com.miui.powerkeeper.batterylife.data;

import com.google.gson.annotations.SerializedName;

public class SsruSystemData {
    /**
     * The JSON key comes from the annotation string, not the field name, so renaming a field
     * leaves the serialized output unchanged, while editing the string changes what downstream
     * readers must look for.
     */
    @SerializedName("satiated_Consumption_Limit")private long mSatiatedConsumptionLimit;
    @SerializedName("default_Consumption_Limit")private long mDefaultConsumptionLimit;
    @SerializedName("flag")private int mFlag;
    /**
     * Most cumulative totals are long, but the battery discharge total and every count are int, so
     * those values are bounded by the int range.
     */
    @SerializedName("cumulative_battery_discharge")private int cumulativeBatteryDischarge;
    @SerializedName("cumulative_profit")private long cumulativeProfit;
    @SerializedName("num_profitable_actions")private int numProfitableActions;
    @SerializedName("cumulative_loss")private long cumulativeLoss;
    @SerializedName("num_unprofitable_actions")private int numUnprofitableActions;
    @SerializedName("cumulative_rewards")private long cumulativeRewards;
    @SerializedName("num_rewards")private int numRewards;
    @SerializedName("cumulative_positive_regulations")private long cumulativePositiveRegulations;
    @SerializedName("num_positive_regulations")private int numPositiveRegulations;
    @SerializedName("cumulative_negative_regulations")private long cumulativeNegativeRegulations;
    /**
     * The key starts with a capital N, unlike "num_positive_regulations", and readers of the JSON
     * must use exactly this spelling.
     */
    @SerializedName("num_Negative_regulations")private int numNegativeRegulations;
    @SerializedName("screen_off_discharge_mah")private long screenOffDischargeMah;
    @SerializedName("screen_off_duration_ms")private long screenOffDurationMs;

    /**
     * Arguments are positional and follow field declaration order, so neighbouring long and int
     * values can be swapped by a caller without a compile error. Each value is stored as given,
     * with no validation, so zero or negative numbers pass through.
     */
    public SsruSystemData(long satiatedConsumptionLimit,long defaultConsumptionLimit,int flag,int cumulativeBatteryDischarge
            ,long cumulativeProfit,int numProfitableActions,long cumulativeLoss,int numUnprofitableActions
            ,long cumulativeRewards,int numRewards,long cumulativePositiveRegulations,int numPositiveRegulations
            ,long cumulativeNegativeRegulations,int numNegativeRegulations,long screenOffDischargeMah,long screenOffDurationMs) {
        mSatiatedConsumptionLimit = satiatedConsumptionLimit;
        mDefaultConsumptionLimit = defaultConsumptionLimit;
        mFlag = flag;
        this.cumulativeBatteryDischarge = cumulativeBatteryDischarge;
        this.cumulativeProfit = cumulativeProfit;
        this.numProfitableActions = numProfitableActions;
        this.cumulativeLoss = cumulativeLoss;
        this.numUnprofitableActions = numUnprofitableActions;
        this.cumulativeRewards = cumulativeRewards;
        this.numRewards = numRewards;
        this.cumulativePositiveRegulations = cumulativePositiveRegulations;
        this.numPositiveRegulations = numPositiveRegulations;
        this.cumulativeNegativeRegulations = cumulativeNegativeRegulations;
        this.numNegativeRegulations = numNegativeRegulations;
        this.screenOffDischargeMah = screenOffDischargeMah;
        this.screenOffDurationMs = screenOffDurationMs;
    }

    @Override
    public String toString() {
        // Labels here are Java field names, not JSON keys, so a log line shows mFlag where the
        // serialized JSON shows flag.
        return "SsruSystemData{" +
                "mSatiatedConsumptionLimit=" + mSatiatedConsumptionLimit +
                ", mDefaultConsumptionLimit=" + mDefaultConsumptionLimit +
                ", mFlag=" + mFlag +
                ", cumulativeBatteryDischarge=" + cumulativeBatteryDischarge +
                ", cumulativeProfit=" + cumulativeProfit +
                ", numProfitableActions=" + numProfitableActions +
                ", cumulativeLoss=" + cumulativeLoss +
                ", numUnprofitableActions=" + numUnprofitableActions +
                ", cumulativeRewards=" + cumulativeRewards +
                ", numRewards=" + numRewards +
                ", cumulativePositiveRegulations=" + cumulativePositiveRegulations +
                ", numPositiveRegulations=" + numPositiveRegulations +
                ", cumulativeNegativeRegulations=" + cumulativeNegativeRegulations +
                ", numNegativeRegulations=" + numNegativeRegulations +
                ", screenOffDischargeMah=" + screenOffDischargeMah +
                ", screenOffDurationMs=" + screenOffDurationMs +
                '}';
    }

}
