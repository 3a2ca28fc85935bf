/*
 * Stores power-check records in a SQLite table through a shared helper and mirrors each write to a
 * copy under the maintenance-mode path. insert and deleteByDate change the main database first and
 * then the copy when it exists; insert copies the whole main file there when it does not. query
 * reads one-week windows through queryAllByWeek, which reads the copy instead in maintenance mode.
 * filterQuery and queryUtil then turn those rows into result beans for types or names seen at
 * least mCustomerPowerCheckOccurInterval times. One instance is shared through getInstance.
 */
package com.miui.powerkeeper.customerpower;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.util.Log;

import com.miui.powerkeeper.provider.CustomerPowerCheckerDatabaseHelper;
import com.miui.powerkeeper.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CustomerPowerCheckerDatabaseCrud {

    static final String TAG = "CustomerPowerCheckerDatabaseCrud";
    private CustomerPowerCheckerDatabaseHelper helper;
    private static CustomerPowerCheckerDatabaseCrud pcDatabaseCrud = null;
    /**
     * Minimum occurrence count, 3, that a type or name must reach before filterQuery or queryUtil
     * reports it.
     */
    private int mCustomerPowerCheckOccurInterval = 3;
    private CustomerPowerCheckerDatabaseCrud(Context context) {
        helper = CustomerPowerCheckerDatabaseHelper.getInstance(context);
    }

    /**
     * The instance is created on the first call and reused, so later context arguments are
     * ignored.
     */
    public static CustomerPowerCheckerDatabaseCrud getInstance(Context context) {

        if (pcDatabaseCrud == null) {
            pcDatabaseCrud = new CustomerPowerCheckerDatabaseCrud(context);
        }
        return pcDatabaseCrud;
    }

    /**
     * After copying, the file is made readable and writable by all users, because ownerOnly is
     * false.
     */
    public void copyDbToMaintenance(String src, String desc) {
        File sourceFile = new File(src);
        File destFile = new File(desc);
        FileUtil.copyFile(sourceFile, destFile);
        if (destFile.exists()) {
            destFile.setReadable(true, false);
            destFile.setWritable(true, false);
        }
        Log.d(TAG, "Copy database to maintenance mode");

    }

    /**
     * Runs the same DELETE on the main database and, if present, the maintenance copy. Example:
     * days = 7 gives a cutoff of now minus 604800000 ms, and a row exactly at the cutoff is kept.
     * The product is a long because DAY_IN_MILLIS is long.
     */
    public synchronized int deleteByDate(String tableName, int days) {
        SQLiteDatabase db = helper.getWritableDatabase();

        long startTime = System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS;
        int ret = 0;
        String sql = " DELETE FROM " + tableName
                + " WHERE record_time < " + startTime;

        try {
            db.execSQL(sql);
        } finally {
            if (db != null) {
                db.close();
            }
        }

        File f = new File("/data/local/maintenance_mode/customerpowerchecker.db");
        if (f.exists()) {
            db = null;
            try {
                db = SQLiteDatabase.openOrCreateDatabase("/data/local/maintenance_mode/customerpowerchecker.db", null);
                db.execSQL(sql);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }

        return ret;
    }

    /**
     * Records with a detail name are split on commas, and each name is counted for the background
     * CPU and wakelock types. Records without one are counted per type for signal, brightness,
     * kernel wakelock and kernel wakeup, and other combinations are ignored. Example: bg-CPU
     * details "a,b", "a" and "a,c" give a=3, b=1 and c=1, so one bean with detail "a" is emitted.
     */
    public ArrayList<CustomerPowerResultBean> filterQuery(ArrayList<CustomerPowerResultBean> queryList) {
        ArrayList<CustomerPowerResultBean> cpResultlist = new ArrayList<CustomerPowerResultBean>();
        HashMap<String, Integer> bgcpumap = new HashMap<String, Integer>();
        HashMap<String, Integer> partialwakelockmap = new HashMap<String, Integer>();
        HashMap<String, Integer> highbrighnessmap = new HashMap<String, Integer>();
        HashMap<String, Integer> kernelwakelockmap = new HashMap<String, Integer>();
        HashMap<String, Integer> kernelwakeupmap = new HashMap<String, Integer>();
        HashMap<String, Integer> badsignalmap = new HashMap<String, Integer>();
        for (CustomerPowerResultBean record : queryList) {
            int type = record.getType();
            String[] detailName;
                if (record.getDetailName() != null) {
                    detailName = record.getDetailName().split(",");
                    switch (type) {
                        case CustomerPowerManager.TYPE_APP_BG_CPU:
                            if (detailName.length > 0) {
                                for (String key : detailName) {
                                    int size = bgcpumap.containsKey(key) ? bgcpumap.get(key) : 0;
                                    bgcpumap.put(key, ++size);
                                }
                            }
                            break;
                        case CustomerPowerManager.TYPE_APP_WAKELOCK:
                            if (detailName.length > 0) {
                                for (String key : detailName) {
                                    int size = partialwakelockmap.containsKey(key) ? partialwakelockmap.get(key) : 0;
                                    partialwakelockmap.put(key, ++size);
                                }
                            }
                            break;
                    }
                } else {
                    switch (type) {
                        case CustomerPowerManager.TYPE_PHONE_SIGNAL:
                            int bsize = badsignalmap.containsKey("badSignal") ? badsignalmap.get("badSignal") : 0;
                            badsignalmap.put("badSignal", ++bsize);
                            break;
                        case CustomerPowerManager.TYPE_PHONE_BRIGHTNESS:
                            int hbsize = highbrighnessmap.containsKey("highBrightness") ? highbrighnessmap.get("highBrightness") : 0;
                            highbrighnessmap.put("highBrightness", ++hbsize);
                            break;
                        case CustomerPowerManager.TYPE_SYSTEM_WAKELOCK:
                            int kwsize = kernelwakelockmap.containsKey("kernelWakelock") ? kernelwakelockmap.get("kernelWakelock") : 0;
                            kernelwakelockmap.put("kernelWakelock", ++kwsize);
                            break;
                        case CustomerPowerManager.TYPE_SYSTEM_WAKEUP:
                            int kupsize = kernelwakeupmap.containsKey("kernelWakeup") ? kernelwakeupmap.get("kernelWakeup") : 0;
                            kernelwakeupmap.put("kernelWakeup", ++kupsize);
                            break;
                    }
                }
        }
        // Output order is fixed: background CPU, wakelock, brightness, kernel wakelock, kernel
        // wakeup, bad signal. A named category is added only if at least one name passes the
        // threshold.
        if (bgcpumap.size() > 0) {
            String detailEventsString = queryUtil(bgcpumap, CustomerPowerManager.TYPE_APP_BG_CPU);
            if (!detailEventsString.equals(""))
                cpResultlist.add(new CustomerPowerResultBean(CustomerPowerManager.TYPE_APP_BG_CPU
                        , "App bg cpu", detailEventsString, 0, 0));
        }
        if (partialwakelockmap.size() > 0) {
            String detailEventsString = queryUtil(partialwakelockmap, CustomerPowerManager.TYPE_APP_WAKELOCK);
            if (!detailEventsString.equals(""))
                cpResultlist.add(new CustomerPowerResultBean(CustomerPowerManager.TYPE_APP_WAKELOCK
                        , "App partial wakelock", detailEventsString, 0, 0));
        }
        // The size check runs first so get never returns null for unboxing. Each of these
        // categories yields a bean with no detail once its count reaches the threshold.
        if (highbrighnessmap.size() > 0 && highbrighnessmap.get("highBrightness") >= mCustomerPowerCheckOccurInterval) {
            cpResultlist.add(new CustomerPowerResultBean(CustomerPowerManager.TYPE_PHONE_BRIGHTNESS
                    , "High brightness", null, 0, 0));
        }
        if (kernelwakelockmap.size() > 0 && kernelwakelockmap.get("kernelWakelock") >= mCustomerPowerCheckOccurInterval) {
            cpResultlist.add(new CustomerPowerResultBean(CustomerPowerManager.TYPE_SYSTEM_WAKELOCK
                    , "Kernel wakelock", null, 0, 0));
        }
        if (kernelwakeupmap.size() > 0 && kernelwakeupmap.get("kernelWakeup") >= mCustomerPowerCheckOccurInterval) {
            cpResultlist.add(new CustomerPowerResultBean(CustomerPowerManager.TYPE_SYSTEM_WAKEUP,
                    "Kernel wakeup", null, 0, 0));
        }
        if (badsignalmap.size() > 0 && badsignalmap.get("badSignal") >= mCustomerPowerCheckOccurInterval) {
            cpResultlist.add(new CustomerPowerResultBean(CustomerPowerManager.TYPE_PHONE_SIGNAL, "Bad signal",
                    null, 0, 0));
        }
        return cpResultlist;
    }

    /**
     * Returns the main database's row id, which db.insert gives as -1 on failure. If the copy
     * exists it gets the same values; otherwise the whole main file, already holding the new row,
     * is copied there, so the row is not added twice.
     */
    public synchronized long insert(String tableName, ContentValues argValues) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = 0;
        try {
            id = db.insert(tableName, null, argValues);
        } finally {
            if (db != null) {
                db.close();
            }
        }

        db = null;
        File f = new File("/data/local/maintenance_mode/customerpowerchecker.db");
        try {
            if (f.exists()) {
                db = SQLiteDatabase.openOrCreateDatabase("/data/local/maintenance_mode/customerpowerchecker.db", null);
                db.insert(tableName, null, argValues);
            } else {
                copyDbToMaintenance("/data/data/com.miui.powerkeeper/databases/customerpowerchecker.db",
                        "/data/local/maintenance_mode/customerpowerchecker.db");
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return id;
    }

    /**
     * Normal mode filters the week ending now. Factory mode steps back a week at a time over up to
     * 24 windows and returns the first non-empty result; if none is found, the last empty list
     * comes back. Any other mode gives an empty list.
     */
    public ArrayList<CustomerPowerResultBean> query(String tableName, int type) {
        ArrayList<CustomerPowerResultBean> list = new ArrayList<CustomerPowerResultBean>();
        ArrayList<CustomerPowerResultBean> templist;

        long queryEndTime = System.currentTimeMillis();
        if (CustomerPowerConstant.CUSTOMER_POWER_MODE_NORMAL == type) {
            list = filterQuery(queryAllByWeek(tableName, queryEndTime));
        } else if (CustomerPowerConstant.CUSTOMER_POWER_MODE_FACTORY == type) {
            // step back one week at a time, up to 24 weeks, until a result is found
            for (int i = 0; i < 24; i++) {
                templist = queryAllByWeek(tableName, queryEndTime);
                list = filterQuery(templist);
                if (list.size() != 0) {
                    return list;
                }
                queryEndTime = queryEndTime - DateUtils.WEEK_IN_MILLIS;
            }
        }

        return list;
    }

    /**
     * The window runs from one week before queryEndTime up to it, inclusive at both ends. In
     * maintenance mode a missing copy gives an empty list. Only type, type_name and detail_name
     * are read, and the two numeric bean fields are set to 0.
     */
    public ArrayList<CustomerPowerResultBean> queryAllByWeek(String tableName, long queryEndTime) {
        SQLiteDatabase db = null;
        if (CustomerPowerUtil.isMaintenanceModeEnable()) {
            File f = new File("/data/local/maintenance_mode/customerpowerchecker.db");
            if (f.exists()) {
                db = SQLiteDatabase.openOrCreateDatabase("/data/local/maintenance_mode/customerpowerchecker.db", null);
            } else {
                Log.d(TAG, "maintenance mode databases is not exists");
                return new ArrayList<CustomerPowerResultBean>();
            }
        } else {
            db = helper.getWritableDatabase();
        }
        ArrayList<CustomerPowerResultBean> list
                = new ArrayList<CustomerPowerResultBean>();
        long queryBeginTime = queryEndTime - DateUtils.WEEK_IN_MILLIS;
        String sql = " SELECT * FROM " + tableName
                + " WHERE " + "record_time" + " >= " + queryBeginTime
                + " and " + "record_time" + " <= " + queryEndTime;

        Cursor cr = db.rawQuery(sql, null);
        while (cr.moveToNext()) {
            int type = cr.getInt(cr.getColumnIndex("type"));
            String typeName = cr.getString(cr.getColumnIndex("type_name"));
            String detailName = cr.getString(cr.getColumnIndex("detail_name"));
            list.add(new CustomerPowerResultBean(type, typeName, detailName, 0, 0));
        }
        if (db != null) {
            cr.close();
            db.close();
        }

        return list;
    }

    /**
     * Joins with commas every name whose count reaches the threshold, in HashMap iteration order,
     * which is not defined. Other types give an empty string, which filterQuery treats as nothing
     * to report.
     */
    public String queryUtil(HashMap<String, Integer> hashMap, int type) {
        String detailEventsString = "";
        if (type == CustomerPowerManager.TYPE_APP_BG_CPU) {
            for (String key : hashMap.keySet()) {
                if (hashMap.get(key) >= mCustomerPowerCheckOccurInterval) {
                    detailEventsString = detailEventsString.equals("") ? detailEventsString + key
                            : detailEventsString + "," + key;
                }
            }
        } else if (type == CustomerPowerManager.TYPE_APP_WAKELOCK) {
            for (String key : hashMap.keySet()) {
                if (hashMap.get(key) >= mCustomerPowerCheckOccurInterval) {
                    detailEventsString = detailEventsString.equals("") ? detailEventsString + key
                            : detailEventsString + "," + key;
                }
            }
        }

        return detailEventsString;
    }
}
