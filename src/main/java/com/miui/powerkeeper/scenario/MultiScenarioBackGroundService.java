/*
 * Service that, for the owner user and only when the persist.sys.powmillet.enable property is
 * true, builds the doze and frozen scenarios plus MdnsResource and SockResource and switches them
 * on or off on request. onCreate creates the shared HandlerThread and the four objects.
 * onStartCommand then reads the intent action: ALLOW_MULSCENA enables each object on that thread,
 * and IGNOR_MULSCENA disables them. The objects and the thread are kept in static fields so other
 * code can reach them through the static getters.
 */
package com.miui.powerkeeper.scenario;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import com.miui.powerkeeper.resource.MdnsResource;
import com.miui.powerkeeper.resource.Resource;
import com.miui.powerkeeper.resource.SockResource;

public class MultiScenarioBackGroundService extends Service {

    private static final String TAG = "MultiScenario.MultiSceBGService";
    public static final String ALLOW_MULSCENA = "allow_mulscena";
    public static final String IGNOR_MULSCENA = "ignore_mulscena";
    private static boolean sIsSupport = false;

    public static DozeModeScenario sDozeModeScenario;
    public static FrozenModeScenario sFrozenModeScenario;
    public static MdnsResource sMdnsResource;
    public static SockResource sSockResource;
    private static HandlerThread sThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // For any other user the service stops at once and nothing is built.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            stopSelf();
            return;
        }
        // sIsSupport also gates onStartCommand; when false, no objects exist and each start
        // request stops the service.
        sIsSupport = SystemProperties.getBoolean("persist.sys.powmillet.enable", false);
        if (!sIsSupport) {
            return;
        }
        Log.d(TAG, "onCreate()");
        // The thread must exist before enable passes it on, since Scenario.enable builds its
        // handler from that thread's looper.
        ensureThreadLocked();
        sDozeModeScenario = new DozeModeScenario(this, "DozeModeScenario");
        sFrozenModeScenario = new FrozenModeScenario(this, "FrozenModeScenario");
        sMdnsResource = new MdnsResource(this, "MdnsResource");
        sSockResource = new SockResource(this, "SockResource");
    }

    @Override
    public void onDestroy() {
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            super.onDestroy();
            return;
        }
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // Starts for another user, or with the feature off, only stop the service.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER || !sIsSupport) {
            stopSelf();
            return START_STICKY;
        }

        Log.d(TAG, ": onStartCommand");
        // A null intent, as delivered on a sticky restart, or an unknown action changes nothing.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(ALLOW_MULSCENA)) {
                // When onCreate already made the thread, this call does nothing.
                ensureThreadLocked();
                enableScenarioAndResource(true);
            } else if (intent.getAction().equals(IGNOR_MULSCENA)) {
                enableScenarioAndResource(false);
            }
        }
        return START_STICKY;
    }

    private void enableScenarioAndResource (boolean enableFlag) {
        Log.d(TAG, ": enableScenarioAndResource flag is " + enableFlag);
        if (enableFlag) {
            if (sDozeModeScenario != null) {
                sDozeModeScenario.enable(sThread);
            }
            if (sFrozenModeScenario != null) {
                sFrozenModeScenario.enable(sThread);
            }
        if (sMdnsResource != null) {
            sMdnsResource.enable(sThread);
        }
            if (sSockResource != null) {
                sSockResource.enable(sThread);
            }
        } else {
            if (sDozeModeScenario != null) {
                sDozeModeScenario.disable();
            }
            if (sFrozenModeScenario != null) {
                sFrozenModeScenario.disable();
            }
            // The two resources are disabled only when both exist.
            if (sMdnsResource != null && sSockResource != null) {
                sMdnsResource.disable();
                sSockResource.disable();
            }
            // Called here as an ordinary method: it logs and runs Service.onDestroy, but it does
            // not stop the service.
            onDestroy();
        }
    }

    /**
     * Lazily creates and starts the one HandlerThread that all four objects are enabled on; later
     * calls leave it unchanged.
     */
    private static void ensureThreadLocked() {
        if (sThread == null) {
            sThread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_DEFAULT);
            sThread.start();
        }
    }

    /**
     * Creates the thread on first use, so callers get a started thread even before onCreate has
     * run.
     */
    public static HandlerThread getThread() {
        ensureThreadLocked();
        return sThread;
    }

    /**
     * Returns null until onCreate has run with the feature enabled; the other getters behave the
     * same.
     */
    public static DozeModeScenario getDozeModeScenario() {
        return sDozeModeScenario;
    }

    public static FrozenModeScenario getFrozenModeScenario() {
        return sFrozenModeScenario;
    }

    public static MdnsResource getMdnsResource() {
        return sMdnsResource;
    }

    public static SockResource getSockResource() {
        return sSockResource;
    }
}
