/*
 * Checks whether accounts.google.com answers a single ping and announces the answer as a
 * broadcast. Each intent delivered to the service runs onHandleIntent, which calls
 * isGoogleReachable, which pings through isNetworkReachable; nothing inside the intent is read.
 */
package com.miui.powerkeeper.generalcontrol;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public class GmsRuleIntentService extends IntentService {
    public static final String TAG = "PowerKeeperGC.GMS";
    public static final boolean debug = false;
    public static final String ACTION_GOOGLE_REACHABLE = "gms.google.reachable.status";
    public static final String REACHABLE_STATUS = "reachable";
    public static final String GOOGLE_URL = "accounts.google.com";

    public GmsRuleIntentService(){
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is logged and dropped without sending any broadcast.
        if (intent == null) {
            Log.e(TAG, "intent is null, which should never happen!");
            return;
        }

        boolean googleReachable = isGoogleReachable();

        Log.d(TAG, "googleReachable  = " + googleReachable);

        Intent intentReachable= new Intent(ACTION_GOOGLE_REACHABLE);
        // Receivers of this action read the boolean under the key "reachable"; true means the ping
        // got a reply.
        intentReachable.putExtra(REACHABLE_STATUS, googleReachable);
        sendBroadcast(intentReachable);
    }

    public boolean isGoogleReachable() {
        return isNetworkReachable(GOOGLE_URL);
    }

    public boolean isNetworkReachable(String url) {
        boolean result = false;
        Process p1 = null;

        try {
            Runtime runtime = Runtime.getRuntime();
            String format = "/system/bin/ping -c 1 %s";
            // For example, the url accounts.google.com gives the command /system/bin/ping -c 1
            // accounts.google.com.
            String command = String.format(format, url);
            p1 = runtime.exec(command);
            // waitFor blocks until ping exits, which the worker thread of the service can afford.
            // Exit code 0 means a reply arrived; any other code, or an exception while starting or
            // waiting, leaves result false.
            int returnVal = p1.waitFor();
            result = (returnVal == 0);
        } catch (IOException e) {
            Log.e(TAG, "isNetworkReachable", e);
        } catch (Exception e) {
            Log.e(TAG, "isNetworkReachable", e);
        }

        return result;
    }
}
