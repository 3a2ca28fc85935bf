/*
 * Carries a sub-feature's name, value and on/off switch, built from JSON or from a parcel. Only
 * name, value and switch are parcelled; id is neither written nor read, so it is 0 after a round
 * trip.
 */
package com.miui.powerkeeper.cloudcontrol;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SubFeatureBean implements Parcelable {
    private static final String TAG = SubFeatureBean.class.getSimpleName();
    public String sub_name = null;
    public String sub_value = null;
    public boolean sub_switch = false;
    public long id;

    public SubFeatureBean() {
    }

    public SubFeatureBean(Parcel source) {
        // read in the same order as writeToParcel writes
        sub_name = source.readString();
        sub_value = source.readString();
        // Switch is stored as 1 or 0 in writeToParcel, so any positive int means on.
        sub_switch = source.readInt() > 0;
    }

    public static final Parcelable.Creator<SubFeatureBean> CREATOR
            = new Parcelable.Creator<SubFeatureBean>() {
        @Override
        public SubFeatureBean createFromParcel(Parcel in) {
            return new SubFeatureBean(in);
        }

        @Override
        public SubFeatureBean[] newArray(int size) {
            return new SubFeatureBean[size];
        }
    };

    public SubFeatureBean(String name, String value, String switchTag) {
        sub_name = name;
        sub_value = value;
        // Only the exact, case-sensitive string "true" turns the switch on; "TRUE", "1" or null
        // give false.
        sub_switch = (switchTag != null && switchTag.equals("true"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outcode, int flags) {
        outcode.writeString(sub_name);
        outcode.writeString(sub_value);
        outcode.writeInt(sub_switch ? 1 : 0);
    }

    /**
     * Returns null instead of throwing when any of the three keys is missing or the argument is
     * null, because every exception is swallowed.
     */
    public static SubFeatureBean parseFromJson(JSONObject subFeatureJson) {
        SubFeatureBean subFeature = null;
        try {
            String sub_name = subFeatureJson.getString("sub_name");
            String sub_value = subFeatureJson.getString("sub_value");
            String sub_switch = subFeatureJson.getString("sub_switch");
            subFeature = new SubFeatureBean(sub_name, sub_value, sub_switch);
        } catch (Exception e) {
        }
        return subFeature;
    }
}
