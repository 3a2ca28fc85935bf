/*
 * Tests per-app background restriction screens against the running background service. Before each
 * test the app is started through ManagerJobsBase, and the service binder is registered with the
 * shadow application so the screens' bind gets it. The same binder is kept as an IPowerKeeper
 * proxy. Each test installs a package with a "miuiAuto" configure row, drives a screen, then reads
 * the stored configure back through configureOf. Covered are the legacy screen saving on pause,
 * the battery optimisation request screen with its result codes, and leaving that screen by the up
 * arrow.
 */
package com.miui.powerkeeper.ui;

import static com.miui.powerkeeper.ui.ExtremePowerScreensTest.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.PreferenceFragmentCompat;

import com.miui.powerkeeper.IPowerKeeper;
import com.miui.powerkeeper.ManagerJobsBase;
import com.miui.powerkeeper.PowerKeeperBackgroundService;
import com.miui.powerkeeper.provider.UserConfigureHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PerAppRestrictionTest extends ManagerJobsBase {
    private IPowerKeeper mPowerKeeper;

    /** The app runs; the screens bind its background service, as Android hands them its binder. */
    @Before
    public void bindTheService() {
        // startApp runs first; the next lines use mApp and mService from the base class.
        startApp();
        Intent intent = new Intent(mApp, PowerKeeperBackgroundService.class);
        IBinder binder = mService.get().onBind(intent);
        // Registering the binder for the service component makes the screens' bindService receive
        // it, so the test and the screens use the same binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, PowerKeeperBackgroundService.class), binder);
        mPowerKeeper = IPowerKeeper.Stub.asInterface(binder);
    }

    /** An installed app, with the configure row the phone keeps for it (the suggested one). */
    private void installWithConfigure(String pkg) {
        installApp(pkg, false);
        ContentValues values = new ContentValues();
        // The configure row is written for user 0, the user configureOf's answers are checked
        // against.
        values.put("userId", 0);
        values.put("pkgName", pkg);
        values.put("bgControl", "miuiAuto");
        UserConfigureHelper.updateToTable(mApp, values);
    }

    /**
     * Sends the package under "App" and reads "AppConfigure" from the filled out bundle; an
     * untouched "miuiAuto" row reads back as "miui_auto".
     */
    private String configureOf(String pkg) throws Exception {
        Bundle in = new Bundle();
        in.putString("App", pkg);
        Bundle out = new Bundle();
        mPowerKeeper.getPowerSaveAppConfigure(in, out);
        return out.getString("AppConfigure");
    }

    @Test
    public void legacyScreenWritesTheTappedChoiceOnLeaving() throws Exception {
        installWithConfigure("com.example.chat");
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<HiddenAppsConfigActivity> controller = Robolectric.buildActivity(HiddenAppsConfigActivity.class,
                new Intent(app, HiddenAppsConfigActivity.class).putExtra("package_name", "com.example.chat")
                        .putExtra("package_label", "Chat")).setup();
        // Draining the looper lets the screen load the current configure before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        HiddenAppsConfigActivity activity = controller.get();
        activity.findPreference("config_restrict_function").performClick(activity.getPreferenceScreen());
        assertTrue(((android.preference.CheckBoxPreference) activity.findPreference("config_restrict_function")).isChecked());
        // The choice is only written on pause, so the check comes after it.
        controller.pause();
        assertEquals("restrict_bg", configureOf("com.example.chat"));
    }

    @Test
    public void batteryOptimisationRequestWritesAtOnceAndIsOkOnlyForNoRestrict() throws Exception {
        installWithConfigure("com.example.nav");
        Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:com.example.nav"));
        // The request action must resolve through the manifest to the fragment based activity.
        android.content.pm.ResolveInfo info = mApp.getPackageManager().resolveActivity(request, 0);
        request.setClassName(mApp, info.activityInfo.name);
        assertEquals(HiddenAppsConfigFragmentActivity.class.getName(), request.getComponent().getClassName());

        HiddenAppsConfigFragmentActivity activity = Robolectric.buildActivity(
                HiddenAppsConfigFragmentActivity.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Restricting finishes the screen with RESULT_CANCELED yet still stores "restrict_bg" at
        // once.
        fragmentOf(activity).findPreference("config_restrict_function").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("restrict_bg", configureOf("com.example.nav"));

        // A new activity with the same request; choosing no restriction finishes it with RESULT_OK
        // and stores "no_restrict".
        activity = Robolectric.buildActivity(HiddenAppsConfigFragmentActivity.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        fragmentOf(activity).findPreference("config_no_restrict").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("no_restrict", configureOf("com.example.nav"));
    }

    @Test
    public void homeOnABatteryOptimisationRequestGrantsNothing() throws Exception {
        installWithConfigure("com.example.music");
        Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:com.example.music")).setClass(mApp, HiddenAppsConfigFragmentActivity.class);
        HiddenAppsConfigFragmentActivity activity = Robolectric.buildActivity(
                HiddenAppsConfigFragmentActivity.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the user leaves by the up arrow without choosing
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Leaving by the up arrow finishes with RESULT_CANCELED and leaves the stored configure at
        // "miui_auto".
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("miui_auto", configureOf("com.example.music"));
    }

    private static PreferenceFragmentCompat fragmentOf(HiddenAppsConfigFragmentActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
