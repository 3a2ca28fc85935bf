/*
 * Long-running service that forwards lifecycle events, intent actions and binder requests to the
 * PowerKeeperManager singleton obtained for this context. onCreate records whether this is the
 * first start, creates the manager and, if the boot-completed property already reads "1", also
 * runs its boot step. onStartCommand dispatches on the intent action: boot, enable, disable,
 * shutdown, notifications relayed by NotificationListener, cloud update, test and alarm; a null
 * intent or action falls back to the boot-property check. It returns START_STICKY, so the system
 * restarts it after it is killed.
 */
package com.miui.powerkeeper;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.miui.powerkeeper.utils.Utils;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class PowerKeeperBackgroundService extends Service {
    private static final String TAG = "PowerKeeperBackgroundService";
    /**
     * These three strings must match the ones NotificationListener uses to build its intents.
     */
    private static final String ACTION_NTF = "powerkeeper.action.NTF";
    private static final String ON_NTF_POSTED = "onNotificationPosted";
    private static final String ON_NTF_REMOVED = "onNotificationRemoved";
    private static final String ENABLE_STATE = "enable_state";
    private static final String DISABLE_STATE = "disable_state";

    @Override
    public IBinder onBind(Intent arg0) {
        Utils.logi(TAG, "onBind()");
        // Every bind receives the manager's own binder, so all clients talk to the same instance.
        return PowerKeeperManager.getInstance(this).asBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.logi(TAG, "onCreate()");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // True only when the key is absent; after the commit below the key exists, so later starts
        // store false until the preferences are cleared.
        boolean isFirstPowerOn = !settings.contains("is_first_power_on");
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("is_first_power_on", isFirstPowerOn);
        // commit writes synchronously, so the flag is on disk before the manager is created.
        editor.commit();

        PowerKeeperManager.getInstance(this).onCreate();
        // Covers a service created after boot has already finished, when no boot intent will
        // arrive to trigger this step.
        if(SystemProperties.get("sys.boot_completed").equals("1")){
            PowerKeeperManager.getInstance(this).onBootCompleted();
        }
    }

    @Override
    public void onDestroy() {
        PowerKeeperManager.getInstance(this).onDestroy();
        Utils.logi(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.logi(TAG, "onStartCommand()");
        if( intent != null && intent.getAction() != null ){
            // The first three actions are matched case-insensitively; the rest need an exact
            // match.
            if(intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
                Utils.logi(TAG, "onStartCommand() intent.getAction()==android.intent.action.BOOT_COMPLETED");
                PowerKeeperManager.getInstance(this).onBootCompleted();
            } else if (intent.getAction().equalsIgnoreCase(ENABLE_STATE)) {
                Utils.logi(TAG, "onStartCommand() intent.getAction()==" + ENABLE_STATE);
                // Enabling requires both the power keeper property and the presence of the
                // "miui.whetstone.power" system service, whereas disabling runs unconditionally.
                if(Utils.isPowerKeeperPropertyEnabled() && Utils.isSystemServiceExists("miui.whetstone.power")){
                    PowerKeeperManager.getInstance(this).onEnable();
                }
            } else if (intent.getAction().equalsIgnoreCase(DISABLE_STATE)) {
                Utils.logi(TAG, "onStartCommand() intent.getAction()==" + DISABLE_STATE);
                PowerKeeperManager.getInstance(this).onDisable();
            } else if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)){
                // Shutdown is handled with the same teardown the manager runs in onDestroy.
                PowerKeeperManager.getInstance(this).onDestroy();
            } else if (intent.getAction().equals(ACTION_NTF)) {
                // If both extras were present, only the posted event would be handled.
                if (intent.getParcelableExtra(ON_NTF_POSTED) != null) {
                    StatusBarNotification sbn = (StatusBarNotification)intent.getParcelableExtra(ON_NTF_POSTED);
                    PowerKeeperManager.getInstance(this).notifyNotificationPosted(sbn);
                } else if (intent.getParcelableExtra(ON_NTF_REMOVED) != null) {
                    StatusBarNotification sbn = (StatusBarNotification)intent.getParcelableExtra(ON_NTF_REMOVED);
                    PowerKeeperManager.getInstance(this).notifyNotificationRemoved(sbn);
                }
            } else if(intent.getAction().equals("cloud_update")){
                PowerKeeperManager.getInstance(this).onCloudUpdate();
            }else if(intent.getAction().equals("miui.intent.action.powerkeeper_test")){
                PowerKeeperManager.getInstance(this).onTestAction(intent);
            } else if (intent.getAction().equals("miui.intent.action.powerkeeper_alarm")) {
                PowerKeeperManager.getInstance(this).onAlarm(intent);
            }
        } else if(SystemProperties.get("sys.boot_completed").equals("1")){
            PowerKeeperManager.getInstance(this).onBootCompleted();
        }

        return START_STICKY;
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        PowerKeeperManager.getInstance(this).dump(fd,writer,args);
    }
}
