/*
 * Serialises the steps table to a backup stream and merges a restored stream back into it. Backup
 * reads every row in id order into a protobuf message wrapped in a sync root and writes it to the
 * given descriptor. Restore parses that message, adds local rows that lie outside the restored
 * time span, and hands the combined list to StepsProvider on a new thread. Both methods log and
 * swallow any exception and close their stream quietly.
 */
package com.miui.powerkeeper.stepsprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.miui.powerkeeper.backup.StepsProtos;
import com.miui.powerkeeper.backup.SyncRootProtos;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import miui.util.IOUtils;

public class StepsBackupHelper {
    private static final String TAG = "StepsBackupHelper";

    public static void backupSteps(Context context, ParcelFileDescriptor out) {
        Log.d(TAG, "backup steps");
        ContentResolver resolver = context.getContentResolver();
        FileOutputStream stream = null;
        try {
            // Columns are read by position, so DEFAULT_PROJECTION's order must match the mapping
            // below: id, begin time, end time, mode, steps.
            Cursor cursor = resolver.query(StepSqlite.CONTENT_URI, StepSqlite.DEFAULT_PROJECTION,
                    null, null, "_id ASC");
            StepsProtos.Steps.Builder steps = StepsProtos.Steps.newBuilder();
            // A null cursor still yields a valid, empty backup message.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    StepsProtos.StepEntry.Builder entry = StepsProtos.StepEntry.newBuilder();
                    entry.setId(cursor.getInt(0));
                    entry.setBegintime(cursor.getLong(1));
                    entry.setEndtime(cursor.getLong(2));
                    entry.setMode(cursor.getInt(3));
                    entry.setStep(cursor.getInt(4));
                    steps.addStepEntry(entry);
                }
                cursor.close();
            }
            SyncRootProtos.SyncRoot.Builder syncroot = SyncRootProtos.SyncRoot.newBuilder();
            syncroot.setSteps(steps.build());
            stream = new FileOutputStream(out.getFileDescriptor());
            syncroot.build().writeTo(stream);
        } catch (Exception e) {
            Log.e(TAG, "backup steps failed", e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    public static void restoreSteps(Context context, ParcelFileDescriptor in) {
        Log.d(TAG, "restore steps");
        ContentResolver resolver = context.getContentResolver();
        final ArrayList<ContentValues> list = new ArrayList<ContentValues>();
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(in.getFileDescriptor());
            SyncRootProtos.SyncRoot syncroot = SyncRootProtos.SyncRoot.parseFrom(stream);
            // Starts as an empty range; through min and max, the first entry's times replace
            // Long.MAX_VALUE and 0.
            long begintime = Long.MAX_VALUE;
            long endtime = 0;
            if (syncroot != null && !syncroot.getSteps().getStepEntryList().isEmpty()) {
                StepsProtos.Steps steps = syncroot.getSteps();
                int count = steps.getStepEntryList().size();
                for (int i = 0; i < count; i++) {
                    StepsProtos.StepEntry entry = steps.getStepEntry(i);
                    long t1 = entry.getBegintime();
                    long t2 = entry.getEndtime();
                    // The backed-up id is not carried into the values.
                    ContentValues values = new ContentValues();
                    values.put("_begin_time", t1);
                    values.put("_end_time", t2);
                    values.put("_mode", entry.getMode());
                    values.put("_steps", entry.getStep());
                    endtime = Math.max(endtime, t2);
                    begintime = Math.min(begintime, t1);
                    list.add(values);
                }
            }
            // Returns before reading local data when the stream held no entries.
            if (list.isEmpty()) {
                Log.d(TAG, "no data to restore ");
                return;
            }
            Cursor cursor = resolver.query(StepSqlite.CONTENT_URI, StepSqlite.DEFAULT_PROJECTION,
                    null, null, "_id ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The check uses one span from the earliest restored begin to the latest
                    // restored end. Example: restored entries 100 to 200 and 300 to 400 give 100
                    // to 400. A local row 400 to 500 is kept, while 150 to 250 is dropped, and so
                    // is 210 to 290 even though it falls in the gap.
                    long t1 = cursor.getLong(1);
                    long t2 = cursor.getLong(2);
                    // keep only local rows that don't overlap the restored time range
                    if (t2 <= begintime || t1 >= endtime) {
                        ContentValues values = new ContentValues();
                        values.put("_begin_time", t1);
                        values.put("_end_time", t2);
                        values.put("_mode", cursor.getInt(3));
                        values.put("_steps", cursor.getInt(4));
                        list.add(values);
                    }
                }
                cursor.close();
            }
            // The list is complete before the thread starts and is not changed afterwards. The
            // query above runs on the caller's thread; only the call to restoreStepsLocked is
            // handed off.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    StepsProvider.restoreStepsLocked(list, context);
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, "restore steps failed", e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

}
