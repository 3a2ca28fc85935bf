// Stand-in for com.xiaomi.mipush.sdk.AppInfoHolder (push client SDK): this app's registration with the push
// service; keeps what it is told, empty until then.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class AppInfoHolder {
    private static volatile AppInfoHolder sInstance;
    private volatile String mRegId;
    private volatile String mRegSecret;
    private volatile boolean mInvalidated;

    public static AppInfoHolder getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AppInfoHolder.class) {
                if (sInstance == null) {
                    sInstance = new AppInfoHolder();
                }
            }
        }
        return sInstance;
    }

    public void putRegIDAndSecret(String regId, String regSecret) {
        mRegId = regId;
        mRegSecret = regSecret;
        mInvalidated = false;
    }

    public void invalidate() {
        mInvalidated = true;
    }

    public String getRegID() {
        return mRegId;
    }

    public String getRegSecret() {
        return mRegSecret;
    }

    public boolean invalidated() {
        return mInvalidated;
    }
}
