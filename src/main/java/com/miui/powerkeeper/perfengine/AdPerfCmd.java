/*
 * Splits a "#"-separated triple into path, origin and boost, and dump joins them back with "#".
 * Input with other than three parts, such as "1#80", leaves all three empty, so dump returns "##".
 */
package com.miui.powerkeeper.perfengine;

import android.text.TextUtils;

public class AdPerfCmd {
    public String mPath = "";
    public String mOrigin = "";
    public String mBoost = "";

    public AdPerfCmd(String str) {
        if (!TextUtils.isEmpty(str)) {
            // 1#80#5
            String separator = "#";
            String arr[] = str.split(separator);
            if (arr.length == 3) {
                mPath = arr[0];
                mOrigin = arr[1];
                mBoost = arr[2];
            }
        }
    }

    public String dump() {
        return mPath + "#" + mOrigin + "#" + mBoost;
    }

}
