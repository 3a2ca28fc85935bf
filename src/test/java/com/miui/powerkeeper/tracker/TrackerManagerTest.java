/*
 * Checks that TrackerManager creates a Tracker only once the "upload_log_pref" consent setting is
 * on, and that the build flag and region decide which backend that Tracker holds. Each scenario
 * resets the singleton and calls track once through trackOne. It then reads the private tracker
 * map and backend fields by reflection and inspects what the fake backend recorded.
 */
package com.miui.powerkeeper.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;

import com.ot.pubsub.PubSubTrack;
import com.xiaomi.onetrack.OneTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackerManagerTest {

    @After
    public void tearDown() {
        // The build flag and the singleton are static, so both are reset here; otherwise the
        // international flag set by the test would leak into later tests.
        miui.os.Build.IS_INTERNATIONAL_BUILD = false;
        TrackerManager.sInstance = null;
    }

    /** The backends the manager created, one per policy. */
    private static Map<?, Tracker> trackers(TrackerManager manager) throws Exception {
        // The map is private, so it is read by reflection; the unchecked cast assumes every value
        // is a Tracker.
        Field field = TrackerManager.class.getDeclaredField("mTrackerMap");
        field.setAccessible(true);
        return (Map<?, Tracker>) field.get(manager);
    }

    private static Object backend(Tracker tracker, String name) throws Exception {
        Field field = Tracker.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(tracker);
    }

    private static TrackerManager trackOne(Context context) {
        // Clearing the singleton first makes getInstance build a new manager, so each call sees
        // the consent, build flag and region as they are now.
        TrackerManager.sInstance = null;
        TrackerManager manager = TrackerManager.getInstance(context);
        manager.track(TrackerConfig.MODULE_POWER, TrackerConfig.EVENT_BATTERY_LIFE,
                Collections.<String, Object>singletonMap("level", 80));
        return manager;
    }

    @Test
    public void tracksThroughOneTrackAtHomeAndPubSubAbroadWithConsentOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // without the user experience consent nothing is sent
        assertEquals(0, trackers(trackOne(context)).size());

        // With consent given, the next manager is expected to hold exactly one Tracker, whose
        // OneTrack backend records the event name and its "level" parameter of 80.
        Settings.Secure.putInt(context.getContentResolver(), "upload_log_pref", 1);
        Tracker home = trackers(trackOne(context)).values().iterator().next();
        OneTrack oneTrack = (OneTrack) backend(home, "mOneTrack");
        assertEquals(TrackerConfig.EVENT_BATTERY_LIFE, oneTrack.mEventNames.get(0));
        assertEquals(80, oneTrack.mEventParams.get(0).get("level"));

        // With the international flag and region "IN", the event goes out as one published topic:
        // TOPIC_POWER, a slash, the event name, then EVENT_SUFFIX.
        miui.os.Build.IS_INTERNATIONAL_BUILD = true;
        SystemProperties.set("ro.miui.region", "IN");
        Tracker abroad = trackers(trackOne(context)).values().iterator().next();
        PubSubTrack pubSub = (PubSubTrack) backend(abroad, "mPubSubTrack");
        assertEquals(TrackerConfig.TOPIC_POWER + "/" + TrackerConfig.EVENT_BATTERY_LIFE + TrackerConfig.EVENT_SUFFIX,
                pubSub.mPublished.get(0));

        // Russia counts as home
        SystemProperties.set("ro.miui.region", "RU");
        // The international flag is still true here, so only the region value "RU" brings the
        // OneTrack backend back.
        Tracker russia = trackers(trackOne(context)).values().iterator().next();
        assertTrue(backend(russia, "mOneTrack") != null);
    }
}
