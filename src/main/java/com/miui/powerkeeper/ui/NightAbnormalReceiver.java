/*
 * Posts a notification about abnormal power use at night; tapping it opens the scenario
 * power-saving screen, and two settings limit how often it is posted. onReceive calls
 * checkSendCondition, which reads the last send time and a send counter. sendNotification then
 * stamps the time and raises the counter, capped at three, before posting. When
 * ScenarioPowerSavingFragment resets the counter to zero, prompts can resume.
 */
package com.miui.powerkeeper.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Slog;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.NotificationUtils;
import com.miui.powerkeeper.utils.Utils;

import miui.os.Build;

public class NightAbnormalReceiver extends BroadcastReceiver {
    private static final String LAST_SLEEP_TIME = "last_sleep_notification_time";
    private static final long DEFAULT_SLEEP_VALUE = 0L;
    private static final String SLEEP_COUNTER = "sleep_notification_count";
    private static final int DEFAULT_SLEEP_COUNTER_VALUE = 0;
    /**
     * Three days in milliseconds: 3*24*60*60*1000 = 259,200,000.
     */
    private static final long RELEASE_THREE_DAYS_IN_MS = 3 * 24 * 60 * 60 * 1000L;
    private static final int MAX_COUNTER_VALUE = 3;
    private static final String NON_UI_CALLER = "caller";
    private static final String NIGHT_ABNORMAL_RECEIVER = "NightAbnormalReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Slog.i(NightAbnormalReceiver.class.getSimpleName(), "NightAbnormalReceiver:onReceive");
        if (checkSendCondition(context, intent)) {
            sendNotification(context);
        }
    }

    public boolean checkSendCondition(Context context, Intent intent) {
        if (Utils.isSleepModeEnabled(context)) {
            return false;
        }
        if (Build.IS_INTERNATIONAL_BUILD) {
            return false;
        }
        // A null intent never leads to a send.
        if (intent != null) {
            long lastSleepTime = SimpleSettings.Misc.getLong(context, LAST_SLEEP_TIME,
                    DEFAULT_SLEEP_VALUE);
            int counter = SimpleSettings.Misc.getIntForUser(context, SLEEP_COUNTER,
                    DEFAULT_SLEEP_COUNTER_VALUE, 0);
            long intervalTime = System.currentTimeMillis() - lastSleepTime;
            // && binds tighter than ||, so a zero timestamp (never sent) returns true whatever the
            // counter is. Otherwise three days must have passed and the counter must be below 3.
            // Example: last sent 4 days ago with counter 3 gives false.
            if (lastSleepTime == 0 || intervalTime >= RELEASE_THREE_DAYS_IN_MS
                    && counter < MAX_COUNTER_VALUE) {
                return true;
            }
        }
        return false;
    }

    public void sendNotification(Context context) {
        // The timestamp is written first, so the next check measures the three days from this
        // send.
        SimpleSettings.Misc.putLong(context, LAST_SLEEP_TIME, System.currentTimeMillis());
        int counter = SimpleSettings.Misc.getIntForUser(context, SLEEP_COUNTER,
                DEFAULT_SLEEP_COUNTER_VALUE, 0);
        // Caps the stored counter at 3. Once it is there, the three-day branch of
        // checkSendCondition stays closed until something resets the counter.
        if (counter < MAX_COUNTER_VALUE) {
            SimpleSettings.Misc.putIntForUser(context, SLEEP_COUNTER, counter + 1, 0);
        }
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intentSend = new Intent(context, ScenarioPowerSavingActivity.class);
        // This extra tells ScenarioPowerSavingFragment that the screen was opened from this
        // notification, and the fragment counts it as a click event.
        intentSend.putExtra(NON_UI_CALLER, NIGHT_ABNORMAL_RECEIVER);

        PendingIntent intentActivity = PendingIntent.getActivity(context,
                0, intentSend, 0);
        Notification.Builder builder =
                NotificationUtils.createNotificationBuilder(context);
        builder.setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(context.getResources().getString(R.string.power_consume_abnormal_night))
                .setContentText(context.getResources().getString(R.string.enable_sleep_mode))
                .setContentIntent(intentActivity).setAutoCancel(true);
        // The string resource id serves only as the notification id, so a new prompt replaces one
        // that is still showing.
        manager.notify(R.string.app_preload_policies_summary, builder.build());
    }

}
