/*
 * Starts the app's background services in response to system broadcasts. On boot-completed it
 * starts six services for the owner user, and on shutdown it forwards the shutdown action to
 * PowerKeeperBackgroundService alone. initPowerKeeper is a separate static entry point that starts
 * only the background and checker services, with no action set. Every start targets
 * UserHandle.OWNER, so the services run for the owner user whichever user receives the broadcast.
 */
package com.miui.powerkeeper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

import com.miui.powerkeeper.locationpolicy.LocationPolicyService;
import com.miui.powerkeeper.logsystem.LogSystemService;
import com.miui.powerkeeper.powerchecker.PowerCheckerService;
import com.miui.powerkeeper.pushaligpolicy.PushHBAligPolicyService;
import com.miui.powerkeeper.thermal.ThermalService;

public class PowerKeeperReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any action other than boot-completed or shutdown falls through with no effect.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.d("PowerKeeperService", "start");
            startServiceAsBootCompleted(context);
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            Log.d("PowerKeeperService", "shutdown");
            // Only the background service is told about shutdown; the other services started at
            // boot get no shutdown intent from here.
            Intent pkBootCmpIntent = new Intent(context, PowerKeeperBackgroundService.class);
            pkBootCmpIntent.setAction(action);
            context.startServiceAsUser(pkBootCmpIntent, UserHandle.OWNER);
        }
    }

    /**
     * Unlike the boot path, these intents carry no action, so the services see a plain start
     * rather than boot-completed.
     */
    public static void initPowerKeeper(Context context) {
        Log.d("PowerKeeperService", "initPowerKeeper");
        // Start PowerKeeperService
        Intent pkService = new Intent(context, PowerKeeperBackgroundService.class);
        context.startServiceAsUser(pkService,
                UserHandle.OWNER);
        Intent ppService = new Intent(context, PowerCheckerService.class);
        context.startServiceAsUser(ppService, UserHandle.OWNER);
    }

    /**
     * The first four intents carry ACTION_BOOT_COMPLETED so each service can tell a boot start
     * from another start; the last two are sent without an action.
     */
    private void startServiceAsBootCompleted(Context context) {
        Intent pkBootCmpIntent = new Intent(context, PowerKeeperBackgroundService.class);
        pkBootCmpIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
        context.startServiceAsUser(pkBootCmpIntent, UserHandle.OWNER);

        Intent ppBootCmpIntent = new Intent(context, PowerCheckerService.class);
        ppBootCmpIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
        context.startServiceAsUser(ppBootCmpIntent, UserHandle.OWNER);
        Intent locationBootCompleted = new Intent(context, LocationPolicyService.class);
        locationBootCompleted.setAction(Intent.ACTION_BOOT_COMPLETED);
        context.startServiceAsUser(locationBootCompleted, UserHandle.OWNER);
        Intent pushAlignBootCompleted = new Intent(context, PushHBAligPolicyService.class);
        pushAlignBootCompleted.setAction(Intent.ACTION_BOOT_COMPLETED);
        context.startServiceAsUser(pushAlignBootCompleted, UserHandle.OWNER);
        // thermal scenarios run for the owner user; the service's daily alarm keeps it going
        context.startServiceAsUser(new Intent(context, ThermalService.class), UserHandle.OWNER);
        // the battery-drop log system turns itself on and off from its log_system_config
        context.startServiceAsUser(new Intent(context, LogSystemService.class), UserHandle.OWNER);
    }
}
