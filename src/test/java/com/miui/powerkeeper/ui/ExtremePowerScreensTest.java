/*
 * Drives the extreme power saver entry screen and its app picker, and holds the helpers that the
 * other UI tests import statically. idleUntil waits for background loaders, resolved turns a
 * manifest action into an explicit intent, and installApp registers a fake package. The entry test
 * checks that one tap turns the mode on through the secure setting and a broadcast, then that the
 * white list row opens the picker. The picker test seeds five apps, taps each, and checks the
 * four-app cap, the alert dialog and the search filter.
 */
package com.miui.powerkeeper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.provider.UserConfigureHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ExtremePowerScreensTest {

    /** Runs the main looper until the condition holds (loaders finish on background threads). */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls at most 250 times with a 20 ms sleep, about five seconds, draining the main looper
        // each round so results posted from background threads are delivered.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last drain after the loop, then the assertion fails with "timed out" if the
        // condition still does not hold.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    static Intent resolved(String action) {
        Intent intent = new Intent(action);
        // Asserting a match also checks that the manifest declares an activity for the action; the
        // returned intent keeps the action and gains an explicit class.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + action, info);
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    static void installApp(String pkg, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = pkg;
        // The label is "App " plus the last package segment, e.g. "com.example.user" becomes "App
        // user"; the list tests search rows by these labels.
        info.applicationInfo.nonLocalizedLabel = "App " + pkg.substring(pkg.lastIndexOf('.') + 1);
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // The uid is 10100 plus the absolute remainder of the hash by 1000, e.g. a remainder of
        // -37 gives 10137; only 1000 values are possible, so two packages can share one.
        info.applicationInfo.uid = 10100 + Math.abs(pkg.hashCode() % 1000);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void entryTogglesExtremeModeThroughTheProviderAndOpensThePicker() {
        Application app = RuntimeEnvironment.getApplication();
        ExtremePowerEntryActivity activity = Robolectric.buildActivity(ExtremePowerEntryActivity.class,
                resolved("miui.intent.action.EXTREME_POWER_ENTRY_ACTIVITY")).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

        fragment.findPreference("extreme_power_config").performClick();
        // Draining the looper lets the provider call and its broadcast finish before the setting
        // and the broadcast list are read.
        shadowOf(Looper.getMainLooper()).idle();
        // the provider switched the mode on and told the screens
        assertEquals(1, android.provider.Settings.Secure.getInt(app.getContentResolver(), "EXTREME_POWER_MODE_ENABLE", 0));
        // Only the most recent broadcast is checked, so earlier ones from setup do not matter.
        Intent changed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("miui.intent.action.EXTREME_POWER_SAVE_MODE_CHANGED", changed.getAction());
        assertTrue(changed.getBooleanExtra("EXTREME_POWER_SAVE_MODE_OPEN", false));

        Preference whiteList = fragment.findPreference("extreme_power_white_list_config");
        assertTrue(whiteList.isEnabled());
        whiteList.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("miui.intent.action.POWER_EXTREME_MODE_PICK_APPS_ACTIVITY", started.getAction());
        // Resolving the started action fails the test if no activity in the manifest handles it.
        resolved(started.getAction());
    }

    @Test
    public void pickerSavesAtMostFourAppsAndRefusesTheFifth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 1; i <= 5; i++) {
            String pkg = "com.example.app" + i;
            installApp(pkg, false);
            ContentValues values = new ContentValues();
            values.put("userId", app.getUserId());
            values.put("pkgName", pkg);
            values.put("bgControl", "miuiAuto");
            // Each app gets a configure row with "miuiAuto" so the picker lists it under the
            // single header.
            UserConfigureHelper.updateToTable(app, values);
        }
        ExtremeModePickAppsActivity activity = Robolectric.buildActivity(ExtremeModePickAppsActivity.class,
                resolved("miui.intent.action.POWER_EXTREME_MODE_PICK_APPS_ACTIVITY")).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_view);
        // one header ("Other apps") and five app rows
        idleUntil(() -> list.getAdapter().getItemCount() == 6);
        // Measuring and laying out the list makes it create view holders;
        // findViewHolderForAdapterPosition returns null for positions that were never laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);

        // Positions 1 to 5 skip the header at 0; the first four taps are saved and the fifth is
        // expected to raise the limit alert.
        for (int row = 1; row <= 5; row++) {
            list.findViewHolderForAdapterPosition(row).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        String saved = SimpleSettings.Misc.getStringForUser(app, "user_extreme_mode_pick_apps", "", app.getUserId());
        // The saved value is split on ";" and deduplicated, so exactly four distinct packages must
        // be stored.
        assertEquals(4, new HashSet<>(Arrays.asList(saved.split(";"))).size());
        // The alert text is read from the latest dialog's re_download view and compared with the
        // limit string.
        TextView alert = ShadowDialog.getLatestDialog().findViewById(R.id.re_download);
        assertEquals(app.getString(R.string.extreme_mode_max_item_alert), alert.getText().toString());

        // the search narrows the list to the matching label
        activity.findViewById(R.id.search_view).performClick();
        ((TextView) activity.getSupportActionBar().getCustomView()).setText("app3");
        shadowOf(Looper.getMainLooper()).idle();
        // Typing "app3" leaves the header plus the one matching row, two items.
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(saved.isEmpty());
    }
}
