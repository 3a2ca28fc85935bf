/*
 * Clears the info-collect singleton, rebuilds it through PowerKeeperManager, then sends battery
 * broadcasts and reads the temperature records back from the manager's dump output. A reading of
 * 37.2 degrees adds one record, but a cooler reading adds none, and a hotter one moments later
 * also adds none.
 */
package com.miui.powerkeeper.infocollect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.PowerKeeperManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintWriter;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class InfoCollectManagerTest {

    private static void battery(Context context, int tenthsOfDegree) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, 70);
        context.sendBroadcast(intent);
        // Both loopers are drained because handling may reach either one before the record is
        // written.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(BackgroundThread.get().getLooper()).idle();
    }

    private static JSONArray temperatureRecords(Context context) throws Exception {
        StringWriter out = new StringWriter();
        InfoCollectManager.getInstance(context).dump(null, new PrintWriter(out), new String[0]);
        // The JSON is on the dump's second line; the temperature array of its last info_collect
        // entry is returned.
        JSONArray info = new JSONObject(out.toString().split("\n")[1]).getJSONArray("info_collect");
        return info.getJSONObject(info.length() - 1).getJSONArray("temperature");
    }

    @Test
    public void recordsAHotBatteryAtMostOnceInTenMinutes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        com.miui.powerkeeper.CoreTestSupport.startAfresh(context);
        // Cleared after startAfresh so that the manager builds a new collector for this context.
        org.robolectric.util.ReflectionHelpers.setStaticField(InfoCollectManager.class, "sInstance", null);
        PowerKeeperManager.getInstance(context);
        // Records may already exist, so later counts are compared with this baseline.
        int before = temperatureRecords(context).length();

        battery(context, 340);
        assertEquals(before, temperatureRecords(context).length());
        // 37.2 degrees adds one record, stored in whole degrees as 37.
        battery(context, 372);
        JSONArray records = temperatureRecords(context);
        assertEquals(before + 1, records.length());
        assertEquals(37, records.getJSONObject(records.length() - 1).getInt("temperature"));
        // The clock has not moved, so this hotter reading still falls within the ten minutes and
        // is not recorded.
        battery(context, 385);
        assertEquals(before + 1, temperatureRecords(context).length());
    }
}
