// Stand-in for the vendor whetstone service's com.miui.whetstone.BroadcastPolicy: the broadcasts restricted for one uid.
package com.miui.whetstone;

public class BroadcastPolicy {
    public int mUid;
    public String[] mRestrictTypes;

    public BroadcastPolicy(int uid, String[] restrictTypes) {
        mUid = uid;
        mRestrictTypes = restrictTypes;
    }
}
