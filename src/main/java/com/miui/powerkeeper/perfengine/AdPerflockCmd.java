/*
 * Keeps the raw text of a comma-separated key,value pair and splits it into key and value, and
 * dump returns the raw text. With other than two parts, as in "a,b,c", the text is kept but key
 * and value stay empty.
 */
package com.miui.powerkeeper.perfengine;

import android.text.TextUtils;

public class AdPerflockCmd {
    public String mText = "";
    public String mKey = "";
    public String mValue = "";

    public AdPerflockCmd(String str) {
        if (!TextUtils.isEmpty(str)) {
            mText = str;
            // xxx,yy
            String separator = ",";
            String arr[] = str.split(separator);
            if (arr.length == 2) {
                mKey = arr[0];
                mValue = arr[1];
            }
        }
    }

    public String dump() {
        return mText;
    }
}
