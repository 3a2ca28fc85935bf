/*
 * Shared setup for the push plug-in tests. Each test calls start first: it fakes the host process
 * and OS properties, clears plug-in statics by reflection, sets the region, installs the target
 * app, and saves the JVM's crash handler before running onApplicationCreate. stop belongs in
 * tearDown to put that handler back. drain, advance and await let background work on the
 * QueuedWork thread and the main looper finish, while message and deliver build a message for
 * TARGET and hand it to the host's notifier.
 */
package com.xiaomi.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.xiaomi.push.service.ExtensionPluginsInit;
import com.xiaomi.push.service.AppRegionStorage;
import com.xiaomi.push.service.MIPushEventProcessor;
import com.xiaomi.xmpush.thrift.PushMetaInfo;
import com.xiaomi.xmpush.thrift.XmPushActionContainer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the push service host for the plug-in's tests: the process com.xiaomi.xmsf on a vendor OS 12 device in
 * the China region, with one target app installed whose launcher activity supports the VoIP heads-up style.
 */
public class PushHost {
    public static final String TARGET = "com.example.chat";
    /**
     * start saves this before onApplicationCreate replaces the default handler, and stop writes it
     * back, so calling stop without start sets the handler to null.
     */
    private static Thread.UncaughtExceptionHandler sDefaultHandler;

    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication.setProcessName("com.xiaomi.xmsf");
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        // Statics are reset before any plug-in code runs, so no singleton built here holds an
        // earlier test's Application.
        resetStatics();
        AppRegionStorage.getInstance(app).setRegion("China");
        installTarget(app);
        sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        ExtensionPluginsInit.onApplicationCreate(app);
        drain();
        return app;
    }

    /** Puts back the JVM's crash handler that onApplicationCreate replaced. */
    public static void stop() {
        Thread.setDefaultUncaughtExceptionHandler(sDefaultHandler);
    }

    /** Lets the plug-in's QueuedWork thread and the main looper run what they have. */
    public static void drain() {
        // Each of the three rounds waits up to 5 s for a marker task posted to QueuedWork to run,
        // then idles the main looper; repeating gives work that passes between the two queues more
        // chances to finish.
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            com.xiaomi.push.extension.QueuedWork.post(latch::countDown);
            try {
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Moves the clock on, then drains. */
    public static void advance(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
        drain();
    }

    public static void await(String what, java.util.function.BooleanSupplier condition) {
        // Polls the condition about every 20 ms, idling the main looper between checks, and fails
        // with the given description after about 10 s; a condition that is already true returns
        // without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static XmPushActionContainer message(String msgId, String... extraPairs) {
        Map<String, String> extra = new HashMap<>();
        // Arguments are read as key, value pairs and an unpaired last one is dropped; for example,
        // ("a", "1", "b") gives {a=1}.
        for (int i = 0; i + 1 < extraPairs.length; i += 2) {
            extra.put(extraPairs[i], extraPairs[i + 1]);
        }
        PushMetaInfo meta = new PushMetaInfo().setId(msgId).setTitle("title " + msgId)
                .setDescription("text " + msgId).setExtra(extra);
        // Every message targets TARGET with a fixed app id, and its title is "title " + msgId,
        // which tests compare with the posted notification.
        return new XmPushActionContainer().setPackageName(TARGET).setAppid("2882303761517").setMetaInfo(meta);
    }

    /** The host's delivery of one message's notification. */
    public static void deliver(XmPushActionContainer container) {
        // Passes null as the third argument, then drains so the notification is posted before the
        // caller looks.
        MIPushEventProcessor.postNotifyPushMessage(RuntimeEnvironment.getApplication(), container, null);
        drain();
    }

    private static void installTarget(Application app) {
        ComponentName main = new ComponentName(TARGET, TARGET + ".Main");
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = TARGET;
        pkg.setLongVersionCode(200);
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = TARGET;
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        spm.installPackage(pkg);
        // The activity is fetched or created, given the metaData supportStyle=voip, and written
        // back with addOrUpdateActivity so that the change is stored.
        ActivityInfo activity = spm.addActivityIfNotPresent(main);
        activity.metaData = new Bundle();
        activity.metaData.putString("supportStyle", "voip");
        spm.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            // The MAIN/LAUNCHER filter makes the activity the target's launcher entry; if adding
            // it fails, setup ends with an AssertionError.
            spm.addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The plug-in and host singletons keep the Application of an earlier test; start each test anew. */
    private static void resetStatics() {
        set("com.xiaomi.push.headsup.HeadsUpManager", "sInstance", null);
        set("com.xiaomi.push.scene.ScenePushManager", "sInstance", null);
        set("com.xiaomi.push.pulldown.PullDownManager", "sInstance", null);
        set("com.xiaomi.push.pulldown.PullDownManager", "sSceenOnTime", -1L);
        set("com.xiaomi.push.pulldown.PullDownSupport", "sIsSystemSupportMonitorPullDown", null);
        set("com.xiaomi.push.crash.CrashManager", "sInstance", null);
        set("com.xiaomi.push.notificationlisten.XMSFNotificationListener", "sInstance", null);
        set("com.xiaomi.push.service.OnlineConfig", "sInstance", null);
        set("com.xiaomi.mipush.sdk.ClickToStartActivityReporter", "sInstance", null);
        set("com.xiaomi.mipush.sdk.PushServiceClient", "sInstance", null);
        set("com.xiaomi.mipush.sdk.AppInfoHolder", "sInstance", null);
        // Each cleared static must hold a Map or a Collection; anything else, including null,
        // fails inside clear and surfaces as an AssertionError.
        clear("com.xiaomi.push.voip.VoipManager", "sSeqCache");
        clear("com.xiaomi.push.service.ChannelPushReportAgent", "sReports");
        clear("com.xiaomi.push.service.UploadNotificationDatas", "sEvents");
        clear("com.xiaomi.push.sweetnotification.SweetNotificationHelper", "sEvents");
        clear("com.xiaomi.push.clientreport.PowerStatsHelper", "sScreenActions");
    }

    private static Field field(String cls, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, not inherited ones,
        // and setAccessible allows the private statics to be read and written.
        Field f = Class.forName(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(String cls, String name, Object value) {
        try {
            // The null receiver works because only static fields are passed here; any reflection
            // failure, such as a renamed field, ends start with an AssertionError.
            field(cls, name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(String cls, String name) {
        try {
            Object o = field(cls, name).get(null);
            if (o instanceof Map) {
                ((Map<?, ?>) o).clear();
            } else {
                ((Collection<?>) o).clear();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
