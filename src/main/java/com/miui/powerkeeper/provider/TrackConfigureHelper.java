/*
 * Stores track records in the track table, with the action as JSON, the time id and the config
 * key, and removes records whose time id is not within the past week. Both paths go through the
 * owner user's content resolver, and a record's time id serves as both its URI id and its
 * timestamp.
 */
package com.miui.powerkeeper.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.UserHandle;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.analysis.BaseTrackInfo;
import com.miui.powerkeeper.utils.PowerLog;

public class TrackConfigureHelper {
    private static final String TAG = TrackConfigureHelper.class.getSimpleName();

    public static void insertTrack(Context context, BaseTrackInfo info) {
        if(PowerLog.D){
            Log.d(TAG, "insertTrack: ");
        }
        Gson gson = new Gson();
        // A null record or a time id of zero or less is dropped, because the time id becomes the
        // row URI and the age checked later.
        if (info == null || info.timeId <= 0){
            return;
        }
        Uri insertUri = TrackConfigure.getContentIdUri(info.timeId);
        ContentValues cv = new ContentValues();
        // A null action leaves the action column unset rather than storing JSON null.
        if (info.action != null){
            String action = gson.toJson(info.action);
            cv.put(TrackConfigure.Columns.ACTION, action);
        }
        cv.put(TrackConfigure.Columns.TIMEID, info.timeId);
        cv.put(TrackConfigure.Columns.CONFIGKEY, info.configKey);
        ContextHelper.getContentResolverForUser(context, UserHandle.OWNER).insert(insertUri, cv);
    }

    public static void notifyTrackInfoList(Context context) {
        if(PowerLog.D){
            Log.d(TAG, "notifyTrackInfoList");
        }
        Cursor cursor = null;
        try {
            cursor = ContextHelper.getContentResolverForUser(context, UserHandle.OWNER).query(TrackConfigure.CONTENT_URI, null, null, null, null);
            int idIndex = cursor.getColumnIndex(TrackConfigure.Columns.ID);
            int timeIdIndex = cursor.getColumnIndex(TrackConfigure.Columns.TIMEID);
            while (cursor.moveToNext()) {
                long currentTimeMillis = System.currentTimeMillis();
                long timeDiff;
                try {
                    timeDiff = currentTimeMillis - Long.parseLong(cursor.getString(timeIdIndex));
                    // Records with 0 <= age < one week are kept. A time id eight days old, or one
                    // in the future, falls through to deletion.
                    if (timeDiff >= 0 && timeDiff < DateUtils.WEEK_IN_MILLIS) {
                        continue;
                    }
                } catch (Exception e) {
                    // an unreadable time id is treated as expired
                }
                deleteTrack(context, cursor.getString(idIndex));
            }
        } catch (Exception e) {
            Log.e(TAG, "notifyTrackInfoList", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static void deleteTrack(Context context, String id) {
        try {
            // The id must parse as a long. A null or non-numeric id throws here, is logged, and
            // nothing is deleted. The delete URI names the row, and the selection also restricts
            // _id to that value.
            Uri deleteUri = TrackConfigure.getContentIdUri(Long.parseLong(id));
            String selection = "";
            if(id != null && !id.isEmpty()){
                selection = TrackConfigure.Columns.ID + " = '" + id + "'";
            }
            String where = DatabaseUtils.concatenateWhere(selection, null);
            ContentResolver resolver = ContextHelper.getContentResolverForUser(context, UserHandle.OWNER);
            resolver.delete(deleteUri, where, null);
        } catch (Exception e) {
            Log.e(TAG, "deleteTrack", e);
        }
    }

}
