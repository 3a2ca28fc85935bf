/*
 * Keeps a static map from a fixed set of package names to uids, where -1 marks a uid not yet
 * assigned. initGroup resets the map to those packages, setGroupUid fills in uids for them only,
 * and the lookups answer by package or by uid.
 */
package com.miui.powerkeeper.provider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class PreSetGroup {

    private static HashMap mGroupHeadUidMap = new HashMap();

    public static void initGroup() {
        mGroupHeadUidMap.clear();

        mGroupHeadUidMap.put("android", -1);
        mGroupHeadUidMap.put("com.android.providers.telephony", -1);
        mGroupHeadUidMap.put("com.android.contacts", -1);
        mGroupHeadUidMap.put("com.google.android.gsf", -1);
        mGroupHeadUidMap.put("com.android.providers.downloads.ui", -1);
    }

    public static boolean isGroupHead(String pkg) {
        return mGroupHeadUidMap.containsKey(pkg);
    }

    public static boolean isGroupUid(int uid) {
        return mGroupHeadUidMap.containsValue(uid);
    }

    public static void setGroupUid(String pkg, int uid) {
        if (mGroupHeadUidMap.containsKey(pkg)) {
            // Unknown packages are ignored, so the key set stays the one initGroup built.
            mGroupHeadUidMap.put(pkg, uid);
        }
    }

    public static String getGroupHead(int uid) {
        String s = "";
        if(mGroupHeadUidMap.containsValue(uid)) {
            Iterator iter = mGroupHeadUidMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                // Keeps the last match in HashMap iteration order, so when two heads share a uid
                // the winner is not fixed; with no match the empty string is returned.
                s = ((int) entry.getValue() == uid) ? (String) entry.getKey() : s;
            }
        }
        return s;
    }
}
