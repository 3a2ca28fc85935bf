// Stand-in for the vendor whetstone service's com.miui.whetstone.AlarmPolicy: the alarms restricted for one uid.
package com.miui.whetstone;

public class AlarmPolicy {
    public int mUid;
    /** Restricted alarm tags (or windows); null restricts none by tag. */
    public String[] mTags;
    /** Restricted alarm types. */
    public int[] mTypes;

    public AlarmPolicy(int uid, String[] tags) {
        mUid = uid;
        mTags = tags;
    }

    public AlarmPolicy(int uid, int[] types) {
        mUid = uid;
        mTypes = types;
    }
}
