/*
 * Boots the power manager, takes its feedback-control binder and the service behind it, and
 * registers a listener that appends each callback's name to a list in arrival order. The test then
 * drives three stages against that one list: battery temperature broadcasts, a network loss while
 * local time is 01:00, and a cloud update that changes the temperature threshold. After every
 * broadcast it drains the service handler's looper, because the callbacks run there. tearDown puts
 * the default time zone back and stops the cloud server if the test started one, so later tests
 * see neither change.
 */
package com.miui.powerkeeper.feedbackcontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;

import cloudserver.LocalCloudServer;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.ThermalTestSupport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** FeedbackControlService through the IFeedbackControl binder that the manager binds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class)
public class FeedbackControlServiceTest {
    /**
     * Gives the local cloud server a fresh directory, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    /**
     * Captured when the test object is built, before the night zone replaces it, so tearDown can
     * restore it.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    /**
     * Stays null unless the cloud stage runs, which is why tearDown checks it.
     */
    private LocalCloudServer mServer;

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void featuresHeatReachabilityAndCloudThreshold() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ThermalTestSupport.startManager(app);
        IFeedbackControl control = PowerKeeperManager.getInstance().getFeedbackControlManager();
        // The cast reaches the service so that idle() can drain the looper its handler runs on.
        FeedbackControlService service = ((MyBinderService) control).service;
        List<String> heard = new ArrayList<>();
        control.registerFeedbackControlListener(new IFeedbackControlListener.Stub() {
            public void batteryBecomeHeat() { heard.add("heat"); }
            public void batteryCoolDown() { heard.add("cool"); }
            public void networkDisconnectFromInternet() { heard.add("disconnected"); }
            public void networkReconnectToInternet() { heard.add("reconnected"); }
            public void googleNetworkConnected() { heard.add("google"); }
            public void googleNetworkDisconnect() { heard.add("no google"); }
        });

        // Feature bits: battery heat plus mi.com reachability.
        control.setControlFeature(0x101);
        assertEquals(0x101, control.getControlFeature());

        // Threshold 40 with one degree of hysteresis.
        for (int tenths : new int[] {350, 410, 400, 390, 380}) {
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths).putExtra(BatteryManager.EXTRA_LEVEL, 60));
            // Draining after each broadcast keeps the callbacks in the same order as the readings.
            idle(service);
        }
        assertEquals(List.of("heat", "cool"), heard);

        // At night (the phone's clock at 01:00), losing the network is reported as mi.com unreachable.
        TimeZone.setDefault(nightZone());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the device look disconnected.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(service);
        // Only the last entry is checked, because "heat" and "cool" are already in the list.
        assertEquals("disconnected", heard.get(heard.size() - 1));

        // The cloud's thermal threshold replaces the default 40.
        mServer = new LocalCloudServer(mTmp.newFolder());
        mServer.put("thermal/common/" + Build.DEVICE + "/md5", "{\"data\":\"v1\"}");
        // The index data is itself a JSON string, escaped twice, and carries temp_threshold 45.
        mServer.put("thermal/common/" + Build.DEVICE + "/index", "{\"data\":\"{\\\"temp_threshold\\\":45}\"}");
        SimpleSettings.Misc.putString(app, "cloud_current_enviroment", mServer.url());
        // Setting the server URL alone leaves the default threshold of 40; only onCloudUpdate
        // changes it.
        assertEquals(40, control.getTemperatureThreshold());
        PowerKeeperManager.getInstance().onCloudUpdate();
        idle(service);
        assertEquals(45, control.getTemperatureThreshold());
    }

    private static void idle(FeedbackControlService service) {
        ThermalTestSupport.idle(service.mHandler.getLooper());
    }

    /** A zone in which it is now 01:00-01:59. */
    private static TimeZone nightZone() {
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Java's % can return a negative value, so 24 is added and % applied again. For example,
        // at 14:00 UTC, (1 - 14) % 24 is -13; adding 24 and taking % 24 gives 11, so the zone is
        // GMT+11 and its local hour is 01.
        int offset = ((1 - hour) % 24 + 24) % 24;
        // Keeps the offset within -11..+12. For example, at 02:00 UTC the formula gives 23, which
        // becomes -1, so the zone is GMT-01:00.
        if (offset > 12) {
            offset -= 24;
        }
        // %+03d always prints a sign and at least two digits, such as "GMT+03:00" or "GMT-01:00".
        return TimeZone.getTimeZone(String.format("GMT%+03d:00", offset));
    }
}
