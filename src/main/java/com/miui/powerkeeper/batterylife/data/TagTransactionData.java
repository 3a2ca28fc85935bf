/*
 * Holds one transaction summary for a source tag, with public fields written under their annotated
 * keys when Gson serializes the object, and a toString for logging.
 */
package com.miui.powerkeeper.batterylife.data;

import com.google.gson.annotations.SerializedName;

public class TagTransactionData {
    @SerializedName("tr_cur_balance")public long mCurrentBalance;
    @SerializedName("tr_source_tag")public String mTag;
    @SerializedName("tr_source_delta")public long mDelta;
    @SerializedName("tr_source_ctp")public long mCtp;
    @SerializedName("tr_source_count")public int mCount;
    @SerializedName("tr_source_time")public long mTotalTime;
    @SerializedName("tr_source_controller_count")public int mControllerCount;

    /**
     * The parameter tatolTime is stored in mTotalTime, so the value appears in JSON under
     * "tr_source_time".
     */
    public TagTransactionData(long currentBalance,String tag,long delta,long ctp,int count,long tatolTime,int controllerCount) {
        mCurrentBalance = currentBalance;
        mTag = tag;
        mDelta = delta;
        mCtp = ctp;
        mCount = count;
        mTotalTime = tatolTime;
        mControllerCount = controllerCount;
    }

    @Override
    public String toString() {
        // The total time is labelled "mTatolTime" here, so searches in logs must use that
        // spelling, not the field name.
        return "TagTransactionData{" +
                "mCurrentBalance=" + mCurrentBalance +
                ", mTag='" + mTag + '\'' +
                ", mDelta=" + mDelta +
                ", mCtp=" + mCtp +
                ", mCount=" + mCount +
                ", mTatolTime=" + mTotalTime +
                ", mControllerCount=" + mControllerCount +
                '}';
    }

}
