/*
 * Holds one package's checker record, a time type plus a list of record types, for passing between
 * processes as a Parcelable; the class is also marked Serializable. The two string constants
 * expose a query method name and a bundle key under which these results can be looked up.
 */
package com.miui.powerkeeper;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PowerCheckerResult  implements Parcelable, Serializable {
    public final static String METHOD_QUERY = "QueryPowerCheckerResults";
    public final static String BUNDLE_KEY = "PowerCheckerResults";

    public String packageName;
    public int timeType;
    public List recordTypes = new ArrayList();

    /**
     * This is the same serialVersionUID value that PowerCalculatorResult uses.
     */
    private static final long serialVersionUID = 6052760478212638136L;

    public PowerCheckerResult(Parcel source) {
        packageName = source.readString();
        timeType = source.readInt();
        // Uses the class loader of Integer, the boot loader, to rebuild the list that writeList
        // wrote, so the elements must be types Parcel can read without an app class loader.
        recordTypes = source.readArrayList(Integer.class.getClassLoader());
    }

    public PowerCheckerResult(String packageName, int timeType, List recordTypes ){
        this.packageName = packageName;
        this.timeType = timeType;
        // Keeps the caller's list reference rather than the default empty list; passing null
        // replaces that default with null.
        this.recordTypes = recordTypes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeInt(timeType);
        out.writeList(recordTypes);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public PowerCheckerResult createFromParcel(Parcel source) {

            return new PowerCheckerResult(source);
        }

        @Override
        public PowerCheckerResult[] newArray(int size) {
            return new PowerCheckerResult[size];
        }
    };


}
