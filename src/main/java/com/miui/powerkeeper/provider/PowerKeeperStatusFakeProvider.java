/*
 * Answers a small set of provider calls for the powerkeeper search authority. Its query, getType,
 * insert, delete and update methods are stubs that return null or 0. call fills a bundle with one
 * boolean keyed by the method name: either whether warm control mode is supported, or a Misc
 * boolean setting named by the request string. checkMethod lets a caller test whether a method
 * name belongs here.
 */
package com.miui.powerkeeper.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.miui.powerkeeper.utils.ThermalStoreUtils;

import java.util.HashSet;

public class PowerKeeperStatusFakeProvider {

    public static final String AUTHORITY = "com.miui.powerkeeper.ui.search";
    public static final Uri URI = Uri.parse("content://" + AUTHORITY);

    public static final String METHOD_WARM_CONTROL_MODE_SUPPORTED = "warmControlModeSupported";
    public static final String METHOD_MISC_BOOLEAN = "Misc.getBoolean";

    private static HashSet<String> sMethods = new HashSet<>();

    private Context mContext;

    static {
        sMethods.add(METHOD_WARM_CONTROL_MODE_SUPPORTED);
        sMethods.add(METHOD_MISC_BOOLEAN);
    }

    PowerKeeperStatusFakeProvider(Context context) {
        mContext = context;
    }

    /**
     * Stub: every query yields null whatever the arguments, and the CRUD methods below likewise
     * report no type, no inserted URI and zero affected rows.
     */
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    public Bundle call(String method, String request, Bundle args) {

        Bundle bundle = new Bundle();
        boolean ret;

        if (METHOD_WARM_CONTROL_MODE_SUPPORTED.equals(method)) {
            ret = ThermalStoreUtils.warmControlModeSupported(mContext);
            bundle.putBoolean(METHOD_WARM_CONTROL_MODE_SUPPORTED, ret);
        } else if (METHOD_MISC_BOOLEAN.equals(method)) {
            // request names the setting to read, and false is passed as its default.
            ret = SimpleSettings.Misc.getBoolean(mContext, request, false);
            bundle.putBoolean(METHOD_MISC_BOOLEAN, ret);
        }

        // An unknown method returns an empty bundle, so a caller reading either key with
        // getBoolean gets false.
        return bundle;
    }

    /**
     * Only the two method names added in the static block return true.
     */
    public boolean checkMethod(String method) {
        return sMethods.contains(method);
    }
}
