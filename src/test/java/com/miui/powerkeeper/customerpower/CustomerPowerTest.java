/*
 * Checks the customer power autotest. Once PowerCheckerService is created, each
 * ACTION_CUSTOMER_POWER broadcast produces a verdict in autotestfile on external storage, which
 * the test reads back. The verdicts are walked in order: FAIL before any battery state is seen,
 * then NONE after an unplugged battery broadcast with no findings. PASS comes once three kernel
 * wakelock records are written straight into the customer power database.
 */
package com.miui.powerkeeper.customerpower;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.miui.powerkeeper.powerchecker.PowerCheckerService;
import com.miui.powerkeeper.provider.CustomerPowerCheckerDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CustomerPowerTest {

    /**
     * Sends the autotest broadcast and idles the main looper so the receiver runs, then reads the
     * whole file. A missing file throws instead of giving an empty result.
     */
    private static String runAutotest(Context context) throws Exception {
        context.sendBroadcast(new Intent(CustomerPowerConstant.ACTION_CUSTOMER_POWER));
        shadowOf(Looper.getMainLooper()).idle();
        File result = new File(Environment.getExternalStorageDirectory(), "autotestfile");
        return new String(Files.readAllBytes(result.toPath()));
    }

    @Test
    public void autotestBroadcastWritesFailNoneOrPass() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        com.miui.powerkeeper.CoreTestSupport.startAfresh(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.miui.powerkeeper.permission.CUSTOMER_POWER");
        // The result file's directory is created first so the write cannot fail on a missing path.
        Environment.getExternalStorageDirectory().mkdirs();
        // the power checker service registers the autotest receiver when it is created
        Robolectric.buildService(PowerCheckerService.class).create();

        // no battery state seen yet: there is no battery record to judge
        assertTrue(runAutotest(context).contains("TEST_CUSTOMER_POWER:FAIL"));

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Sticky, so the level of 80 and the unplugged state stay available to whoever reads the
        // battery state later.
        context.sendStickyBroadcast(battery);
        assertTrue(runAutotest(context).contains("TEST_CUSTOMER_POWER:NONE"));

        // three kernel wakelock findings this week make the check pass with that finding
        SQLiteDatabase db = CustomerPowerCheckerDatabaseHelper.getInstance(context).getWritableDatabase();
        for (int i = 0; i < 3; i++) {
            ContentValues values = new ContentValues();
            values.put("type", CustomerPowerManager.TYPE_SYSTEM_WAKELOCK);
            values.put("type_name", "Kernel wakelock");
            // Records 0, 1 and 2 hours old keep all three findings inside the week.
            values.put("record_time", System.currentTimeMillis() - i * 3600_000L);
            db.insert("CustomerPowerRecordTable", null, values);
        }
        String result = runAutotest(context);
        // The result text is passed as the failure message, so a failing run shows what was
        // written.
        assertTrue(result, result.contains("Kernel wakelock"));
        assertTrue(result, result.contains("TEST_CUSTOMER_POWER:PASS"));
    }
}
