package com.miui.powerkeeper.thermal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.PowerKeeperBackgroundService;
import com.miui.powerkeeper.PowerKeeperReceiver;
import com.miui.powerkeeper.feedbackcontrol.FeedbackControlService;
import com.miui.powerkeeper.thermal.setting.SettingDTO;

import miui.process.ForegroundInfo;
import miui.process.IForegroundInfoListener;
import miui.process.ProcessManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

/**
 * Android's part of the app's start for the thermal-area tests: the application (the manifest's
 * PowerKeeperApplication) records its service starts; the manager's host service is created from
 * its recorded start, BOOT_COMPLETED goes to PowerKeeperReceiver, the host gets its boot start, and
 * the wanted service is created and started from the intent that the app recorded for it.
 */
public final class ThermalTestSupport {
    private ThermalTestSupport() {
    }

    /** The manager's host service, created from the application's recorded start. */
    public static ServiceController<PowerKeeperBackgroundService> startManager(Application app) {
        // as on a device, the system uid runs the framework and this app (sharedUserId system)
        shadowOf(app.getPackageManager()).setPackagesForUid(1000, "android", app.getPackageName());
        bindOnDemand(app, FeedbackControlService.class);
        return Robolectric.buildService(PowerKeeperBackgroundService.class,
                next(shadowOf(app), PowerKeeperBackgroundService.class)).create();
    }

    /** The manager's host, then BOOT_COMPLETED through PowerKeeperReceiver and the host's boot start. */
    public static void boot(Application app) {
        ServiceController<PowerKeeperBackgroundService> manager = startManager(app);
        new PowerKeeperReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        manager.withIntent(next(shadowOf(app), PowerKeeperBackgroundService.class)).startCommand(0, 2);
    }

    public static <T extends Service> T bootAndStart(Application app, Class<T> wanted) {
        ShadowApplication shadow = shadowOf(app);
        boot(app);
        T service = Robolectric.buildService(wanted, next(shadow, wanted)).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    /**
     * Android's part of a bind: the service is created when the connection first asks for its
     * interface, and hands over its own binder.
     */
    public static void bindOnDemand(Application app, Class<? extends Service> cls) {
        ComponentName component = new ComponentName(app, cls);
        Intent bind = new Intent().setComponent(component);
        Service[] running = new Service[1];
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                if (running[0] == null) {
                    running[0] = Robolectric.buildService(cls, bind).create().get();
                }
                return running[0].onBind(bind).queryLocalInterface(descriptor);
            }
        });
    }

    public static Intent next(ShadowApplication shadow, Class<?> service) {
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /** Runs what is queued on the main, background and thermal threads, a few rounds over. */
    public static void idle(Looper... more) {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(BackgroundThread.get().getLooper()).idle();
            shadowOf(ThermalService.getThread().getLooper()).idle();
            shadowOf(ScenarioManager.getThread().getLooper()).idle();
            for (Looper looper : more) {
                shadowOf(looper).idle();
            }
        }
    }

    /** A new setting, handed to the scenario manager as the setting provider hands it. */
    public static void newSetting(SettingDTO setting) {
        ReflectionHelpers.callInstanceMethod(ScenarioManager.getInstance(), "onNewData",
                ClassParameter.from(SettingDTO.class, setting));
        idle();
    }

    /** The vendor process service reports a new foreground app to its listeners. */
    public static void foreground(String pkg, int uid) throws Exception {
        ForegroundInfo info = new ForegroundInfo();
        info.mForegroundPackageName = pkg;
        info.mForegroundUid = uid;
        ProcessManager.sForegroundInfo = info;
        for (IForegroundInfoListener l : new ArrayList<>(ProcessManager.sForegroundInfoListeners)) {
            l.onForegroundInfoChanged(info);
        }
    }
}
