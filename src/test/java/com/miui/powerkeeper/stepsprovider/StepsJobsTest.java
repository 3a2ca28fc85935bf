/*
 * Tests the steps content provider and the steps service against the same database. The first test
 * performs inserts, queries, updates, deletes and the METHOD_GET_ITEM_COUNT call through a
 * ContentResolver. The second feeds step-detector events to the service, forces a flush through
 * its binder, runs the background looper and reads back the single row that results. Both tests
 * empty the table first, because the database outlives a test.
 */
package com.miui.powerkeeper.stepsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.android.internal.os.BackgroundThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StepsJobsTest {
    private static final Uri ITEM = StepSqlite.CONTENT_URI;
    /**
     * The item_latest path is read only through the resolver.
     */
    private static final Uri LATEST = Uri.parse("content://com.miui.providers.steps/item_latest");

    /**
     * Builds a row with the four columns the provider stores. In the default projection they are
     * read back at indexes 1 to 4: begin, end, mode, steps.
     */
    private static ContentValues row(long begin, long end, int mode, int steps) {
        ContentValues values = new ContentValues();
        values.put("_begin_time", begin);
        values.put("_end_time", end);
        values.put("_mode", mode);
        values.put("_steps", steps);
        return values;
    }

    private static int count(ContentResolver resolver) {
        // The row count comes from the provider's call method, not from a query. A missing bundle
        // here would throw rather than read as 0.
        Bundle out = resolver.call(ITEM, "METHOD_GET_ITEM_COUNT", null, null);
        return out.getInt("KEY_ITEM_COUNT");
    }

    @Test
    public void providerInsertsQueriesUpdatesDeletesAndCounts() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.delete(ITEM, null, null);   // the steps database outlives a test
        Uri first = resolver.insert(ITEM, row(1000, 2000, 2, 12));
        Uri second = resolver.insert(ITEM, row(3000, 4000, 3, 30));
        assertEquals(2, count(resolver));

        try (Cursor c = resolver.query(second, StepSqlite.DEFAULT_PROJECTION, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(30, c.getInt(4));
        }
        // The update is addressed by the first row's item URI, so exactly one row changes.
        assertEquals(1, resolver.update(first, row(1000, 2500, 2, 15), null, null));
        try (Cursor c = resolver.query(LATEST, StepSqlite.DEFAULT_PROJECTION, null, null, null)) {
            // After the update, item_latest returns both rows, and the first of them is the
            // updated one, with end 2500 and 15 steps.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(2500, c.getLong(2));
            assertEquals(15, c.getInt(4));
        }
        assertEquals(1, resolver.delete(second, null, null));
        assertEquals(1, count(resolver));
        // Deleting by the collection URI removes every remaining row and reports the number
        // removed.
        assertEquals(1, resolver.delete(ITEM, null, null));
        assertEquals(0, count(resolver));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void stepsServiceRecordsStepDetectorEvents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The static feature map is written reflectively, so support_steps_provider reads as true
        // for this test.
        Field features = miui.util.FeatureParser.class.getDeclaredField("sFeatures");
        features.setAccessible(true);
        ((Map<String, Object>) features.get(null)).put("support_steps_provider", true);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The service finds a step-detector sensor in the shadow sensor manager, which is what
        // haveStepSensor then reports as true.
        Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(detector).setWakeUpFlag(true);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(detector);

        context.getContentResolver().delete(ITEM, null, null);
        ServiceController<StepsService> service = Robolectric.buildService(StepsService.class).create();
        // There are three events, one step each, at 1 s, 2 s and 3 s. Their span of 3 s - 1 s
        // gives the 2000 ms the test expects between end and begin.
        for (int i = 0; i < 3; i++) {
            SensorEvent event = SensorEventBuilder.newBuilder()
                    .setSensor(detector)
                    .setValues(new float[] {1, StepMode.RUNNING})
                    .setTimestamp((i + 1) * 1_000_000_000L)
                    .build();
            shadowSensors.sendSensorEventToListeners(event);
        }
        IStepsProvider binder = IStepsProvider.Stub.asInterface(service.get().onBind(null));
        assertTrue(binder.haveStepSensor());
        // The forced flush queues its write on the background thread, and that thread's looper is
        // idled before the table is read.
        binder.getLatestDataForced();
        Looper background = BackgroundThread.get().getLooper();
        shadowOf(background).idle();

        try (Cursor c = context.getContentResolver().query(ITEM, StepSqlite.DEFAULT_PROJECTION,
                null, null, null)) {
            // All three events merge into one row, holding mode 3 and a step count of 3, one per
            // event.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(2000, c.getLong(2) - c.getLong(1));
            assertEquals(3, c.getInt(3));
            assertEquals(3, c.getInt(4));
        }
        service.destroy();
    }
}
