// Stand-in for the vendor screen-mirroring service's com.xiaomi.mirror.MirrorManager: keeps the input callbacks registered.
package com.xiaomi.mirror;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MirrorManager {
    private static MirrorManager sInstance;
    public final List<IMirrorManager.AcceptInputCallback> mAcceptInputCallbacks = new ArrayList<>();

    public static synchronized MirrorManager get(Context context) {
        if (sInstance == null) {
            sInstance = new MirrorManager();
        }
        return sInstance;
    }

    public synchronized void regAcceptInputCallback(IMirrorManager.AcceptInputCallback callback) {
        mAcceptInputCallbacks.add(callback);
    }
}
