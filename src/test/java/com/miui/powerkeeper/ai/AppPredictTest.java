package com.miui.powerkeeper.ai;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.thermal.ThermalTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * As far as this machine goes: app prediction is started at boot behind the user's
 * preload setting, and its broadcast has its receiver. The prediction itself runs only on a device
 * in AppPredict's support list, which is empty in this version, and on SDK 26, 27 or 29.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PowerKeeperApplication.class)
public class AppPredictTest {

    @Test
    public void predictionStartsBehindTheUserSetting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), "ai_preload_user_state", 1);
        ThermalTestSupport.boot(app);
        ThermalTestSupport.idle();

        assertNotNull(AppPredict.getAppPredictInstance());
        Intent predicted = new Intent(AIEventReceiver.AI_APP_PREDICT_ACTION).setPackage(app.getPackageName());
        assertTrue(shadowOf(app).hasReceiverForIntent(predicted));
    }
}
