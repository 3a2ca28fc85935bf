/*
 * Declares a bare Service whose onBind returns null, so binding to it gives clients no interface.
 */
package com.miui.powerkeeper.perfengine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PerfAccessibilityService extends Service  {
    private static final String TAG = "PeGameController_PerfAccessibilityService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
