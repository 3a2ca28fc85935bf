/*
 * Maps rows of the per-user app configuration table to plain objects and back. Every read goes
 * through the owner user's ContentResolver and filters on the userId column, so one table holds
 * the rows of all users. createFromTable and getUserConfigureHelperByPkg turn cursor rows into
 * instances, and a NULL column leaves that field at its default. toContentValues and updateToTable
 * write an instance back, choosing update or insert by whether an _id is present.
 */
package com.miui.powerkeeper.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.UserHandle;
import android.util.Log;

import com.miui.powerkeeper.ContextHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserConfigureHelper implements Serializable{
    private static final long serialVersionUID = -6919461967497580385L;
    private static final String TAG = UserConfigureHelper.class.getName();
    private static boolean DEBUG = Build.IS_DEBUGGABLE;

    /**
     * -1 means the row has no id yet; toContentValues then leaves _id out, so updateToTable
     * inserts rather than updates.
     */
    private long id = -1;
    private int userId = UserHandle.USER_NULL;
    private String pkg = null;
    /**
     * Filled only when read from a row; toContentValues never writes it back and there is no
     * setter.
     */
    private long lastConfigured = -1;
    /**
     * Kept when a row's bgControl is NULL or when no matching row was found.
     */
    private String bgControl = "miuiAuto";
    /**
     * -2 marks no delay set. Any negative value is left out of toContentValues and toString, so a
     * row whose bgDelayMin is NULL reads back as -2.
     */
    private int bgDelayMin = -2;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getUserId(){
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getPackageName() {
        return pkg;
    }

    public void setPackageName(String pkg) {
        this.pkg = pkg;
    }

    public long getLastConfigured() {
        return lastConfigured;
    }

    public String getBgControl(){
        return bgControl;
    }

    public void setBgControl(String bgControl){
        this.bgControl = bgControl;
    }

    public int getBgDelayMin() {
        return bgDelayMin;
    }

    public void setBgDelayMin(int delay) {
        this.bgDelayMin = delay;
    }

    /**
     * Builds the column map that updateToTable expects. Example: a fresh instance with userId 10
     * and a package set gives userId=10, pkgName and bgControl=miuiAuto, with no _id and no
     * bgDelayMin, which leads to an insert.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if( id >= 0) {
            values.put("_id", id);
        }
        values.put("userId", userId);
        values.put("pkgName", pkg);
        values.put("bgControl", bgControl);
        if (bgDelayMin >= 0) {
            values.put("bgDelayMin", bgDelayMin);
        }

        return values;
    }

    /**
     * Uses the context's own user id, so only that user's rows come back.
     */
    public static List createFromTable(Context context) {
        return createFromTable(context, context.getUserId());
    }

    public static List createFromTable(Context context, int userId) {
        String[] projection = null;
        String selection = "userId = ?";
        String[] selectionArgs = {Integer.toString(userId)};

        // Always queries the owner user's provider; only the userId selection argument separates
        // the users.
        Cursor cursor = ContextHelper.getContentResolverForUser(context, UserHandle.OWNER)
                .query(UserConfigure.CONTENT_URI, projection, selection, selectionArgs, null);

        // createFromTable(Cursor) reads from the cursor's current position with moveToNext, so the
        // cursor must be fresh. A null cursor yields an empty list, because the
        // NullPointerException it causes there is caught and logged.
        List users = createFromTable(cursor);
        if (cursor != null) {
            cursor.close();
        }

        return users;
    }

    /**
     * Packages of the current user whose background control is "noRestrict".
     */
    public static List<String> getNoRestrictApps(Context context) {
        List<String> pkgs = new ArrayList<>();
        for (Object user : createFromTable(context)) {
            UserConfigureHelper helper = (UserConfigureHelper) user;
            // The constant comes first so a null bgControl simply fails the match.
            if ("noRestrict".equals(helper.getBgControl())) {
                pkgs.add(helper.getPackageName());
            }
        }
        return pkgs;
    }

    public static UserConfigureHelper getUserConfigureHelperByPkg(Context context,String pkg) {
        return getUserConfigureHelperByPkg(context,context.getUserId(),pkg);
    }

    /**
     * Never returns null. When no row matches, or the query returns no cursor, the caller gets a
     * default instance whose id is -1, which tells it apart from a stored row.
     */
    public static UserConfigureHelper getUserConfigureHelperByPkg(Context context,int userId,String pkg){
        String[] projection = null;
        String selection = "userId = ? AND pkgName = ?";
        String[] selectionArgs = {Integer.toString(userId),pkg};

        Cursor cursor = ContextHelper.getContentResolverForUser(context, UserHandle.OWNER)
                .query(UserConfigure.CONTENT_URI, projection, selection, selectionArgs, null);

        UserConfigureHelper user = new UserConfigureHelper();

        if (cursor == null) {
            return user;
        }

        if(cursor.getCount() <= 0){
            cursor.close();
            return user;
        }

        final int idColumn = cursor.getColumnIndex("_id");
        final int userIdColumn = cursor.getColumnIndex("userId");
        final int pkgColumn = cursor.getColumnIndex("pkgName");
        final int lastConfigureColumn = cursor.getColumnIndex("lastConfigured");
        final int bgControlColumn = cursor.getColumnIndex("bgControl");
        final int bgDelay = cursor.getColumnIndex("bgDelayMin");

        // Only the first matching row is read.
        cursor.moveToFirst();

        user.id = cursor.getLong(idColumn);
        user.userId = cursor.getInt(userIdColumn);
        user.pkg = cursor.getString(pkgColumn);
        // NULL columns keep the field defaults instead of becoming 0 or null.
        if(!cursor.isNull(lastConfigureColumn)) {
            user.lastConfigured = cursor.getLong(lastConfigureColumn);
        }
        if(!cursor.isNull(bgControlColumn)){
            user.bgControl = cursor.getString(bgControlColumn);
        }
        if(!cursor.isNull(bgDelay)){
            user.bgDelayMin = cursor.getInt(bgDelay);
        }

        cursor.close();

        return user;
    }


    /**
     * Builds one instance per row with moveToNext. Any exception, such as a null cursor, is logged
     * and the rows built so far are returned. The cursor is not closed here; the caller owns it.
     */
    public static List createFromTable(Cursor cursor) {
        List users = new ArrayList();

        try {
            final int idColumn = cursor.getColumnIndex("_id");
            final int userIdColumn = cursor.getColumnIndex("userId");
            final int pkgColumn = cursor.getColumnIndex("pkgName");
            final int lastConfiguredColumn = cursor.getColumnIndex("lastConfigured");
            final int bgControlColumn = cursor.getColumnIndex("bgControl");
            final int bgDelay = cursor.getColumnIndex("bgDelayMin");

            while(cursor.moveToNext()) {
                UserConfigureHelper user = new UserConfigureHelper();

                user.id = cursor.getLong(idColumn);
                user.userId = cursor.getInt(userIdColumn);
                user.pkg = cursor.getString(pkgColumn);
                if(!cursor.isNull(lastConfiguredColumn)) {
                    user.lastConfigured = cursor.getLong(lastConfiguredColumn);
                }
                if(!cursor.isNull(bgControlColumn)){
                    user.bgControl = cursor.getString(bgControlColumn);
                }
                if(!cursor.isNull(bgDelay)){
                    user.bgDelayMin = cursor.getInt(bgDelay);
                }

                users.add(user);
            }
        } catch (Exception e) {
            Log.e(TAG, "createFromTable" + e);
        }

        return users;
    }

    /**
     * Returns null, not a default instance, when the cursor yields no rows.
     */
    public static UserConfigureHelper createFirstFromTable(Cursor cursor) {
        List components = createFromTable(cursor);
        return components.size() > 0 ? (UserConfigureHelper) components.get(0) : null;
    }

    /**
     * Needs userId and pkgName in the values; if either is missing it logs and writes nothing.
     * With an _id the row at CONTENT_URI/_id is updated; otherwise a new row is inserted.
     */
    public static void updateToTable(Context context, ContentValues values) {
        ContentResolver resolver = ContextHelper.getContentResolverForUser(context, UserHandle.OWNER);
        Integer userId = values.getAsInteger("userId");
        if (userId == null) {
            Log.e(TAG, "Missed userId");
            return;
        }

        String pkgName = values.getAsString("pkgName");
        if (pkgName == null) {
            Log.e(TAG, "Missed pkgName");
            return;
        }

        if (values.containsKey("_id")) {
            Long id = values.getAsLong("_id");
            resolver.update(ContentUris.withAppendedId(UserConfigure.CONTENT_URI, id), values, null, null);
        } else {
            resolver.insert(UserConfigure.CONTENT_URI, values);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // pkgName and id are left out, and bgDelayMin appears only when it is zero or more.
        builder.append("\tuserId: " + userId);
        if (bgControl != null) {
            builder.append("\tbgControl: " + bgControl);
        }
        if (bgDelayMin >= 0) {
            builder.append("\tbgDelayMin: " + bgDelayMin);
        }

        return builder.toString();
    }
}
