// Stand-in for the vendor framework's miui.process.ForegroundInfo: who is in the foreground now and before.
package miui.process;

import android.os.Parcel;
import android.os.Parcelable;

public class ForegroundInfo implements Parcelable {
    public String mForegroundPackageName;
    public int mForegroundUid = -1;
    public int mForegroundPid = -1;
    public String mLastForegroundPackageName;
    public int mLastForegroundUid = -1;
    public String mMultiWindowForegroundPackageName;
    /** Bit 0 set: the foreground app was cold started. */
    public int mFlags;

    public ForegroundInfo() {
    }

    public ForegroundInfo(ForegroundInfo other) {
        mForegroundPackageName = other.mForegroundPackageName;
        mForegroundUid = other.mForegroundUid;
        mForegroundPid = other.mForegroundPid;
        mLastForegroundPackageName = other.mLastForegroundPackageName;
        mLastForegroundUid = other.mLastForegroundUid;
        mMultiWindowForegroundPackageName = other.mMultiWindowForegroundPackageName;
        mFlags = other.mFlags;
    }

    private ForegroundInfo(Parcel in) {
        mForegroundPackageName = in.readString();
        mForegroundUid = in.readInt();
        mForegroundPid = in.readInt();
        mLastForegroundPackageName = in.readString();
        mLastForegroundUid = in.readInt();
        mMultiWindowForegroundPackageName = in.readString();
        mFlags = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mForegroundPackageName);
        dest.writeInt(mForegroundUid);
        dest.writeInt(mForegroundPid);
        dest.writeString(mLastForegroundPackageName);
        dest.writeInt(mLastForegroundUid);
        dest.writeString(mMultiWindowForegroundPackageName);
        dest.writeInt(mFlags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ForegroundInfo> CREATOR = new Creator<ForegroundInfo>() {
        @Override
        public ForegroundInfo createFromParcel(Parcel in) {
            return new ForegroundInfo(in);
        }

        @Override
        public ForegroundInfo[] newArray(int size) {
            return new ForegroundInfo[size];
        }
    };

    @Override
    public String toString() {
        return "ForegroundInfo{mForegroundPackageName=" + mForegroundPackageName + ", mForegroundUid="
                + mForegroundUid + ", mForegroundPid=" + mForegroundPid + ", mLastForegroundPackageName="
                + mLastForegroundPackageName + ", mLastForegroundUid=" + mLastForegroundUid + ", mFlags=" + mFlags + "}";
    }
}
