/*
 * Checks that the manager resolves the chosen input method and the widget owners to uids per user,
 * and reports widget changes to a registered callback. The second test checks that the IME is
 * still followed after its setting is cleared and then set again. Packages are installed with
 * known uids first, because the assertions compare uids, not package names.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The IME and widget whitelists: the manager keeps, per user, the uid of the chosen input method
 * and of the apps with widgets on the home screen, and tells its listeners when they change.
 */
@RunWith(RobolectricTestRunner.class)
public class WhitelistTest {

    @Test
    public void imeAndWidgetOwnersAreKeptPerUserAndReported() throws Exception {
        // Each test sets up the phone state before anything reads settings.
        CoreTestSupport.phoneState();
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        ManagerJobsBase.install("com.ime", 10070);
        ManagerJobsBase.install("com.w", 10071);
        // The input method must be listed here as well as named in the secure setting.
        shadowOf(app.getSystemService(InputMethodManager.class)).setInputMethodInfoList(
                List.of(new InputMethodInfo("com.ime", "com.ime.Keyboard", "Keyboard", null)));
        // The short component form: package, a slash, and the class name relative to the package.
        Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.ime/.Keyboard");
        // The widget owners are package names separated by colons, as the change below shows.
        Settings.Secure.putString(resolver, "enabled_widgets", "com.w");

        new ServiceHost(app).startRecordedServices();
        CoreTestSupport.settle();
        PowerKeeperManager manager = PowerKeeperManager.getInstance(app);
        // 10070 is the uid installed for com.ime, the package of the default input method.
        assertEquals(10070, manager.getCurrentIME(UserHandle.USER_OWNER));
        assertArrayEquals(new Integer[] {10071}, manager.getCurrentWidgets(UserHandle.USER_OWNER));

        List<String> heard = new ArrayList<>();
        // The callback runs on the main looper and records each report as the user id, a space and
        // the uid array, for example "0 [10070]".
        manager.registerWidgetChangeListener(new PowerKeeperInterface.WidgetChangedCallback(
                new Handler(Looper.getMainLooper()),
                (userId, uids) -> heard.add(userId + " " + java.util.Arrays.toString(uids))));
        // The settings provider tells the observers of the change.
        Settings.Secure.putString(resolver, "enabled_widgets", "com.ime:com.missing");
        CoreTestSupport.settle();
        assertEquals(List.of("0 [10070]"), heard);
    }

    @Test
    public void imeIsFollowedAfterTheInputMethodSettingWasCleared() throws Exception {
        CoreTestSupport.phoneState();
        Application app = RuntimeEnvironment.getApplication();
        // Unlike the first test, this one starts the manager afresh before its setup.
        CoreTestSupport.startAfresh(app);
        ContentResolver resolver = app.getContentResolver();
        ManagerJobsBase.install("com.ime", 10070);
        ManagerJobsBase.install("com.ime2", 10072);
        shadowOf(app.getSystemService(InputMethodManager.class)).setInputMethodInfoList(List.of(
                new InputMethodInfo("com.ime", "com.ime.Keyboard", "Keyboard", null),
                new InputMethodInfo("com.ime2", "com.ime2.Keyboard", "Keyboard", null)));
        Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.ime/.Keyboard");
        new ServiceHost(app).startRecordedServices();
        CoreTestSupport.settle();
        PowerKeeperManager manager = PowerKeeperManager.getInstance(app);
        assertEquals(10070, manager.getCurrentIME(UserHandle.USER_OWNER));

        // the user's keyboards are switched off for a moment, then another one is chosen
        Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, null);
        CoreTestSupport.settle();
        Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.ime2/.Keyboard");
        CoreTestSupport.settle();
        // 10072 is com.ime2's uid, so the manager followed the second setting.
        assertEquals(10072, manager.getCurrentIME(UserHandle.USER_OWNER));
    }
}
