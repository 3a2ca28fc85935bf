/*
 * Holds one package's name and up to two power states: a primary one and a secondary one. The
 * state machine sets them while it parses a profile and reads them when that package comes to the
 * foreground. getState uses the primary slot first and falls back to the secondary one. Only the
 * name is written to a Parcel, so a package read back from one has both state slots empty.
 */
package com.miui.powerkeeper.statemachine;

import android.os.Parcel;
import android.os.Parcelable;

import com.miui.powerkeeper.statemachine.PowerStateMachine.PowerState;

public class PowerKeeperPackageInfo implements Parcelable {
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public Object createFromParcel(Parcel in) {
			 return new PowerKeeperPackageInfo(in);
		}

		@Override
		public Object[] newArray(int size) {
			return new PowerKeeperPackageInfo[size];
		}
	};
	
	public static final int PRIMARY_STATE = 0;
	
	public static final int SECOND_STATE = 1;
	
	public static final int STATE_SIZE = 2;
	
	private String mPackageName;
	
	/**
	 * Indexed by PRIMARY_STATE and SECOND_STATE; a slot stays null until its setter runs.
	 */
	private PowerState[] mState = new PowerState[STATE_SIZE];
	
	private PowerKeeperPackageInfo(Parcel in) {
		readFromParcel(in);
	}
	
	public PowerKeeperPackageInfo(String packageName) {
		mPackageName = packageName;
	}
	
	public void setPrimaryState(PowerState state) {
		mState[PRIMARY_STATE] = state;
	}
	
	public void setSecondState(PowerState state) {
		mState[SECOND_STATE] = state;
	}
	
	public PowerState getPrimaryState() {
		return mState[PRIMARY_STATE];
	}
	
	public PowerState getSecondState() {
		return mState[SECOND_STATE];
	}

	/**
	 * Example: with primary null and secondary home_state, this returns home_state; with both null
	 * it returns null.
	 */
	public PowerState getState() {
		if (mState[PRIMARY_STATE] != null) {
			return mState[PRIMARY_STATE];
		}
		
		return mState[SECOND_STATE];
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPackageName);
	}
	
	public void readFromParcel(Parcel in) {
		mPackageName = in.readString();
		// states are not parcelled, so start with empty slots
		mState = new PowerState[STATE_SIZE];
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		sb.append(mPackageName);
		if (mState[PRIMARY_STATE] != null) {
			sb.append(" primaryState:" + mState[PRIMARY_STATE].getName());
		}
		if (mState[SECOND_STATE] != null) {
			sb.append(" SecondState:" + mState[SECOND_STATE].getName());
		}
		sb.append('}');
		return sb.toString();
	}

}
