/*
 * Maps one thermal-duration record to and from a row of the thermal_duration table, which it
 * reaches through the content resolver at CONTENT_URI. Static helpers read all rows into objects
 * and delete rows whose date lies before a given time. An instance built with the value
 * constructor writes itself back with insertToDB. The table SQL here has no scenario column; the
 * thermal database migration adds it later with ALTER TABLE, so scenario ends up as the last
 * column.
 */
package com.miui.powerkeeper.provider.ThermalDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.miui.powerkeeper.provider.PowerKeeperConfigure;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ThermalDurationConfigure {

    public static final String                           TABLE = "thermal_duration";
    public static final Uri                              CONTENT_URI =
            Uri.withAppendedPath(PowerKeeperConfigure.CONTENT_URI, TABLE);
    /**
     * Used by the database helper for the first schema step only.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE + " ( " +
                    Columns.ID       + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Columns.DATE     + " INTEGER, " +
                    Columns.RANGE    + " INTEGER, " +
                    Columns.DURATION + " INTEGER, " +
                    Columns.INTERRUPT+ " TEXT, " +
                    Columns.VERSION  + " REAL " +
                    ");";

    public class Columns {
        public static final String ID     = "_id";
        public static final String DATE     = "column0";
        public static final String RANGE = "column1";
        public static final String DURATION    = "column2";
        public static final String INTERRUPT    = "column3";
        public static final String VERSION = "column4";
        public static final String SCENARIO = "column5";
    }

    /**
     * Read back as epoch milliseconds by cleanStaleData.
     */
    private long    mDate;
    private int     mRange;
    private long    mDuration;
    private boolean mInterrupt;
    private String mVersion;
    private String mScenario;

    public ThermalDurationConfigure(){}

    /**
     * Gathers the distinct DATE values (cursor column 1) and keeps those earlier than now. It then
     * deletes every row with each such date, one delete per date. Example: rows dated at two
     * instants before now and one after give two deletes and leave the later row. Any exception is
     * printed and stops the work; deletes already issued stay done.
     */
    public static void cleanStaleData(Context context, Calendar now) {
        try (Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, null, null)) {
            Set<Long> set = new HashSet<>();
            while (cursor.moveToNext()) {
                set.add(cursor.getLong(1));

            }
            // One Calendar is reused for every comparison; set.stream() is sequential, so the
            // filter calls run one at a time.
            Calendar localtime = Calendar.getInstance();
            set.stream().filter(time -> {
                localtime.setTimeInMillis(time);
                return localtime.before(now);
            }).forEach(time -> {
                String filter = DatabaseUtils.concatenateWhere(Columns.DATE + " = " + "'" + time + "'", null);
                context.getContentResolver().delete(CONTENT_URI, filter, null);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every row. On failure it returns the rows read so far, possibly none.
     */
    public static List<ThermalDurationConfigure> getList(Context context) {
        ThermalDurationConfigure configure;
        List<ThermalDurationConfigure> thermalDurationConfigures = new ArrayList<>();
        // Columns are read by position, assuming table order: 1 date, 2 range, 3 duration, 4
        // interrupt, 5 version, 6 scenario.
        try (Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, null, null)) {
            while (cursor.moveToNext()) {
                configure = new ThermalDurationConfigure();
                configure.mDate = cursor.getLong(1);
                configure.mRange= cursor.getInt(2);
                configure.mDuration= cursor.getInt(3);
                // The flag was stored from a boolean, so both "1" and "true" (case-insensitive)
                // count as set; "0", "false" or null give false.
                configure.mInterrupt= "1".equals(cursor.getString(4)) || Boolean.parseBoolean(cursor.getString(4));
                configure.mVersion = cursor.getString(5);
                configure.mScenario = cursor.getString(6);
                thermalDurationConfigures.add(configure);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thermalDurationConfigures;
    }

    public long getDate() {
        return mDate;
    }

    public long getDuration() {
        return mDuration;
    }

    public boolean getInterrupt() { return mInterrupt; }

    public int getRange() { return mRange; }

    public String getScenario() { return  mScenario; }

    public String getVersion() {
        return mVersion;
    }

    /**
     * No _id is supplied, so the table assigns the next auto-increment value.
     */
    public void insertToDB(Context context) {
        ContentValues values = new ContentValues();
        values.put(Columns.DATE, mDate);
        values.put(Columns.RANGE, mRange);
        values.put(Columns.DURATION, mDuration);
        values.put(Columns.INTERRUPT, mInterrupt);
        values.put(Columns.VERSION, mVersion);
        values.put(Columns.SCENARIO, mScenario);
        context.getContentResolver().insert(CONTENT_URI, values);
    }

    /**
     * The float version is stored as its decimal string; for example, 1.5f becomes "1.5".
     */
    public ThermalDurationConfigure (long date, int range, long duration, boolean interrupt, float version, String scenario){
        mDate = date;
        mRange = range;
        mDuration = duration;
        mInterrupt = interrupt;
        mVersion = String.valueOf(version);
        mScenario = scenario;
    }

}
