/*
 * Wraps one OneTrack analytics instance, built lazily by getInstance with double-checked locking
 * on the class, so only the first caller's context configures it. The constructor enables network
 * access and then builds the instance on the application context. If any step throws, mOneTrack
 * stays null and every track call becomes a no-op.
 */
package com.miui.powerkeeper.onetrack;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OneTrack;

import java.util.Map;

public class OneTrackManager {
    private static final String TAG = "OneTrack";

    private static final String APP_ID = "YOUR_ONETRACK_APP_ID";
    public static OneTrackManager sInstance;
    private OneTrack mOneTrack;

    private OneTrackManager(Context context) {
        try {
            setAccessNetworkEnable(context, true);
            Configuration config = new Configuration.Builder()
                    .setAppId(APP_ID)
                    .setChannel("com.miui.powerkeeper")
                    .setMode(OneTrack.Mode.APP)
                    .setAutoTrackActivityAction(true)
                    .build();
            // Taking the application context keeps the tracker from holding the caller's activity
            // or service context.
            mOneTrack = OneTrack.createInstance(context.getApplicationContext(), config);
            OneTrack.setDebugMode(false);
        } catch (Exception e) {
            Log.e(TAG, "init onetrack error", e);
        }
    }

    public static OneTrackManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (OneTrackManager.class) {
                if (sInstance == null) {
                    sInstance = new OneTrackManager(context);
                }
            }
        }
        return sInstance;
    }

    public void setAccessNetworkEnable(Context context, boolean enable) {
        try {
            OneTrack.setAccessNetworkEnable(context, enable);
        } catch (Exception e) {
            Log.e(TAG, "onetrack setAccessNetwork error", e);
        }
    }

    public void track(String event) {
        // Sends the event with an empty parameter map rather than null.
        track(event, new ArrayMap<>());
    }

    public void track(String event, Map<String, Object> params) {
        if (mOneTrack != null) {
            mOneTrack.track(event, params);
        }
    }

}
