/*
 * Creates GmsRuleIntentService, confirms that its ping-based check reports even loopback as
 * unreachable here, then runs the intent handler directly and checks that the last broadcast sent
 * carries the reachability action with a false status.
 */
package com.miui.powerkeeper.generalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GmsRuleIntentServiceTest {

    @Test
    public void broadcastsTheReachabilityOfTheProbedHost() {
        GmsRuleIntentService service = Robolectric.buildService(GmsRuleIntentService.class).create().get();
        // There is no /system/bin/ping here, so even the loopback host counts as unreachable.
        assertFalse(service.isNetworkReachable("127.0.0.1"));

        service.onHandleIntent(new Intent());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest broadcast is the one that onHandleIntent just sent.
        Intent status = sent.get(sent.size() - 1);
        assertEquals(GmsRuleIntentService.ACTION_GOOGLE_REACHABLE, status.getAction());
        // A default of true makes a missing extra fail the assertion instead of passing it.
        assertEquals(false, status.getBooleanExtra(GmsRuleIntentService.REACHABLE_STATUS, true));
    }
}
