/*
 * Robolectric tests that drive the power-mode group screens against the real background service,
 * reached through its IPowerKeeper binder. Each test seeds a user profile with writeUserProfile
 * and then works PowerConfigureActivity and PowerConfigureModeView as a user would. It reads the
 * profile back as JSON and uses groupNamed and param to pick out one group and one action
 * parameter. The looper of the profile config manager's handler is idled after each step that
 * should change the profile, and only then is readUserProfile asked.
 */
package com.miui.powerkeeper.ui;

import static com.miui.powerkeeper.ui.ExtremePowerScreensTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import com.miui.powerkeeper.CoreTestSupport;
import com.miui.powerkeeper.IPowerKeeper;
import com.miui.powerkeeper.ManagerJobsBase;
import com.miui.powerkeeper.PowerKeeperBackgroundService;
import com.miui.powerkeeper.R;
import com.miui.powerkeeper.ui.profile.ProfileManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest extends ManagerJobsBase {

    /** The user-made group (group_type 1) of that name in the profile the service reads back, or null. */
    private static JSONObject groupNamed(String profile, String name) throws Exception {
        // Matches on group_name alone and returns the first matching group in array order;
        // getJSONArray throws if the profile has no power_group array.
        JSONArray groups = new JSONObject(profile).getJSONArray("power_group");
        for (int i = 0; i < groups.length(); i++) {
            if (name.equals(groups.getJSONObject(i).getString("group_name"))) return groups.getJSONObject(i);
        }
        return null;
    }

    /** The parameter of one action on one event of a group, or null. */
    private static String param(JSONObject group, String event, String action) throws Exception {
        // Searches every event whose event_name matches, so a repeated event is searched in full,
        // and returns the first matching action's parameter; the null result lets the asserts tell
        // "absent" from a wrong value.
        JSONArray events = group.getJSONArray("event_actions");
        for (int i = 0; i < events.length(); i++) {
            if (!event.equals(events.getJSONObject(i).getString("event_name"))) continue;
            JSONArray actions = events.getJSONObject(i).getJSONArray("action_list");
            for (int j = 0; j < actions.length(); j++) {
                if (action.equals(actions.getJSONObject(j).getString("action_name"))) {
                    return actions.getJSONObject(j).getString("action_param");
                }
            }
        }
        return null;
    }

    @Test
    public void modeGroupIsAddedEditedAndDeletedThroughTheService() throws Exception {
        // Reaches through the object startApp() returns to the handler of its profile config
        // manager; idling that handler's looper is what makes queued profile writes visible to
        // readUserProfile.
        android.os.Handler profiles = ReflectionHelpers.getField(
                ReflectionHelpers.getField(startApp(), "mProfileConfigManager"), "mHandler");
        // The service's own binder is registered for bindService, so the screens and this test
        // talk to one service instance.
        IBinder binder = mService.get().onBind(new Intent(mApp, PowerKeeperBackgroundService.class));
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, PowerKeeperBackgroundService.class), binder);
        IPowerKeeper service = IPowerKeeper.Stub.asInterface(binder);
        // a mode group the user made earlier
        service.writeUserProfile(new JSONObject().put("power_group", new JSONArray()
                .put(group(10001, 1, "games", "com.example.game"))).toString());
        // Stores the seeded group before the list screen loads, so the list starts with one
        // existing group.
        shadowOf(profiles.getLooper()).idle();

        ActivityController<PowerConfigureActivity> list = Robolectric.buildActivity(PowerConfigureActivity.class).setup();
        ProfileManager manager = ProfileManager.getInstance(mApp);
        // The ProfileManager singleton loads its profile asynchronously; menu clicks made before
        // mPowerModeProfile is set would act on no profile.
        idleUntil(() -> ReflectionHelpers.getField(manager, "mPowerModeProfile") != null);

        // add: a new group named "Custom1" is committed and its editor opens
        shadowOf(list.get()).clickMenuItem(Menu.FIRST);
        // This intent carries is_new_group and the group_id that the apps screen is later checked
        // against.
        Intent editorIntent = shadowOf(mApp).getNextStartedActivity();
        assertTrue(editorIntent.getBooleanExtra("is_new_group", false));
        // The expected name is the localized user_define string followed by 1.
        String name = mApp.getString(R.string.user_define) + "1";
        shadowOf(profiles.getLooper()).idle();
        assertTrue(groupNamed(service.readUserProfile(), name) != null);

        // edit: add the charging event, set the CPU mode while the apps run, OK
        ActivityController<PowerConfigureModeView> editor =
                Robolectric.buildActivity(PowerConfigureModeView.class, editorIntent).setup();
        PowerConfigureModeView view = editor.get();
        idleUntil(() -> ReflectionHelpers.getField(view, "mPowerModeProfile") != null);
        // Menu item 1 of the editor opens the dialog listing the events that can be added.
        shadowOf(view).clickMenuItem(1);
        AlertDialog events = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(events).clickOnItem(1); // full screen, charging, idle
        shadowOf(Looper.getMainLooper()).idle();
        // Adding the charging event puts a phone_charging preference on the screen, which proves
        // the choice was applied.
        assertTrue(view.getPreferenceScreen().findPreference("phone_charging") != null);
        // the CPU mode while the group's apps run, picked from the list as the user sees it
        android.preference.ListPreference launchCpu = (android.preference.ListPreference) view.findPreference("launch_cpu_mode");
        launchCpu.getOnPreferenceChangeListener().onPreferenceChange(launchCpu, "Performance");
        // Opening the app picker must pass on the same group_id, or the apps chosen there would
        // land in another group.
        view.findPreference("select_apps").performClick(view.getPreferenceScreen());
        Intent apps = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AppsContainerManagementActivity.class.getName(), apps.getComponent().getClassName());
        assertEquals(editorIntent.getIntExtra("group_id", 0), apps.getIntExtra("group_id", -1));
        // OK in the action bar's custom view commits the edit; the activity is then finished so
        // that its writes are queued before the profile looper is idled.
        view.getActionBar().getCustomView().findViewById(R.id.ok).performClick();
        editor.pause().stop().destroy();
        shadowOf(profiles.getLooper()).idle();
        JSONObject edited = groupNamed(service.readUserProfile(), name);
        assertEquals("high", param(edited, "foreground_change", "set_cpu_powermode"));
        // The test never set the charging event's CPU mode, so "middle" is the value that adding
        // the event writes.
        assertEquals("middle", param(edited, "start_charging", "set_cpu_powermode"));

        // delete: edit mode, check the group, OK, confirm
        list.get().refreshView();
        shadowOf(list.get()).clickMenuItem(Menu.FIRST + 1);
        ListView groups = list.get().getListView();
        // The new group is last in mIdList, and header views shift list positions: with two groups
        // and one header, row = 2 - 1 + 1 = 2.
        int row = list.get().mIdList.size() - 1 + groups.getHeaderViewsCount();
        groups.performItemClick(null, row, 0);
        list.get().getActionBar().getCustomView().findViewById(R.id.ok).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper runs first so that the confirmed delete is queued, then the profile
        // looper persists it.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(profiles.getLooper()).idle();
        assertEquals(null, groupNamed(service.readUserProfile(), name));
        // A completed delete also takes the list out of edit mode.
        assertFalse(list.get().isInEditMode());
    }

    @Test
    public void discardedEditLeavesTheGroupsBackgroundSettings() throws Exception {
        // the manager and the screens' profile client are process-wide: both start afresh
        CoreTestSupport.startAfresh(mApp);
        // Clearing the singleton makes getInstance build a new ProfileManager that reads from the
        // freshly started service.
        ReflectionHelpers.setStaticField(ProfileManager.class, "sInstance", null);
        android.os.Handler profiles = ReflectionHelpers.getField(
                ReflectionHelpers.getField(startApp(), "mProfileConfigManager"), "mHandler");
        IBinder binder = mService.get().onBind(new Intent(mApp, PowerKeeperBackgroundService.class));
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, PowerKeeperBackgroundService.class), binder);
        IPowerKeeper service = IPowerKeeper.Stub.asInterface(binder);
        // a mode group the user made earlier, whose apps keep mobile data in the background
        JSONObject games = group(10001, 1, "games", "com.example.game");
        // Replaces the group's events with a low CPU mode in the foreground and mobile data kept
        // on in the background.
        games.put("event_actions", new JSONArray()
                .put(new JSONObject().put("event_name", "foreground_change").put("action_list", new JSONArray()
                        .put(new JSONObject().put("action_name", "set_cpu_powermode").put("action_param", "low"))))
                .put(new JSONObject().put("event_name", "background_change").put("action_list", new JSONArray()
                        .put(new JSONObject().put("action_name", "set_data_connection").put("action_param", "true")))));
        service.writeUserProfile(new JSONObject().put("power_group", new JSONArray().put(games)).toString());
        shadowOf(profiles.getLooper()).idle();

        // edit: another CPU mode while the apps run, then back, and the edit is thrown away
        ActivityController<PowerConfigureModeView> editor = Robolectric.buildActivity(PowerConfigureModeView.class,
                new Intent(mApp, PowerConfigureModeView.class).putExtra("group_id", 10001)
                        .putExtra("is_new_group", false)).setup();
        PowerConfigureModeView view = editor.get();
        idleUntil(() -> ReflectionHelpers.getField(view, "mPowerModeProfile") != null);
        android.preference.ListPreference launchCpu = (android.preference.ListPreference) view.findPreference("launch_cpu_mode");
        launchCpu.getOnPreferenceChangeListener().onPreferenceChange(launchCpu, "Performance");
        // Back after a change asks whether to discard it; the positive button confirms the
        // discard.
        view.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(profiles.getLooper()).idle();
        JSONObject kept = groupNamed(service.readUserProfile(), "games");
        // Both the CPU mode and the untouched background setting must survive the discarded edit.
        assertEquals("low", param(kept, "foreground_change", "set_cpu_powermode"));
        assertEquals("true", param(kept, "background_change", "set_data_connection"));
    }
}
