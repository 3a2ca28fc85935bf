package com.miui.powerkeeper.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.collect.Maps;
import com.google.android.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Owns user_configure.db. The current userTable layout is version 5; version 6 adds the other
 * tables. It is reached by running every migration step in order from the stored version.
 */
public class UserDatabaseHelper extends SQLiteHelper {
    private final static String TAG = UserDatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "user_configure.db";
    private static final int DATABASE_VERSION = 6;

    public UserDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new file starts from version 0, so the same chain that upgrades old files also builds
        // a fresh one.
        updateDatabase(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The target passed is always DATABASE_VERSION, whatever newVersion is, so
        // updateDatabase's target check passes here.
        updateDatabase(db, oldVersion, DATABASE_VERSION);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db , int oldVersion, int newVersion){
        Log.e(TAG, "Downgrade database from version " + oldVersion + " to " + newVersion);
        // Restarts the chain at 0. Step 0 drops and recreates userTable, which loses its rows,
        // while the later step that adds the other tables uses CREATE TABLE IF NOT EXISTS and
        // leaves them as they are. updateDatabase throws IllegalArgumentException if newVersion is
        // not DATABASE_VERSION.
        updateDatabase(db, 0, newVersion);
    }

    @Override
    public boolean isValidDatabase(SQLiteDatabase db){
        boolean valid;
        // Versions 5 and 6 share one check on userTable and its bgDelayMin column, and the tables
        // added at 6 are not inspected. Every other stored version is judged invalid.
        switch (db.getVersion()){
            case 5:
            case 6:
                valid = version5Valid(db);
                break;
            default:
                valid = false;
        }
        Log.i(TAG,"isValidDatabase: "+valid);
        return valid;
    }

    private boolean version5Valid(SQLiteDatabase db) {
        boolean result = false;
        Cursor cursortb = null;
        Cursor cursorColumn = null;
        try {
            cursortb = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            Set<String> tablesSet = Sets.newHashSet();
            while (cursortb.moveToNext()) {
                tablesSet.add(cursortb.getString(0));
            }
            cursortb.close();
            Log.i(TAG,"All tables: "+tablesSet);
            result = tablesSet.contains("userTable");
        } finally {
            if (cursortb != null) {
                cursortb.close();
            }
        }
        try {
            if (result){
                result = false;
                cursorColumn = db.rawQuery("PRAGMA table_info(userTable)", null);
                Set<String> columnSet = Sets.newHashSet();
                while (cursorColumn.moveToNext()) {
                    columnSet.add(cursorColumn.getString(1));
                }
                cursorColumn.close();
                Log.i(TAG,"userTable All columns: "+columnSet);
                result = columnSet.contains("bgDelayMin");
            }
        } finally {
            if (cursorColumn != null) {
                cursorColumn.close();
            }
        }

        Log.i(TAG,"version5Valid: "+result);
        return result;
    }

    private boolean version4Valid(SQLiteDatabase db){
        boolean result = version3Valid(db);
        Log.i(TAG,"version4Valid: "+result);
        return result;
    }

    /**
     * Same two-pass check as version5Valid, but it requires the userId column added by step 2 to
     * 3. The chain uses it as the gate from version 3 to 4.
     */
    private boolean version3Valid(SQLiteDatabase db){
        boolean result = false;
        Cursor cursortb = null;
        Cursor cursorColumn = null;
        try {
            cursortb = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            Set<String> tablesSet = Sets.newHashSet();
            while (cursortb.moveToNext()) {
                tablesSet.add(cursortb.getString(0));
            }
            cursortb.close();
            Log.i(TAG,"All tables: "+tablesSet);
            result = tablesSet.contains("userTable");
        } finally {
            if (cursortb != null) {
                cursortb.close();
            }
        }
        try {
            if (result){
                result = false;
                cursorColumn = db.rawQuery("PRAGMA table_info(userTable)", null);
                Set<String> columnSet = Sets.newHashSet();
                while (cursorColumn.moveToNext()) {
                    columnSet.add(cursorColumn.getString(1));
                }
                cursorColumn.close();
                Log.i(TAG,"userTable All columns: "+columnSet);
                result = columnSet.contains("userId");
            }
        } finally {
            if (cursorColumn != null) {
                cursorColumn.close();
            }
        }

        Log.i(TAG,"version3Valid: "+result);
        return result;
    }

    private void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Only forward migration to the current version is accepted. Any other target, or a stored
        // version above it, throws IllegalArgumentException before anything changes.
        if (newVersion != DATABASE_VERSION) {
            Log.e(TAG, "Illegal update request. Got " + newVersion + ", expected "
                    + DATABASE_VERSION);
            throw new IllegalArgumentException();
        } else if (oldVersion > newVersion) {
            Log.e(TAG, "Illegal update request: can't downgrade from " + oldVersion + " to "
                    + newVersion + ". Did you forget to wipe data?");
            throw new IllegalArgumentException();
        }

        // Each transactional step below bumps oldVersion only after setTransactionSuccessful. On
        // an exception the transaction rolls back and oldVersion stays, so every later equality
        // test fails and the chain stops. Example: stored version 2 runs steps 2, 3, 4 and 5 and
        // reaches 6.
        if (oldVersion < 1) {
            db.beginTransaction();
            try {
                Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion +
                        ", which will destroy all old data");
                // Step 0 to 1 builds the first layout from scratch and discards whatever userTable
                // held.
                db.execSQL("DROP TABLE IF EXISTS userTable");
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS userTable ( " +
                                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                "pkgName TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
                                "lastConfigured INTEGER NOT NULL, " +
                                "miuiSuggest TEXT NOT NULL DEFAULT 'enable', " +
                                "bgData TEXT NOT NULL DEFAULT 'disableShort', " +
                                "bgLocation TEXT NOT NULL DEFAULT 'disableShort' " +
                                ");");
                db.setTransactionSuccessful();
                oldVersion =  1;
            }catch (Exception e){
                Log.e(TAG, e.getMessage());
            }finally {
                db.endTransaction();
            }
        }

        if (oldVersion == 1) {
            db.beginTransaction();
            try {
                Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion +
                        ", which will destroy all old data");
                // Step 1 to 2 reads every row into three maps keyed by package, because the table
                // is dropped next. lastConfigured is not carried over.
                Cursor cursor = db.query("userTable", null, null, null, null, null, null);
                Map<String, String> pkg_mapValue = Maps.newHashMap();
                Map<String, String> data_mapValue = Maps.newHashMap();
                Map<String, String> location_mapValue = Maps.newHashMap();
                final int pkgColumn = cursor.getColumnIndex("pkgName");
                final int miuiColumn = cursor.getColumnIndex("miuiSuggest");
                final int dataColumn = cursor.getColumnIndex("bgData");
                final int locationColumn = cursor.getColumnIndex("bgLocation");
                while (cursor != null && cursor.moveToNext()){
                    String pkg = cursor.getString(pkgColumn);
                    String miui = cursor.getString(miuiColumn);
                    String data = cursor.getString(dataColumn);
                    String location = cursor.getString(locationColumn);
                    Log.i(TAG,"pkg = "+pkg+" miuiSuggest = "+miui+" bgData = "+data+" bgLocation = "+location);
                    pkg_mapValue.put(pkg, miui);
                    data_mapValue.put(pkg, data);
                    location_mapValue.put(pkg, location);
                }
                if (cursor != null) {
                    cursor.close();
                }
                db.execSQL("DROP TABLE IF EXISTS userTable");
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS userTable ( " +
                                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                "pkgName TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
                                "lastConfigured INTEGER, " +
                                "bgControl TEXT NOT NULL DEFAULT 'miuiAuto', " +
                                "bgLocation TEXT " +
                                ");");
                // Each package's three old settings collapse into one bgControl. Example:
                // miuiSuggest 'enable' gives miuiAuto whatever the rest say. Any other miuiSuggest
                // with bgData 'enable' and bgLocation 'disableShort' gives noRestrict with
                // bgLocation 'disable'. Any other bgData gives restrictBg.
                for (String pkg : pkg_mapValue.keySet()) {
                    String miui = pkg_mapValue.get(pkg);
                    if (miui.equals("enable")){
                        db.execSQL("INSERT INTO userTable ( pkgName,bgControl ) VALUES ( ?, 'miuiAuto' );", new Object[]{pkg});
                    }else {
                        String data = data_mapValue.get(pkg);
                        if (data.equals("enable")) {
                            String location = location_mapValue.get(pkg);
                            if (location.equals("enable")) {
                                db.execSQL("INSERT INTO userTable ( pkgName,bgControl,bgLocation ) VALUES ( ?, 'noRestrict', 'enable' );", new Object[]{pkg});
                            }else {
                                db.execSQL("INSERT INTO userTable ( pkgName,bgControl,bgLocation ) VALUES ( ?, 'noRestrict', 'disable' );", new Object[]{pkg});
                            }
                        } else {
                            db.execSQL("INSERT INTO userTable ( pkgName,bgControl ) VALUES ( ?, 'restrictBg' );", new Object[]{pkg});
                        }
                    }
                }
                db.setTransactionSuccessful();
                oldVersion = 2;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                db.endTransaction();
            }
        }

        if (oldVersion == 2) {
            db.beginTransaction();
            try {
                Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
                // Step 2 to 3 rebuilds the table to add userId and the (userId, pkgName) key:
                // rename it, recreate it, copy the rows, then drop the copy.
                final String TEMP_EXISTS = "DROP TABLE IF EXISTS tempUserTable";
                final String ALTER_TAB = "ALTER TABLE userTable RENAME TO tempUserTable";
                final String TAB_EXISTS = "DROP TABLE IF EXISTS userTable";
                final String CREATE_TAB =
                        "CREATE TABLE IF NOT EXISTS userTable ( " +
                                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                "userId INTEGER NOT NULL DEFAULT 0, " +
                                "pkgName TEXT NOT NULL, " +
                                "lastConfigured INTEGER, " +
                                "bgControl TEXT NOT NULL DEFAULT 'miuiAuto', " +
                                "bgLocation TEXT, " +
                                "UNIQUE (userId, pkgName) ON CONFLICT REPLACE " +
                                ");";

                final String SELECT_INTO = "INSERT INTO userTable ( " +
                                        "pkgName," +
                                        "lastConfigured," +
                                        "bgControl," +
                                        "bgLocation" +
                                        " ) " +
                                        "SELECT " +
                                        "pkgName, " +
                                        "lastConfigured, " +
                                        "bgControl, " +
                                        "bgLocation " +
                                        "FROM tempUserTable";
                final String DROP_TABLE = "DROP TABLE tempUserTable";

                // Clearing a leftover tempUserTable first keeps the rename from failing on a name
                // clash.
                db.execSQL(TEMP_EXISTS);
                db.execSQL(ALTER_TAB);
                // After the rename userTable no longer exists, so this drop only guards.
                db.execSQL(TAB_EXISTS);
                db.execSQL(CREATE_TAB);
                // userId is not copied, so every migrated row gets the column default 0. _id is
                // not copied either, so rows receive new ids.
                db.execSQL(SELECT_INTO);
                db.execSQL(DROP_TABLE);
                db.setTransactionSuccessful();
                oldVersion = 3;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                db.endTransaction();
            }
        }

        // Step 3 to 4 changes no schema; it only confirms that the userId column exists. If the
        // check fails, oldVersion stays 3 and no later step runs.
        if (oldVersion == 3){
            Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            if (version3Valid(db)) {
                Log.i(TAG, "versionChecking pass");
                oldVersion = 4;
            }
        }

        if (oldVersion == 4) {
            db.beginTransaction();
            try {
                Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
                // The new column is nullable and has no default, so existing rows hold NULL, which
                // UserConfigureHelper reads back as its -2 default.
                final String ALTER_TAB = "ALTER TABLE userTable ADD COLUMN bgDelayMin INTEGER";
                db.execSQL(ALTER_TAB);
                db.setTransactionSuccessful();
                oldVersion = 5;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                db.endTransaction();
            }
        }

        // 5 to 6 adds the other tables served by PowerKeeperConfigureProvider. Cloud rows of
        // GlobalFeatureTable have a NULL userId.
        if (oldVersion == 5) {
            db.beginTransaction();
            try {
                Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
                // misc is keyed by (userId, name), so a second write of the same pair replaces the
                // first.
                db.execSQL("CREATE TABLE IF NOT EXISTS misc ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "userId INTEGER NOT NULL DEFAULT 0, " +
                        "name TEXT NOT NULL, " +
                        "value TEXT, " +
                        "UNIQUE (userId, name) ON CONFLICT REPLACE );");
                // SQLite treats NULLs as distinct under a UNIQUE constraint, so two rows with a
                // NULL userId and the same name do not replace each other.
                db.execSQL("CREATE TABLE IF NOT EXISTS GlobalFeatureTable ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "userId INTEGER, " +
                        "name TEXT NOT NULL, " +
                        "value TEXT, " +
                        "UNIQUE (userId, name) ON CONFLICT REPLACE );");
                // cloudAppTable is keyed by package alone and replaces on conflict, so it holds
                // one row per package for all users. BcCloudAppTable has no unique key and may
                // hold several rows per package.
                db.execSQL("CREATE TABLE IF NOT EXISTS cloudAppTable ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "pkgName TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
                        "bgData TEXT, bgDataDelayTime INTEGER, bgDataDelayCount INTEGER, " +
                        "bgDataMinDataKb INTEGER, bgDataMaxInactiveCount INTEGER, " +
                        "bgLocation TEXT, bgLocationDelayTime INTEGER, k_delay INTEGER, " +
                        "s_delay INTEGER, l_delay_hot INTEGER, k_delay_hot INTEGER, " +
                        "i_delay INTEGER, i_level INTEGER );");
                db.execSQL("CREATE TABLE IF NOT EXISTS BcCloudAppTable ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "pkgName TEXT NOT NULL, " +
                        "except_pkg TEXT, " +
                        "bgBroadcastIds TEXT, " +
                        "b_delay INTEGER );");
                db.execSQL("CREATE TABLE IF NOT EXISTS TrackTable ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "action TEXT, " +
                        "extra TEXT, " +
                        "timeId INTEGER, " +
                        "config_key TEXT );");
                db.setTransactionSuccessful();
                oldVersion = 6;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                db.endTransaction();
            }
        }

        // Success means the chain reached the target. A stopped step leaves oldVersion below it,
        // and that is only logged, not thrown.
        if (newVersion != oldVersion)
            Log.e(TAG, "Upgrade database to version " + newVersion + " fails");
        else
            Log.i(TAG, "Upgrade database to version " + newVersion + " success");
    }
}
