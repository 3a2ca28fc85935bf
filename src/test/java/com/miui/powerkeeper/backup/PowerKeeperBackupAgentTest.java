/*
 * Writes two step rows and takes a full backup of them into a file. The table is then replaced
 * with one row that overlaps the backup and one that follows it. After the file is restored, the
 * restored rows and the later row remain, and the overlapping row is gone.
 */
package com.miui.powerkeeper.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;

import com.miui.powerkeeper.stepsprovider.StepSqlite;

import miui.app.backup.BackupMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PowerKeeperBackupAgentTest {

    /**
     * Builds a step row. Every row uses mode 2, so only the times and the step count differ.
     */
    private static ContentValues row(long begin, long end, int steps) {
        ContentValues values = new ContentValues();
        values.put("_begin_time", begin);
        values.put("_end_time", end);
        values.put("_mode", 2);
        values.put("_steps", steps);
        return values;
    }

    /**
     * Reads the fifth column of the default projection in _id order. The assertions compare that
     * column with the _steps values.
     */
    private static int[] steps(ContentResolver resolver) {
        try (Cursor c = resolver.query(StepSqlite.CONTENT_URI, StepSqlite.DEFAULT_PROJECTION,
                null, null, "_id asc")) {
            int[] out = new int[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                out[i] = c.getInt(4);
            }
            return out;
        }
    }

    @Test
    public void stepsFeatureIsBackedUpAndRestoredThroughStepsProtos() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // Deleting the rows first removes what earlier tests left behind.
        resolver.delete(StepSqlite.CONTENT_URI, null, null);   // the steps database outlives a test
        resolver.insert(StepSqlite.CONTENT_URI, row(1000, 2000, 12));
        resolver.insert(StepSqlite.CONTENT_URI, row(5000, 6000, 40));
        PowerKeeperBackupAgent agent = new PowerKeeperBackupAgent();
        agent.attach(context);

        File file = new File(context.getCacheDir(), "steps.bak");
        try (ParcelFileDescriptor out = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            // The backup returns 0 on success, and the file must end up non-empty.
            assertEquals(0, agent.onFullBackup(out, 1));
        }
        assertTrue(file.length() > 0);

        resolver.delete(StepSqlite.CONTENT_URI, null, null);
        resolver.insert(StepSqlite.CONTENT_URI, row(1500, 1800, 5));   // overlaps the backup: dropped
        resolver.insert(StepSqlite.CONTENT_URI, row(9000, 9500, 7));   // after it: kept
        BackupMeta meta = new BackupMeta();
        meta.feature = 1;
        try (ParcelFileDescriptor in = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY)) {
            assertEquals(0, agent.onDataRestore(meta, in));
        }
        // The restored rows may appear after onDataRestore returns. The test polls up to 100 times
        // at 20 ms, about 2 s, until there are three rows.
        for (int i = 0; i < 100 && steps(resolver).length != 3; i++) {
            Thread.sleep(20);
        }
        int[] restored = steps(resolver);
        // In _id order the two restored rows (12 and 40) come before the kept row (7). The row
        // with 5 steps, which overlapped 1000 to 2000, is gone.
        assertEquals(3, restored.length);
        assertEquals(12, restored[0]);
        assertEquals(40, restored[1]);
        assertEquals(7, restored[2]);
    }
}
