/*
 * Checks three managers driven by settings. A restricted service group written by cloud config
 * stops a foreground service of that group, but not one outside it. The run-in-background op
 * follows OpRunInBackgroundManager. The vip feedback switch follows whether the saved id list
 * names the device's account. A shadowed ActivityManager answers getServices from Robolectric's
 * running-service list, which gives the foreground service manager something to see. Work on the
 * manager's thread is finished by idling its looper.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;

import com.miui.powerkeeper.provider.SimpleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPackageMonitorPackageManager.class, SettingManagersJobTest.ShadowServicesActivityManager.class})
public class SettingManagersJobTest extends ManagerJobsBase {
    /** Robolectric's activity manager binder answers nothing; this one answers its running services. */
    @Implements(android.app.ActivityManager.class)
    public static class ShadowServicesActivityManager extends ShadowActivityManager {
        /**
         * Returns a dynamic proxy. getServices is answered from the shadowed ActivityManager's
         * running-service list, with args[0] as the maximum count. Every other call goes to
         * Robolectric's null proxy.
         */
        @Implementation
        protected static android.app.IActivityManager getService() {
            return (android.app.IActivityManager) java.lang.reflect.Proxy.newProxyInstance(
                    android.app.IActivityManager.class.getClassLoader(),
                    new Class<?>[] {android.app.IActivityManager.class}, (proxy, method, args) ->
                            "getServices".equals(method.getName())
                                    ? RuntimeEnvironment.getApplication().getSystemService(
                                            android.app.ActivityManager.class).getRunningServices((Integer) args[0])
                                    : method.invoke(ReflectionHelpers.createNullProxy(
                                            android.app.IActivityManager.class), args));
        }
    }

    /** One foreground service of the app runs. */
    private void runningForegroundService(int uid, int pid, String cls) {
        // setServices replaces the whole list, so exactly one foreground service of
        // com.example.fgs runs after each call.
        android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
        info.uid = uid;
        info.pid = pid;
        info.foreground = true;
        info.service = new android.content.ComponentName("com.example.fgs", cls);
        shadowOf(mApp.getSystemService(android.app.ActivityManager.class)).setServices(List.of(info));
    }

    /** Foreground service groups, the run-in-background op and vip feedback, each from its setting. */
    @Test
    public void managersFollowTheirSettings() throws Exception {
        // The fgs app is installed before start. The idle app is installed after.
        install("com.example.fgs", 10080);
        PowerKeeperManager manager = startApp();
        install("com.example.idle", 10060);
        // A restricted service group: the app may keep a foreground service only outside it.
        SimpleSettings.Misc.putString(mApp, "restrict_service_group", "com.example.fgs/com.example.fgs.SyncService");
        startService(new android.content.Intent("cloud_update"));
        // Idling the manager thread's looper makes the app process cloud_update before the check.
        shadowOf(PowerKeeperManager.getThread().getLooper()).idle();
        ForegroundServiceManager services = ForegroundServiceManager.getInstance(mApp);
        runningForegroundService(10080, 7070, "com.example.fgs.SyncService");
        // Only sleeps, up to 50 × 20 ms = 1 s, until the uid is no longer allowed.
        for (int i = 0; i < 50 && services.isUidFgServiceAllowed(10080, 7070); i++) {
            Thread.sleep(20);
        }
        assertFalse(services.isUidFgServiceAllowed(10080, 7070));
        // PlayerService is outside the restricted group. The check passes at once, with no
        // waiting.
        runningForegroundService(10080, 7070, "com.example.fgs.PlayerService");
        assertTrue(services.isUidFgServiceAllowed(10080, 7070));
        OpRunInBackgroundManager ops = manager.getOpRunInBackgroundManager();
        // The "test" feature is switched on. Setting the op to true gives MODE_IGNORED and setting
        // it to false gives MODE_ALLOWED. The manager thread is idled after each set.
        ops.setOpFeature("test", true);
        ops.setOp("test", 10060, "com.example.idle", true);
        shadowOf(PowerKeeperManager.getThread().getLooper()).idle();
        AppOpsManager appOps = mApp.getSystemService(AppOpsManager.class);
        assertEquals(AppOpsManager.MODE_IGNORED,
                appOps.unsafeCheckOpRawNoThrow(AppOpsManager.OPSTR_RUN_ANY_IN_BACKGROUND, 10060, "com.example.idle"));
        ops.setOp("test", 10060, "com.example.idle", false);
        shadowOf(PowerKeeperManager.getThread().getLooper()).idle();
        assertEquals(AppOpsManager.MODE_ALLOWED,
                appOps.unsafeCheckOpRawNoThrow(AppOpsManager.OPSTR_RUN_ANY_IN_BACKGROUND, 10060, "com.example.idle"));

        shadowOf(android.accounts.AccountManager.get(mApp)).addAccount(
                new android.accounts.Account("vip-user", "com.xiaomi"));
        // The id list names the device's account "vip-user", which turns auto_feedback_enable on.
        VipFeedbackManager.saveIdList(mApp, "someone:vip-user");
        shadowOf(PowerKeeperManager.getThread().getLooper()).idle();
        assertTrue(SimpleSettings.Misc.getBoolean(mApp, "auto_feedback_enable", false));
        // A list without the account removes the key altogether rather than setting it to false.
        VipFeedbackManager.saveIdList(mApp, "someone");
        shadowOf(PowerKeeperManager.getThread().getLooper()).idle();
        assertFalse(SimpleSettings.Misc.contains(mApp, "auto_feedback_enable"));
    }
}
