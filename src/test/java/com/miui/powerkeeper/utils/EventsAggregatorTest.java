/*
 * Drives the event hub with a real TemperatureObserver that reads a temporary file, and records
 * every message a main-looper handler receives as what:obj. Registration comes first, then the
 * observer's first read and a scenario change, then timed polls that change the file between
 * intervals, with the handler unregistered before the last poll. The main looper is idled after
 * each step, so the recorded order is the delivery order.
 */
package com.miui.powerkeeper.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miui.powerkeeper.event.EventsAggregator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The event hub hands each event to every handler registered for it, once per handler, until
 * the handler unregisters; the board temperature comes from TemperatureObserver.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsAggregatorTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void boardTemperatureAndScenarioReachRegisteredHandlers() throws Exception {
        EventsAggregator aggregator = EventsAggregator.getInstance(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Joins what and obj with a colon, so each entry shows the code the hub sent and
                // its payload, such as the raw reading 41500.
                heard.add(msg.what + ":" + msg.obj);
            }
        };
        aggregator.registerForBoardTemperature(handler);
        // The second registration of the same handler must not add a second delivery, since the
        // expected list holds one entry per event.
        aggregator.registerForBoardTemperature(handler);
        aggregator.registerScenarioListener(handler);

        File node = mFolder.newFile("board_sensor_temp");
        Files.writeString(node.toPath(), "41500\n");
        // The static path is set before the observer is built, so its reads come from the
        // temporary file rather than a device node.
        TemperatureObserver.sBoardSensorTemp = node.getPath();
        TemperatureObserver observer = new TemperatureObserver(new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        aggregator.notifyScenarioChanged(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("-37:41500", "-32:3"), heard);

        // An unchanged reading is not sent again; a new one is, until the handler unregisters.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TemperatureObserver.POLL_INTERVAL_MS));
        Files.writeString(node.toPath(), "43000\n");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TemperatureObserver.POLL_INTERVAL_MS));
        aggregator.unregisterForBoardTemperature(handler);
        Files.writeString(node.toPath(), "45000\n");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TemperatureObserver.POLL_INTERVAL_MS));
        observer.stop();
        assertEquals(List.of("-37:41500", "-32:3", "-37:43000"), heard);
    }
}
