/*
 * Follows the start path end to end, from the application's recorded start of the background
 * service to the manager answering on that service's binder. It also checks that getInstance with
 * and without a context returns the same manager, and that a readUserProfile call over the binder
 * matches the manager's own answer.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start path: the application starts the background service, whose creation builds the
 * manager that answers on the service's binder.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerKeeperStartTest {

    @Test
    public void startPathBuildsTheManagerBehindTheServiceBinder() throws Exception {
        CoreTestSupport.phoneState();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PowerKeeperApplication);
        // peek leaves the intent in Robolectric's record, so startRecordedServices below still
        // finds it and starts the service.
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(PowerKeeperBackgroundService.class.getName(), start.getComponent().getClassName());

        ServiceHost services = new ServiceHost(app);
        services.startRecordedServices();
        // This is called only after the recorded services have started, since creating the
        // background service is what builds the manager.
        PowerKeeperManager manager = PowerKeeperManager.getInstance(app);
        assertSame(manager, PowerKeeperManager.getInstance());

        // service() returns the instance that startRecordedServices already created, because
        // ServiceHost keeps one per class name.
        IPowerKeeper binder = IPowerKeeper.Stub.asInterface(
                services.service(start.getComponent()).onBind(start));
        String profile = binder.readUserProfile();
        assertNotNull(profile);
        assertEquals(manager.readUserProfile(), profile);
    }
}
