package com.miui.powerkeeper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Starts the app as Android would, under Robolectric (mvn -B -Pstart test): Robolectric creates
 * the application named in the manifest, whose onCreate runs PowerKeeperReceiver.initPowerKeeper;
 * then BOOT_COMPLETED goes to the manifest receivers, each service that the recorded intents name
 * (or that the app binds) is created once and started, and the launcher activity is opened. It prints what came up. The app's
 * classes are reached by the names the manifest and the intents give, as Android reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());

        // What a phone has before any app runs: the owner user, the system packages, a battery.
        CoreTestSupport.phoneState();
        ServiceHost services = new ServiceHost(app);
        services.startRecordedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        services.startRecordedServices();

        System.out.println("services started: " + services.started().size());
        for (String line : services.started()) {
            System.out.println("  " + line);
        }
        System.out.println("services running: " + services.running());

        printManagers();
        openLauncherActivity(app);
    }

    /** The parts that PowerKeeperManager holds once the background service built it. */
    private static void printManagers() throws Exception {
        Class<?> cls = Class.forName("com.miui.powerkeeper.PowerKeeperManager");
        Object manager = cls.getMethod("getInstance").invoke(null);
        if (manager == null) {
            System.out.println("PowerKeeperManager: not created");
            return;
        }
        System.out.println("PowerKeeperManager created these parts:");
        for (Field field : cls.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()
                    || field.getType().getName().startsWith("java.")) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(manager);
            if (value != null) {
                System.out.println("  " + field.getName() + ": " + value.getClass().getName());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void openLauncherActivity(Application app) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            System.out.println("launcher activity: none declared");
            return;
        }
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        System.out.println("activity shown: " + activity.getClass().getName()
                + " \"" + activity.getTitle() + "\"");
    }
}
