/*
 * Two callers block wakelock tags for the same uid through the service's binder, and the merged
 * set reaches the registered whetstone service. When one caller releases its tag, that tag leaves
 * the set while the other caller's tag stays.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.miui.whetstone.server.IWhetstoneActivityManager;
import com.miui.whetstone.server.WhetstoneActivityManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WakelockManagerServiceTest {

    @Test
    public void blocksFromTwoRequestersAreMergedAndSentToWhetstone() throws Exception {
        WhetstoneActivityManagerService whetstone = new WhetstoneActivityManagerService();
        // Registered under this name so the service finds it through ServiceManager when it pushes
        // the blocked set.
        ShadowServiceManager.addBinderService("whetstone.activity", IWhetstoneActivityManager.class, whetstone);
        ServiceController<WakelockManagerService> controller =
                Robolectric.buildService(WakelockManagerService.class).create();
        WakelockManagerService service = controller.get();
        IWakelockManager manager = IWakelockManager.Stub.asInterface(service.onBind(new Intent()));
        ComponentName first = new ComponentName("com.example.a", "A");
        ComponentName second = new ComponentName("com.example.b", "B");

        // Both requests use uid 10050 but different tags. The whetstone set stores each entry as
        // uid:tag.
        manager.setWakelockBlock(true, first, 10050, Arrays.asList("sync"));
        manager.setWakelockBlock(true, second, 10050, Arrays.asList("push"));
        // The service applies requests on its own handler, so idling that looper runs the queued
        // work before the policy is read.
        shadowOf(service.mHandler.getLooper()).idle();
        assertTrue(whetstone.mPolicy.mBlockedWakelocks.containsAll(
                Arrays.asList("10050:sync", "10050:push")));

        // The first requester lets go: only the second one's tag stays blocked.
        manager.setWakelockBlock(false, first, 10050, Arrays.asList("sync"));
        shadowOf(service.mHandler.getLooper()).idle();
        // The whole set must equal the singleton, so releasing "sync" removes it even though the
        // same uid still has a block.
        assertEquals(Collections.singleton("10050:push"), whetstone.mPolicy.mBlockedWakelocks);
        controller.destroy();
    }
}
