/*
 * Robolectric tests for the tool screens and helper services: the cloud server switch in
 * CloudInfoActivity, ThermalConfigActivity opened by a secret code and editing a thermal config
 * file, PowerToolsConfigActivity starting its overlay services, BgService's toasts and dialog, and
 * the night-power-abnormal notification receiver. Each test drives a component directly and checks
 * what Robolectric's shadows recorded: settings in SimpleSettings.Misc, broadcasts, started or
 * stopped services, toasts, dialogs, overlay views or notifications. Asynchronous work is awaited
 * with idleUntil from ExtremePowerScreensTest.
 */
package com.miui.powerkeeper.ui;

import static com.miui.powerkeeper.ui.ExtremePowerScreensTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermalconfig.ThermalConfigParse;
import com.miui.powerkeeper.thermalconfig.ThermalConfigReceiver;
import com.miui.powerkeeper.ui.framerate.CurrentFloatingService;
import com.miui.powerkeeper.ui.framerate.FrameRateService;
import com.miui.powerkeeper.ui.framerate.PowerToolsConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {

    @Test
    public void cloudServerSwitchesOnlyOnWifi() {
        Application app = RuntimeEnvironment.getApplication();
        CloudInfoActivity activity = Robolectric.buildActivity(CloudInfoActivity.class,
                new Intent(app, CloudInfoActivity.class).putExtra("caller", "test")).setup().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // no Wi-Fi: refused with the alert, nothing written
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        activity.findViewById(R.id.btn_staging_addr).performClick();
        // The empty default shows that nothing was stored while Wi-Fi was missing.
        assertEquals("", SimpleSettings.Misc.getString(app, "cloud_current_enviroment", ""));
        assertEquals(app.getString(R.string.failure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // A capabilities object whose only transport is Wi-Fi, which is enough for the switch to
        // proceed.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        activity.findViewById(R.id.btn_staging_addr).performClick();
        assertEquals("http://config-test.example/api/v1/base/profile/",
                SimpleSettings.Misc.getString(app, "cloud_current_enviroment", ""));
        // The last broadcast is the one the switch sent, asking CloudUpdateReceiver to update the
        // profile from the new server.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("update_profile", sent.getAction());
        assertEquals("com.miui.powerkeeper.cloudcontrol.CloudUpdateReceiver", sent.getComponent().getClassName());
        // The label of the current address names the environment that was just chosen.
        assertTrue(((TextView) activity.findViewById(R.id.tv_current_cloud_addr)).getText().toString().endsWith("staging"));
    }

    @Test
    public void thermalEditorOpensFromItsSecretCodeAndLeavesOffTheIntranet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device property is set before the receiver runs.
        SystemProperties.set("ro.product.device", "renoir");
        // Delivers the secret-code broadcast with its code in the URI; the receiver answers by
        // starting ThermalConfigActivity.
        new ThermalConfigReceiver().onReceive(app, new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://8437625")));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ThermalConfigActivity.class.getName(), started.getComponent().getClassName());

        ThermalConfigActivity activity = Robolectric.buildActivity(ThermalConfigActivity.class, started).setup().get();
        // the intranet check cannot reach its host here: the screen says so and closes
        idleUntil(activity::isFinishing);
        assertEquals(app.getString(R.string.connect_intranet_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thermalEditorBehindTheIntranetLoadsItsTableAndSavesAnEditedRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Three sections; MONITOR-BAT lists two values on each of its trig, clr and target lines,
        // which the screen shows as two rows.
        String conf = "[MONITOR-CPU]\npolling\t500\n\n[MONITOR-BAT]\nalgo_type\tmonitor\nsensor\tbattery\ndevice\tbattery\n"
                + "polling\t1000\ntrig\t41000\t43000\nclr\t40000\t42000\ntarget\t1800000\t1500000\n\n[MONITOR-GPU]\npolling\t500\n";
        File config = new File(app.getFilesDir(), "thermal-normal.conf");
        Files.write(config.toPath(), conf.getBytes());
        // Points the parser at the MONITOR-BAT section of this file, with the same path to read
        // from and to write to.
        ThermalConfigParse.changePath("[MONITOR-BAT]", config.getPath(), config.getPath());
        // Keeps the parser's temporary file inside the app's files directory.
        ThermalConfigParse.tmpfilepath = new File(app.getFilesDir(), "tmp.txt").getPath();
        ThermalConfigActivity activity = Robolectric.buildActivity(ThermalConfigActivity.class).setup().get();
        activity.handler.sendEmptyMessage(0); // the intranet check has passed
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[MONITOR-BAT]", activity.tvTitle.getText().toString());
        assertEquals("polling:1000", activity.tvPolling.getText().toString());
        assertEquals(2, activity.ada.getItemCount());

        // the first row's clear value is edited in its cell's dialog, then saved back into the file
        RecyclerView rows = activity.findViewById(R.id.rv_info);
        // The RecyclerView creates child views only once it has been measured and laid out;
        // without this, getChildAt(0) is null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 2000);
        rows.getChildAt(0).findViewById(R.id.tv_clr).performClick();
        android.app.AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText("39");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_save).performClick();
        String saved = new String(Files.readAllBytes(config.toPath()));
        // The prefix runs up to the newline before [MONITOR-GPU], so everything before that
        // section must be unchanged apart from the first clr value, 40000 to 39000.
        assertTrue(saved, saved.startsWith(conf.substring(0, conf.indexOf("[MONITOR-GPU]") - 1).replace("clr\t40000", "clr\t39000")));
        // The section after the edited one must also be written back intact.
        assertTrue(saved, saved.endsWith("[MONITOR-GPU]\npolling\t500\n"));
    }

    @Test
    public void toolsStartAndStopTheOverlaysWhichShowTheirValues() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The services the application starts on its own are not this screen's.
        shadowOf(app).clearStartedServices();
        PowerToolsConfigActivity activity = Robolectric.buildActivity(PowerToolsConfigActivity.class).setup().get();
        Button fps = activity.findViewById(R.id.fps_button);
        fps.performClick();
        assertEquals(FrameRateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // While the frame-rate service runs, the same button is relabeled "stop" and a second
        // click stops it.
        assertEquals("stop", fps.getText().toString());
        fps.performClick();
        assertEquals(FrameRateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The current overlay has separate start and stop buttons.
        activity.findViewById(R.id.current_button_start).performClick();
        Intent current = shadowOf(app).getNextStartedService();
        assertEquals(CurrentFloatingService.class.getName(), current.getComponent().getClassName());
        activity.findViewById(R.id.current_button_stop).performClick();
        assertEquals(CurrentFloatingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // the chart overlay, as the start above asks for it, samples the battery current
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -420000);
        ServiceController<CurrentFloatingService> chart =
                Robolectric.buildService(CurrentFloatingService.class, current).create().startCommand(0, 1);
        // The service adds its overlay through the window manager; the view added last is the
        // chart.
        org.robolectric.shadows.ShadowWindowManagerImpl chartWindows = org.robolectric.shadow.api.Shadow.extract(
                chart.get().getSystemService(Context.WINDOW_SERVICE));
        TextView average = chartWindows.getViews().get(chartWindows.getViews().size() - 1).findViewById(R.id.average_current);
        // Sampling is asynchronous, so the test waits until the text has a unit.
        idleUntil(() -> average.getText().toString().endsWith(" mA"));
        assertEquals("-420 mA", average.getText().toString());
        chart.destroy();

        ServiceController<FrameRateService> fpsOverlay =
                Robolectric.buildService(FrameRateService.class).create().startCommand(0, 1);
        org.robolectric.shadows.ShadowWindowManagerImpl overlays = org.robolectric.shadow.api.Shadow.extract(
                fpsOverlay.get().getSystemService(Context.WINDOW_SERVICE));
        TextView density = overlays.getViews().get(overlays.getViews().size() - 1).findViewById(R.id.display_metrics);
        // The frame-rate overlay fills its display metrics text asynchronously; any text will do.
        idleUntil(() -> density.getText().length() > 0);
        fpsOverlay.destroy();
    }

    @Test
    public void bgServiceShowsTheDialogOrToastOfEachAction() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<BgService> service = Robolectric.buildService(BgService.class).create();
        // Each action is a separate startCommand with a rising start id, on one service instance.
        service.withIntent(new Intent("show_kill_pkg_toast")).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.kill_pkg_toast_message), ShadowToast.getTextOfLatestToast());

        // A temp_state value of 20 selects the ten-minute high-temperature toast.
        service.withIntent(new Intent("temp_state").putExtra("temp_state_data", 20)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.softbank_high_temp_toast_time_10min), ShadowToast.getTextOfLatestToast());

        service.withIntent(new Intent("show_high_temp_benchmark_dialog").putExtra("app_name", "Game")).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.high_temp_benchmark_state_message) + " Game",
                shadowOf(dialog).getMessage().toString());
        // 2003 is WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, which lets the dialog show from a
        // service.
        assertEquals(2003, dialog.getWindow().getAttributes().type);
        // a second request while it shows opens no second dialog
        service.withIntent(new Intent("show_high_temp_benchmark_dialog").putExtra("app_name", "Other")).startCommand(0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // The dialog that is already showing keeps its first message.
        assertFalse(shadowOf(dialog).getMessage().toString().endsWith("Other"));
    }

    @Test
    public void nightNudgeIsPostedAtMostOncePerThreeDaysAndThreeTimes() {
        Application app = RuntimeEnvironment.getApplication();
        // Sleep mode off for user 0, so the nudge is allowed at all.
        SimpleSettings.Misc.putStringForUser(app, "sleep_mode_user", "off", 0);
        Intent night = new Intent("miui.intent.action.NIGHT_POWER_ABNORMAL").setPackage(app.getPackageName());
        // Exactly one receiver in the app is registered for this action, and it is called directly
        // below.
        java.util.List<android.content.BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(night);
        assertEquals(1, receivers.size());
        android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);

        // Five nights in a row: the first three post, and the last two are refused once the count
        // reaches 3.
        int posted = 0;
        for (int night_ = 0; night_ < 5; night_++) {
            notifications.cancelAll();
            receivers.get(0).onReceive(app, night);
            if (shadowOf(notifications).size() == 1) posted++;
            // On the first night, a second broadcast straight after the first must post nothing.
            if (night_ == 0) {
                // at once again: too soon
                notifications.cancelAll();
                receivers.get(0).onReceive(app, night);
                assertEquals(0, shadowOf(notifications).size());
            }
            // four days later
            long last = SimpleSettings.Misc.getLong(app, "last_sleep_notification_time", 0L);
            // Backdating the last post by four days puts the next pass past the three-day gap.
            SimpleSettings.Misc.putLong(app, "last_sleep_notification_time", last - 4 * 24 * 3600 * 1000L);
        }
        assertEquals(3, posted);
        // The count of posted nudges is kept per user.
        assertEquals(3, SimpleSettings.Misc.getIntForUser(app, "sleep_notification_count", 0, 0));

        // with sleep mode on, nothing is posted
        SimpleSettings.Misc.putIntForUser(app, "sleep_notification_count", 0, 0);
        SimpleSettings.Misc.putStringForUser(app, "sleep_mode_user", "on", 0);
        notifications.cancelAll();
        receivers.get(0).onReceive(app, night);
        assertEquals(0, shadowOf(notifications).size());
    }
}
