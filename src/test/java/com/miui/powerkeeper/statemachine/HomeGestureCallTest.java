package com.miui.powerkeeper.statemachine;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.util.BoostFramework;
import android.view.Display;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.provider.UserConfigure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import miui.hardware.display.DisplayFeatureManager;
import miui.process.ForegroundInfo;
import miui.process.IForegroundInfoListener;
import miui.process.ProcessManager;
import miui.util.FeatureParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home gesture, told to the configure provider's notifyPowerKeeperGesture call: the perf hint
 * (QcomBoost) and the frame rate (DisplayFrameSetting) follow it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class)
public class HomeGestureCallTest {
    @After
    public void tearDown() {
        StateMachineTestSupport.resetSingletons();
    }

    private static void gesture(Application app, String status) {
        Bundle args = new Bundle();
        args.putString("status", status);
        app.getContentResolver().call(UserConfigure.CONTENT_URI, "notifyPowerKeeperGesture", null, args);
        StateMachineTestSupport.idleControllers();
    }

    @Test
    public void gestureBoostsAndHoldsTheUserRateUntilBackInTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Object> features = ReflectionHelpers.getStaticField(FeatureParser.class, "sFeatures");
        features.put("fpsList", new int[] {120, 60});
        features.put("defaultFps", 120);
        features.put("support_gesture_boost", true);
        // the panel's modes, as on a phone that lists 120 and 60 Hz
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 1080, 2400, 120f), new Display.Mode(2, 1080, 2400, 60f));
        com.miui.powerkeeper.ManagerJobsBase.install("com.example.reader", 10057);
        SimpleSettings.Misc.putString(app, "fps_group", "{\"list60\":\"com.example.reader\"}");
        try {
            StateMachineTestSupport.start(app);
            StateMachineTestSupport.idleControllers();
            // the vendor framework reports the reader in the foreground
            ForegroundInfo fg = new ForegroundInfo();
            fg.mForegroundPackageName = "com.example.reader";
            for (IForegroundInfoListener listener : new ArrayList<>(ProcessManager.sForegroundInfoListeners)) {
                listener.onForegroundInfoChanged(fg);
            }
            StateMachineTestSupport.idleControllers();
            Map<Integer, Integer> effects = DisplayFeatureManager.getInstance().mEffects;
            assertEquals(60, (int) effects.get(24));

            // the swipe home starts: the animation hint (0x1083, 600 ms) is held, the user's rate is set
            gesture(app, "gesture_start");
            assertEquals(List.of("4227:600"), new ArrayList<>(BoostFramework.sHints.values()));
            assertEquals(120, (int) effects.get(24));

            // back in the app: the start hint goes for a short one, the app's rate returns
            gesture(app, "to_app");
            assertEquals(List.of("4227:400"), new ArrayList<>(BoostFramework.sHints.values()));
            assertEquals(60, (int) effects.get(24));
        } finally {
            features.remove("fpsList");
            features.remove("defaultFps");
            features.remove("support_gesture_boost");
        }
    }
}
