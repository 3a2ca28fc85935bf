/*
 * Holds the schema and content URI for the ThermalInfo table, which the thermal database's last
 * migration step creates; the class has only constants and cannot be instantiated.
 */
package com.miui.powerkeeper.provider.ThermalDB;

import android.net.Uri;

import com.miui.powerkeeper.provider.PowerKeeperConfigure;

public class ThermalInfo {
    public static class Columns {
        public static final String ID = "_id";
        public static final String INFO = "info";
        public static final String TIME = "time";
        public static final String EXTRA = "extra";
        public static final String TYPE = "type";
        private Columns() {
        }
    }

    public static final String TABLE = "ThermalInfo";

    /**
     * time is unique with ON CONFLICT REPLACE, so inserting a row whose time already exists
     * deletes the old row and keeps the new one. _id is an INTEGER PRIMARY KEY without
     * AUTOINCREMENT, so the ids of deleted rows may be reused.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS "+TABLE+" ( " +
                    Columns.ID                   + " INTEGER PRIMARY KEY," +
                    Columns.INFO                 + " TEXT, " +
                    Columns.TIME     + " INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE," +
                    Columns.EXTRA    + " TEXT, " +
                    Columns.TYPE + " TEXT " +
                    ");";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(PowerKeeperConfigure.CONTENT_URI,TABLE);

    private ThermalInfo() {}
}
