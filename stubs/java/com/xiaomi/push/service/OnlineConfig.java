// Stand-in for com.xiaomi.push.service.OnlineConfig (push service host): the config values the push server sends,
// keyed by ConfigKey value; keeps what it is told.
package com.xiaomi.push.service;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OnlineConfig {
    private static volatile OnlineConfig sInstance;
    private final Map<Integer, String> mValues = new ConcurrentHashMap<>();

    public static OnlineConfig getInstance(Context context) {
        if (sInstance == null) {
            synchronized (OnlineConfig.class) {
                if (sInstance == null) {
                    sInstance = new OnlineConfig();
                }
            }
        }
        return sInstance;
    }

    /**
     * A value from the server; null removes it.
     */
    public void updateValue(int key, String value) {
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
    }

    public boolean getBooleanValue(int key, boolean def) {
        String v = mValues.get(key);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    public long getLongValue(int key, long def) {
        String v = mValues.get(key);
        try {
            return v == null ? def : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
