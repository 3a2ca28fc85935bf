// Stand-in for com.xiaomi.push.service.AppRegionStorage (push service host): the region the push server assigned
// to this device; keeps what it is told, null until then.
package com.xiaomi.push.service;

import android.content.Context;

public class AppRegionStorage {
    private static volatile AppRegionStorage sInstance;
    private volatile String mRegion;

    public static AppRegionStorage getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AppRegionStorage.class) {
                if (sInstance == null) {
                    sInstance = new AppRegionStorage();
                }
            }
        }
        return sInstance;
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String region) {
        mRegion = region;
    }
}
