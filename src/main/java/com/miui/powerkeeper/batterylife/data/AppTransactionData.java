/*
 * Groups the per-tag transaction records read for one package, as built by
 * ProcSsruTransactionManager.getTransactionData and serialized by Gson under tr_ names.
 */
package com.miui.powerkeeper.batterylife.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AppTransactionData{
    @SerializedName("tr_pkg_name")
    String mPakageName;

    @SerializedName("tr_transaction_list")
    public ArrayList<TagTransactionData> mTransactionDataList;

    /**
     * Keeps the given list by reference, so changes made through mTransactionDataList affect the
     * caller's list too.
     */
    public AppTransactionData(String pakageName, ArrayList<TagTransactionData> list) {
        mPakageName = pakageName;
        mTransactionDataList = list;
    }

    @Override
    public String toString() {
        return "AppTransactionData{" +
                "mPakageName='" + mPakageName + '\'' +
                ", mTransactionDataList=" + mTransactionDataList +
                '}';
    }
}
