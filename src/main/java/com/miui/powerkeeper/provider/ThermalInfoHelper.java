/*
 * Static helpers that store thermal event JSON as rows of the ThermalInfo table through the owner
 * user's content resolver, upload them and prune them. Each upload sends every row to the tracking
 * manager by event type and deletes it, then starts a background upload of log files. Each clean
 * deletes rows outside a one-day window and then deletes the log files. sThermalLogLock makes the
 * log upload and the log deletion run one at a time.
 */
package com.miui.powerkeeper.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.UserHandle;
import android.util.Log;

import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.cloudcontrol.CloudUpdateReceiver;
import com.miui.powerkeeper.feedbackcontrol.ThermalInfoCollector;
import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;
import com.miui.powerkeeper.feedbackcontrol.ThermalLogUploader;
import com.miui.powerkeeper.onetrack.OneTrackManager;
import com.miui.powerkeeper.utils.FileUtil;
import com.miui.powerkeeper.utils.Utils;
import com.xiaomi.onetrack.DataConverter;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class ThermalInfoHelper {
    private static final String TAG = "ThermalInfoHelper";

    public static final Object sThermalLogLock = new Object();
    /**
     * Read once when the class loads and used only to switch extra debug logging on.
     */
    private static boolean sIsTestMode = ThermalInfoUtils.isTestMode();
    private static String TOTAL_EVENT = ThermalInfoCollector.TOTAL_PHONE_DATA_TYPE;
    private static String APP_EVENT = ThermalInfoCollector.TYPICAL_APPS_DATA_TYPE;
    private static String APP_EXCP_EVENT = ThermalInfoCollector.TYPICAL_APPS_DATA_EXCP_TYPE;

    private ThermalInfoHelper() {
    }

    /**
     * insert thermal info.
     *
     * @param context  use to get a resolver.
     * @param info     JSON text of the info.
     * @param infoType event type of the info.
     */
    public static void insertThermalInfo(Context context, String info, String infoType) {
        // Empty or null info produces no row at all.
        if (info == null || info.isEmpty()) {
            return;
        }

        try {
            final ContentValues values = new ContentValues();
            values.put(ThermalInfo.Columns.TYPE, infoType);
            values.put(ThermalInfo.Columns.INFO, info);
            // The time is stored in epoch milliseconds, which cleanThermalInfo later compares with
            // the current time.
            values.put(ThermalInfo.Columns.TIME, System.currentTimeMillis());
            final ContentResolver resolver = ContextHelper.getContentResolverForUser(context, UserHandle.OWNER);
            resolver.insert(ThermalInfo.CONTENT_URI, values);
        } catch (Exception e) {
            Log.e(TAG, "insertThermalInfo", e);
        }
    }

    /**
     * upload thermal info through OneTrack.
     *
     * @param context use to get a resolver.
     */
    public static void uploadThermalInfo(Context context) {
        // If either gate returns false, nothing is uploaded and the log upload is skipped as well.
        // If a gate throws, the exception is printed and the upload goes ahead.
        try {
            if (!CloudUpdateReceiver.isCtaAllowed(context, false))
                return;

            if (!Utils.canUploadAnalytics(context, 18))
                return;
        }catch(Exception e){
            e.printStackTrace();
        }

        Cursor cursor = null;

        try {
            OneTrackManager manager = OneTrackManager.getInstance(context);
            ContentResolver resolver = ContextHelper.getContentResolverForUser(context, UserHandle.OWNER);
            cursor = resolver.query(ThermalInfo.CONTENT_URI, null, null, null, null);
            // A null cursor returns here, before uploadThermalLog, so no log upload happens in
            // that case.
            if (cursor == null) {
                return;
            }

            long timeLong = 0;
            while (cursor.moveToNext()) {
                timeLong = System.currentTimeMillis();
                String rowInfo = cursor.getString(cursor.getColumnIndex(ThermalInfo.Columns.INFO));
                String infoType = cursor.getString(cursor.getColumnIndex(ThermalInfo.Columns.TYPE));
                // Rows missing info or type are skipped and stay in the table; only the one-day
                // clean removes them.
                if (rowInfo == null || infoType == null) {
                    continue;
                }

                // Text that is not valid JSON throws here. The outer catch ends the whole loop, so
                // the remaining rows stay for the next run.
                JSONObject jsonObject = new JSONObject(rowInfo);
                // Rows whose type matches none of the three events are not tracked but are still
                // deleted below.
                if (TOTAL_EVENT.equals(infoType)) {
                    manager.track(TOTAL_EVENT, DataConverter.fromJson(jsonObject));
                } else if (APP_EVENT.equals(infoType)) {
                    manager.track(APP_EVENT, DataConverter.fromJson(jsonObject));
                } else if (APP_EXCP_EVENT.equals(infoType)) {
                    manager.track(APP_EXCP_EVENT, DataConverter.fromJson(jsonObject));
                }
                if (sIsTestMode) {
                    Log.d(TAG, "uploadThermalInfo : " + jsonObject.toString());
                }
                // Each row is deleted right after it is handled, so a row sent once is not sent
                // again.
                deleteThermalInfo(context, cursor.getString(cursor.getColumnIndex(ThermalInfo.Columns.ID)));
            }
        } catch (Exception e) {
            Log.e(TAG, "uploadThermalInfo", e);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Reached after a normal loop or a caught exception, but not after the early returns
        // above.
        uploadThermalLog(context);
    }

    /**
     * delete thermal info.
     *
     * @param context use to get a resolver.
     * @param id      delete info ID.
     */
    private static void deleteThermalInfo(Context context, String id) {
        if (sIsTestMode) {
            Log.d(TAG, "deleteThermalInfo");
        }
        if (id == null || id.isEmpty()) {
            return;
        }

        try {
            String selection = "";
            if (id != null && !id.isEmpty()) {
                // Builds an equality clause on _id with the id quoted. concatenateWhere with a
                // null second clause returns this clause as it is.
                selection = ThermalInfo.Columns.ID + " = '" + id + "'";
            }

            String where = DatabaseUtils.concatenateWhere(selection, null);
            ContentResolver resolver = ContextHelper.getContentResolverForUser(context, UserHandle.OWNER);
            resolver.delete(ThermalInfo.CONTENT_URI, where, null);
        } catch (Exception e) {
            Log.e(TAG, "deleteThermalInfo", e);
        }
    }

    /**
     * clean database info older than one day.
     *
     * @param context use to get a resolver.
     */
    public static void cleanThermalInfo(Context context) {
        if (sIsTestMode) {
            Log.d(TAG, "cleanThermalInfo");
        }

        Cursor cursor = null;
        try {
            ContentResolver resolver = ContextHelper.getContentResolverForUser(context, UserHandle.OWNER);
            cursor = resolver.query(ThermalInfo.CONTENT_URI, null, null, null, null);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                long timeLong = System.currentTimeMillis();
                // A time that cannot be parsed throws NumberFormatException. This stops the loop
                // and is logged only in test mode.
                long longTime = Long.parseLong(cursor.getString(cursor.getColumnIndex(ThermalInfo.Columns.TIME)));
                long diff = timeLong - longTime;
                // Only rows with 0 <= age < 86,400,000 ms (24 hours) are kept. A row stamped 25
                // hours ago (age 90,000,000) is deleted, and so is a row stamped in the future
                // (negative age).
                if ((diff >= 0) && (diff < 86400000L)) {
                    continue;
                }
                deleteThermalInfo(context, cursor.getString(cursor.getColumnIndex(ThermalInfo.Columns.ID)));
            }
        } catch (Exception e) {
            if (sIsTestMode) {
                Log.e(TAG, "cleanThermalInfo", e);
            }
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs after the row pass even if it threw, but not after a null cursor.
        cleanThemalLog(context);
    }

    /**
     * upload thermal log files.
     *
     * @param context use to get a context.
     */
    public static void uploadThermalLog(final Context context) {
        if (sIsTestMode) {
            Log.i(TAG, "uploadThermalLog");
        }
        // When log capture is disabled, no thread is started.
        if (!ThermalInfoCollector.get(context).catchLogEnable()) {
            return;
        }
        // The upload runs on a new thread so the caller does not wait. Holding sThermalLogLock
        // keeps it from overlapping cleanThemalLog deleting the same files.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (sThermalLogLock) {
                        ThermalLogUploader.uploadFiles();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * delete thermal log files.
     *
     * @param context use to get a context.
     */
    public static void cleanThemalLog(Context context) {
        if (sIsTestMode) {
            Log.i(TAG, "cleanThemalLog");
        }
        if (!ThermalInfoCollector.get(context).catchLogEnable()) {
            return;
        }

        try {
            synchronized (sThermalLogLock) {
                // Deletes the entries of the thermal log directory while holding the same lock as
                // the upload thread.
                FileUtil.deleteFiles(new File("/data/vendor/thermal/log").listFiles());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
