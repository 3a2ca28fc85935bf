/*
 * Holds the column names, table name and content URI of the track table, plus a builder for a URI
 * that names one row by id.
 */
package com.miui.powerkeeper.provider;

import android.net.Uri;

public class TrackConfigure{

    public interface Columns{
        public static final String ID = "_id";
        public static final String ACTION = "action";
        public static final String EXTRA = "extra";
        public static final String TIMEID = "timeId";
        public static final String CONFIGKEY = "config_key";
    }

    public static final String TABLE = "TrackTable";

    public static final Uri CONTENT_URI = Uri.withAppendedPath(PowerKeeperConfigure.CONTENT_URI, TABLE);


    /**
     * Appends the id as the last path segment; for example, id 42 gives the content URI followed
     * by /TrackTable/42.
     */
    public static Uri getContentIdUri(long id){
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }
}
