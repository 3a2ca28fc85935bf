/*
 * Carries an app's uid and activity state between processes, either as a Parcel or through Java
 * serialization.
 */
package com.miui.powerkeeper.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AppStateInfo implements Parcelable, Serializable {
  public static final Parcelable.Creator<AppStateInfo> CREATOR = new Parcelable.Creator<AppStateInfo>() {
    @Override
    public AppStateInfo createFromParcel(Parcel source) {
      return new AppStateInfo(source);
    }

    @Override
    public AppStateInfo[] newArray(int size) {
      return new AppStateInfo[size];
    }
  };
  public String activeState;
  public int uid;

  public AppStateInfo() {
  }

  /**
   * Reads the fields in the order writeToParcel writes them, uid then activeState. Changing one
   * order without the other garbles both fields.
   */
  public AppStateInfo(Parcel in) {
    uid = in.readInt();
    activeState = in.readString();
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(uid);
    dest.writeString(activeState);
  }
}
