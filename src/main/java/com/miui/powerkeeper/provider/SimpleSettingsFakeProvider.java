/*
 * Gives provider-style access to a "misc" table of name/value rows, keyed by user id, in the
 * database of the SQLiteOpenHelper passed in. query answers only the exact SimpleSettings/misc
 * path, and the other CRUD methods return neutral values. checkUri and checkMethod let a caller
 * screen a request before call. call then sends GET_misc, PUT_misc and Del_misc to helpers that
 * read, replace or delete one row for the requesting user. After each write that changes data,
 * observers are notified on a per-name URI for that user.
 */
package com.miui.powerkeeper.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Log;

import com.google.android.collect.Sets;
import com.miui.powerkeeper.ContextHelper;

import java.util.Set;

public class SimpleSettingsFakeProvider{
    private static final String TAG = SimpleSettingsFakeProvider.class.getSimpleName();

    /**
     * Matches any single segment under SimpleSettings, including misc, and is used only by
     * checkUri to accept a whole family of URIs.
     */
    private static final UriMatcher sSimpleSettingsMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int TYPE_SIMPLE_SETTINGS = 1;

    static {
        sSimpleSettingsMatcher.addURI("com.miui.powerkeeper.configure", "SimpleSettings/*", TYPE_SIMPLE_SETTINGS);
    }

    /**
     * Unlike the wildcard matcher above, this one matches only the exact misc path, so query
     * serves nothing else.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int TYPE_MISC = 2;

    static {
        sMatcher.addURI("com.miui.powerkeeper.configure", "SimpleSettings/misc", TYPE_MISC);
    }

    private Context mContext;
    private SQLiteOpenHelper mDbHelper;

    public SimpleSettingsFakeProvider(Context context, SQLiteOpenHelper sqLiteOpenHelper){
        mContext = context;
        mDbHelper = sqLiteOpenHelper;
    }

    public int delete(Uri uri, String s, String[] s1) {
        return 0;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    public int bulkInsert(Uri uri, ContentValues[] contentValues) {
        return 0;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        // Any URI other than SimpleSettings/misc falls through the switch, and the method returns
        // a null cursor.
        int type = sMatcher.match(uri);
        String miscTable;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (type) {
            case TYPE_MISC:
                SQLiteDatabase db = mDbHelper.getReadableDatabase();
                miscTable = "misc";
                qb.setTables(miscTable);
                c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                // Ties the cursor to the request URI so that a change notified on that URI can
                // reach whoever holds the cursor.
                c.setNotificationUri(mContext.getContentResolver(), uri);
                break;
        }
        return c;
    }

    public int update(Uri uri, ContentValues contentValues, String s, String[] as) {
        return 0;
    }

    // --------- call ---------

    private static int getRequestingUserId(Bundle extras) {
        // If the extras carry "_user", that id replaces the caller's own. For example, a caller in
        // user 0 passing _user=10 reads and writes the rows of user 10.
        final int callingUserId = UserHandle.getCallingUserId();
        return (extras != null) ? extras.getInt("_user", callingUserId)
                : callingUserId;
    }

    /**
     * Holds the exact method strings that call handles. The match is case-sensitive, so "DEL_misc"
     * fails checkMethod while "Del_misc" passes.
     */
    private static final Set<String> sMethods = Sets.newArraySet();
    static {
        sMethods.add("GET_misc");
        sMethods.add("PUT_misc");
        sMethods.add("Del_misc");
    }
    public boolean checkUri(Uri uri) {
        return sSimpleSettingsMatcher.match(uri) == TYPE_SIMPLE_SETTINGS;
    }

    public boolean checkMethod(String method) {
        return sMethods.contains(method);
    }

    public Bundle call(String method, String name, Bundle args) {
        // method must be non-null because equals is called on it. Only GET_misc returns a Bundle,
        // and its "value" is null when no row exists. PUT_misc, Del_misc and unknown methods all
        // return null.
        int requestingUserId = getRequestingUserId(args);
        if (method.equals("GET_misc")) {
            return packageValueForCallResult(getMiscSetting(mDbHelper.getReadableDatabase(), name, requestingUserId));
        } else if (method.equals("PUT_misc")) {
            String value = getSettingValue(args);
            insertMiscSetting(name, value, requestingUserId);
        } else if (method.equals("Del_misc")) {
            delMiscSetting(name, requestingUserId);
        } else {
            Log.w(TAG, "call() with invalid method: " + method);
        }
        return null;
    }

    private static Bundle packageValueForCallResult(String value) {
        return Bundle.forPair("value", value);
    }

    private static String getSettingValue(Bundle args) {
        return (args != null) ? args.getString("value") : null;
    }

    private boolean insertMiscSetting(String name, String value, int requestingUserId) {
        // The write handle is opened first and then reused for the lookup, so the comparison and
        // the insert run on the same database.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String oldValue = getMiscSetting(db, name, requestingUserId);
        // If the stored value already equals the new one, nothing is written and no notification
        // is sent. A null new value never takes this shortcut.
        if (oldValue != null && oldValue.equals(value)) {
            return true;
        }
        ContentValues values = new ContentValues();
        values.put("userId", requestingUserId);
        values.put("name", name);
        values.put("value", value);
        // CONFLICT_REPLACE replaces a row that clashes with a table constraint instead of failing
        // the insert.
        db.insertWithOnConflict("misc", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        Uri noteUri = Uri.withAppendedPath(SimpleSettings.Misc.CONTENT_URI, name);
        // Notification goes through the resolver of the requesting user, on the misc content URI
        // with the name appended, with no network sync.
        ContextHelper.getContentResolverForUser(mContext, UserHandle.of(requestingUserId))
                .notifyChange(noteUri, null, false);
        return true;
    }

    private String getMiscSetting(SQLiteDatabase database, String name, int userId) {
        Cursor cursor = null;
        String[] projector = SimpleSettings.NameValueTable.VALUE_COLUMN;
        String selecion = "name = ? AND userId = ?";
        String[] args = new String[]{name, Integer.toString(userId)};
        String value = null;
        try {
            // A distinct query on name and user id. Only column 0 of the first row is read, so at
            // most one value is returned.
            cursor = database.query(true, "misc", projector, selecion, args, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.d(TAG, "cursor create fail ", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return value;
    }

    private boolean delMiscSetting(String name, int userId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String selecion = "name = ? AND userId = ?";
        String[] args = new String[]{name, Integer.toString(userId)};
        int num = db.delete("misc", selecion, args);
        // Observers are notified only when at least one row was removed. The method returns true
        // either way.
        if (num > 0) {
            Uri uri = Uri.withAppendedPath(SimpleSettings.Misc.CONTENT_URI, name);
            ContextHelper.getContentResolverForUser(mContext, UserHandle.of(userId))
                    .notifyChange(uri, null, false);
        }
        return true;
    }
}
