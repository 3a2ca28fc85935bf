/*
 * Keeps two in-memory records: a per-uid flag saying whether that uid runs a service, and a set of
 * uid and package pairs whose version changed, each with a repeat count. Callers set the flag and
 * record changes, query them by uid or by package name, and empty the change set with
 * resetUidVersionChange. The service-state map is static and shared by every instance, while the
 * change set belongs to each instance.
 */
package com.miui.powerkeeper.resource.bigdata.resourcelight;

import android.content.Context;
import android.util.SparseBooleanArray;

import java.util.HashSet;
import java.util.Set;

public class ResourceUploader {
    private static ResourceUploader sInstance;
    public String TAG = "ResourceUploader";
    public String Name;
    public Context mContext;
    private static SparseBooleanArray mUidServiceState = new SparseBooleanArray();
    private Set<UidChange> mUidVersionChange = new HashSet<>();

    public ResourceUploader(Context context) {
        mContext = context;
    }

    public static synchronized ResourceUploader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ResourceUploader(context);
        }
        return sInstance;
    }

    /**
     * Matches on package name alone, so a change recorded under any uid returns true.
     */
    public boolean getPackageVersionChange(String packageName) {
        for (UidChange uidChange : mUidVersionChange) {
            if (packageName.equals(uidChange.packageName)) {
                return true;
            }
        }
        return false;
    }

    public boolean getUidState(int uid) {
        // A uid that was never set reports false.
        return mUidServiceState.get(uid, false);
    }

    public boolean getUidVersionChange(int uid) {
        for (UidChange uidChange : mUidVersionChange) {
            if (uid == uidChange.uid) {
                return true;
            }
        }
        return false;
    }

    public void resetUidVersionChange() {
        mUidVersionChange.clear();
    }

    public void setUidState(int uid, boolean isRunningService) {
        mUidServiceState.put(uid, isRunningService);
    }

    /**
     * A repeat of the same uid and package only bumps its count, while a new pair starts at 1.
     * UidChange overrides neither equals nor hashCode, so the HashSet compares by identity and
     * this loop alone prevents duplicates.
     */
    public void setUidVersionChange(int uid, String packageName) {
        for (UidChange uidChange : mUidVersionChange) {
            if (uid == uidChange.uid && packageName.equals(uidChange.packageName)) {
                uidChange.count++;
                return;
            }
        }
        UidChange uidChange = new UidChange();
        uidChange.uid = uid;
        uidChange.packageName = packageName;
        mUidVersionChange.add(uidChange);
    }

    private class UidChange {
        public int uid;
        public String packageName;
        public long count = 1;
        public long install = 0;
        public long remove = 0;
        public long upgrade = 0;
    }
}
