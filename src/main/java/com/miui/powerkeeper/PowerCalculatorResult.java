/*
 * Carries one package's power-use figures between processes, either as a Parcelable or through
 * Java serialization. writeToParcel and the Parcel constructor must agree on field order: name,
 * consumption, time, percent.
 */
package com.miui.powerkeeper;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PowerCalculatorResult  implements Parcelable, Serializable {

    private static final long serialVersionUID = 6052760478212638136L;
    public String packageName;
    public long consumptionUah;
    public long time;
    public int  percent;

    /**
     * Percent arrives as a long and is narrowed by a cast, so out-of-range values wrap; for
     * example 4294967297L becomes 1.
     */
    public PowerCalculatorResult( String packageName, long consumptionUah, long time, long percent ) {
        this.packageName = packageName;
        this.consumptionUah = consumptionUah;
        this.time = time;
        this.percent = (int)percent;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeLong(consumptionUah);
        out.writeLong(time);
        out.writeInt(percent);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public PowerCalculatorResult createFromParcel(Parcel source) {

            return new PowerCalculatorResult(source);
        }

        @Override
        public PowerCalculatorResult[] newArray(int size) {
            return new PowerCalculatorResult[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel writes them; reordering either method without the
     * other corrupts every field after the change.
     */
    public PowerCalculatorResult(Parcel source) {
        packageName = source.readString();
        consumptionUah = source.readLong();
        time = source.readLong();
        percent = source.readInt();
    }

}
