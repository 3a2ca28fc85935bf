/*
 * Checks the data rule checker from end to end. A per-uid delay policy turns into a network
 * restriction only after its delay. A foreground change lifts the restriction. A global "no
 * background data" switch then restricts ordinary apps but leaves the IME and widget owners alone,
 * and leaves the VPN owner alone once its tun0 interface appears. Each step waits on work that
 * happens elsewhere by polling with short sleeps, so a timeout shows up as a failed assertion with
 * the value actually seen, not as a hang.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IProcessObserver;
import android.content.Intent;
import android.net.NetworkPolicyManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPackageMonitorPackageManager.class, ShadowNetworkPolicyManager.class})
public class NetworkRulesJobTest extends ManagerJobsBase {
    // Tries up to 100 times, idling the main looper and sleeping 20 ms each time (about 2 s in
    // all), until the uid's policy equals expected. It returns the current policy whether or not
    // it matched, so the caller's assertEquals reports the real value on timeout.
    private static int policyAfter(NetworkPolicyManager policies, int uid, int expected) throws Exception {
        for (int i = 0; i < 100 && policies.getUidPolicy(uid) != expected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return policies.getUidPolicy(uid);
    }

    /**
     * The data checker restricts a background app after its delay through the network
     * policy and allows it again in the foreground; the IME, widget and VPN owners keep the
     * unrestricted policy when the user's apps lose background data.
     */
    @Test
    public void dataRuleFollowsDelayForegroundAndWhitelist() throws Exception {
        install("com.example.ime", 10070);
        install("com.example.w", 10071);
        install("com.example.bg", 10072);
        // The IME is recognised through both the input method list and DEFAULT_INPUT_METHOD. The
        // widget owner is recognised through the enabled_widgets setting.
        shadowOf(mApp.getSystemService(InputMethodManager.class)).setInputMethodInfoList(
                List.of(new InputMethodInfo("com.example.ime", "com.example.ime.Keyboard", "Keyboard", null)));
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.example.ime/.Keyboard");
        Settings.Secure.putString(mApp.getContentResolver(), "enabled_widgets", "com.example.w");
        install("com.example.vpn", 10073);
        // These observers are the ones told later that tun0 was added. They are set up before
        // startApp so the app sees them.
        List<android.net.INetworkManagementEventObserver> observers = vpnOnTun0("com.example.vpn");
        PowerKeeperManager manager = startApp();
        startService(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRuleChecker data = manager.getDataAppRuleChecker();
        // Only sleeps, with no looper idling, waiting up to 200 × 20 ms = 4 s for the checker's
        // isEnabled flag to turn true after the boot intent.
        for (int i = 0; i < 200 && !(Boolean) ReflectionHelpers.getField(data, "isEnabled"); i++) {
            Thread.sleep(20);
        }
        Bundle delay = new Bundle();
        delay.putInt(AppRuleChecker.KEY_POLICY, AppRuleChecker.POLICY_CONTROL_WITH_DELAY);
        delay.putInt(AppRuleChecker.KEY_DELAY_PERIOD_MINUTE, 5);
        // Uid 10072 is put under control with a 5-minute delay.
        data.setUidPolicy(10072, delay);
        NetworkPolicyManager policies = NetworkPolicyManager.from(mApp);
        Looper checker = ((Handler) ReflectionHelpers.getField(data, "mHandler")).getLooper();
        // 4 minutes of fake time on the checker's looper is still inside the 5-minute delay, so
        // the policy stays POLICY_NONE. The next 2 minutes make 6 in total, which passes the
        // delay.
        shadowOf(checker).idleFor(Duration.ofMinutes(4));
        assertEquals(NetworkPolicyManager.POLICY_NONE, policyAfter(policies, 10072, NetworkPolicyManager.POLICY_NONE));
        shadowOf(checker).idleFor(Duration.ofMinutes(2));
        assertEquals(1, policyAfter(policies, 10072, 1)); // restricted in the background

        IProcessObserver activities = ReflectionHelpers.getField(manager.getProcessObserver(), "mProcessObserver");
        // Pid 7171 is arbitrary. Only the uid and the foreground flag decide the policy here.
        activities.onForegroundActivitiesChanged(7171, 10072, true);
        assertEquals(NetworkPolicyManager.POLICY_NONE, policyAfter(policies, 10072, NetworkPolicyManager.POLICY_NONE));

        Bundle noBackgroundData = new Bundle();
        noBackgroundData.putString("bgData", "false"); // the user's apps lose data in the background
        GlobalFeatureConfigureHelper.updateGlobalConfigure(mApp, noBackgroundData);
        // Waits up to 4 s until both the background app 10072 and the VPN owner 10073 have a
        // nonzero KEY_POLICY.
        for (int i = 0; i < 200 && (data.getUidPolicy(10072).getInt(AppRuleChecker.KEY_POLICY) == 0
                || data.getUidPolicy(10073).getInt(AppRuleChecker.KEY_POLICY) == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The IME owner at 10070 and the widget owner at 10071 keep policy 0.
        assertEquals(0, data.getUidPolicy(10070).getInt(AppRuleChecker.KEY_POLICY));
        assertEquals(0, data.getUidPolicy(10071).getInt(AppRuleChecker.KEY_POLICY));
        assertNotEquals(0, data.getUidPolicy(10072).getInt(AppRuleChecker.KEY_POLICY));
        assertNotEquals(0, data.getUidPolicy(10073).getInt(AppRuleChecker.KEY_POLICY));
        // Until tun0 appears, the VPN owner 10073 is restricted like any other app. After it
        // connects, the loop below waits up to 4 s for its policy to go back to 0.
        observers.get(0).interfaceAdded("tun0"); // the VPN app connects
        for (int i = 0; i < 200 && data.getUidPolicy(10073).getInt(AppRuleChecker.KEY_POLICY) != 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(0, data.getUidPolicy(10073).getInt(AppRuleChecker.KEY_POLICY));
    }
}
