/*
 * Reads and writes the name/value rows of the global feature table and turns them into typed
 * settings. queryGlobalConfigure builds one user's Bundle from the cloud rows and that user's
 * rows. The insert and update methods write a user's rows, and setCloudFeatures writes the shared
 * cloud rows. The typed getters read one name and fall back to a default when it is missing or
 * empty. Getters taking a Bundle let a caller query once and read several names, while those
 * taking a Context query the provider on every call.
 */
package com.miui.powerkeeper.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.miui.powerkeeper.ContextHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes GlobalFeatureTable. A user's bundle is the cloud features with the user's own
 * settings over them; every value is a String. The cloud feature names are those of the
 * hide-mode cloud config (CloudUpdateHideMode), and list values are separated by ',' or ';'.
 */
public class GlobalFeatureConfigureHelper {
    private static final String TAG = GlobalFeatureConfigureHelper.class.getSimpleName();

    /**
     * Name of the per-user mode setting; DEFAULT_USER_CONFIGURE is returned when the user has no
     * such value.
     */
    public static final String KEY_USER_CONFIGURE = "userConfigureStatus";
    public static final String DEFAULT_USER_CONFIGURE = "enhance";

    private static ContentResolver getResolver(Context context) {
        // every user's rows sit in the owner user's provider
        return ContextHelper.getContentResolverForUser(context, UserHandle.OWNER);
    }

    /**
     * Uses the user the context runs as.
     */
    public static Bundle queryGlobalConfigure(Context context) {
        return queryGlobalConfigure(context, context.getUserId());
    }

    /**
     * Cloud rows sort first (NULL userId), so the user's own value of the same name wins.
     */
    public static Bundle queryGlobalConfigure(Context context, int userId) {
        Bundle bundle = new Bundle();
        Cursor cursor = null;
        try {
            cursor = getResolver(context).query(GlobalFeatureConfigure.CONTENT_URI,
                    new String[]{GlobalFeatureConfigure.Columns.NAME, GlobalFeatureConfigure.Columns.VALUE},
                    "userId IS NULL OR userId = ?", new String[]{Integer.toString(userId)}, "userId");
            while (cursor != null && cursor.moveToNext()) {
                // Later rows overwrite earlier ones of the same name. With a cloud hide_mode of
                // "true" and the user's row "false", the bundle holds "false".
                bundle.putString(cursor.getString(0), cursor.getString(1));
            }
        } catch (Exception e) {
            // On failure the bundle keeps what was read so far, possibly nothing, and the typed
            // getters then fall back to their defaults.
            Log.e(TAG, "queryGlobalConfigure", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bundle;
    }

    /**
     * Replaces all of the user's own rows by the bundle; the cloud rows stay.
     */
    public static void insertGlobalConfigure(Context context, int userId, Bundle bundle) {
        ContentResolver resolver = getResolver(context);
        // Only rows with this userId are deleted, so NULL-userId cloud rows and other users' rows
        // stay. An empty bundle therefore just clears the user's settings.
        resolver.delete(GlobalFeatureConfigure.CONTENT_URI, "userId = ?",
                new String[]{Integer.toString(userId)});
        resolver.bulkInsert(GlobalFeatureConfigure.CONTENT_URI, toContentValues(userId, bundle));
    }

    /**
     * Sets the bundle's names for the calling user and keeps its other rows.
     */
    public static void updateGlobalConfigure(Context context, Bundle bundle) {
        // Rows are tagged with the calling user. Unlike insertGlobalConfigure, nothing is deleted
        // first.
        getResolver(context).bulkInsert(GlobalFeatureConfigure.CONTENT_URI,
                toContentValues(context.getUserId(), bundle));
    }

    /**
     * Writes cloud features (rows of name and value, no userId). Rows of the same names are
     * replaced; other cloud rows stay.
     */
    public static void setCloudFeatures(Context context, List<ContentValues> features) {
        // Returning early also avoids building "name IN ()", which SQLite rejects.
        if (features.isEmpty()) {
            return;
        }
        String[] names = new String[features.size()];
        // The clause gets one placeholder per feature: for names a and b it becomes userId IS NULL
        // AND name IN (?,?), with the names array as its arguments.
        StringBuilder where = new StringBuilder("userId IS NULL AND name IN (");
        for (int i = 0; i < names.length; i++) {
            names[i] = features.get(i).getAsString(GlobalFeatureConfigure.Columns.NAME);
            where.append(i == 0 ? "?" : ",?");
        }
        ContentResolver resolver = getResolver(context);
        // Old cloud rows of these names are deleted before the new ones are inserted, so each name
        // keeps a single cloud row. The values go in as given, so a value carrying a userId would
        // become that user's row instead.
        resolver.delete(GlobalFeatureConfigure.CONTENT_URI, where.append(")").toString(), names);
        resolver.bulkInsert(GlobalFeatureConfigure.CONTENT_URI,
                features.toArray(new ContentValues[features.size()]));
    }

    /**
     * Each Bundle value is stored through toString, so Integer 5 becomes "5" and Boolean true
     * becomes "true"; a null value becomes a NULL column.
     */
    private static ContentValues[] toContentValues(int userId, Bundle bundle) {
        List<ContentValues> list = new ArrayList<>();
        for (String name : bundle.keySet()) {
            Object value = bundle.get(name);
            ContentValues values = new ContentValues();
            values.put(GlobalFeatureConfigure.Columns.USER_ID, userId);
            values.put(GlobalFeatureConfigure.Columns.NAME, name);
            values.put(GlobalFeatureConfigure.Columns.VALUE, value == null ? null : value.toString());
            list.add(values);
        }
        return list.toArray(new ContentValues[list.size()]);
    }

    public static String getUserConfigure(Context context) {
        return getUserConfigure(context, context.getUserId());
    }

    public static String getUserConfigure(Context context, int userId) {
        return getUserConfigure(queryGlobalConfigure(context, userId));
    }

    public static String getUserConfigure(Bundle globalConfigure) {
        // Bundle.getString returns the default both when the name is absent and when its value is
        // null.
        return globalConfigure.getString(KEY_USER_CONFIGURE, DEFAULT_USER_CONFIGURE);
    }

    public static void setUserConfigure(Context context, String userConfigure) {
        setUserConfigure(context, context.getUserId(), userConfigure);
    }

    public static void setUserConfigure(Context context, int userId, String userConfigure) {
        ContentValues values = new ContentValues();
        values.put(GlobalFeatureConfigure.Columns.USER_ID, userId);
        values.put(GlobalFeatureConfigure.Columns.NAME, KEY_USER_CONFIGURE);
        values.put(GlobalFeatureConfigure.Columns.VALUE, userConfigure);
        // One row is inserted for this user; nothing is deleted first.
        getResolver(context).insert(GlobalFeatureConfigure.CONTENT_URI, values);
    }

    private static boolean getBoolean(Bundle bundle, String name, boolean defaultValue) {
        String value = bundle.getString(name);
        // Empty or missing gives the default. Any other text is parsed, so only "true" (any letter
        // case) is true, and "1" or "yes" is false even when the default is true.
        return TextUtils.isEmpty(value) ? defaultValue : Boolean.parseBoolean(value);
    }

    private static List<String> getList(Bundle bundle, String name) {
        String value = bundle.getString(name);
        if (TextUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        // The value is trimmed, then split on commas or semicolons together with the spaces around
        // them, so " a, b;c " gives [a, b, c]. The result is a new mutable ArrayList.
        return new ArrayList<>(Arrays.asList(value.trim().split("\\s*[,;]\\s*")));
    }

    /**
     * The cloud switch of the whole hidden-mode control; on until the cloud says otherwise.
     */
    public static boolean getConfigureStatusBoolean(Context context) {
        return getBoolean(queryGlobalConfigure(context), "hide_mode", true);
    }

    public static boolean getCloudFeatureConfigure(Bundle bundle) {
        return getBoolean(bundle, "hide_mode", true);
    }

    public static boolean getCloudAppIdleConfigure(Bundle bundle) {
        // appIdle and the switches below default to off when the cloud has not set them.
        return getBoolean(bundle, "appIdle", false);
    }

    public static boolean getCloudBGIdleConfigure(Context context) {
        return getBoolean(queryGlobalConfigure(context), "bgIdle", false);
    }

    public static boolean getCloudBleScanBlockConfigure(Bundle bundle) {
        return getBoolean(bundle, "ble_scan_block", false);
    }

    public static String getCloudBleScanBlockParam(Context context) {
        return queryGlobalConfigure(context).getString("ble_scan_param");
    }

    public static boolean getCloudBroadcastAlarmConfigure(Bundle bundle) {
        return getBoolean(bundle, "broadcast_alarm", false);
    }

    public static boolean getCloudDeviceIdleConfigure(Bundle bundle) {
        return getBoolean(bundle, "idle_mode", false);
    }

    public static boolean getCloudLightIdleConfigure(Bundle bundle) {
        return getBoolean(bundle, "light_idle_mode", false);
    }

    public static boolean getCloudFrozenConfigure(Bundle bundle) {
        return getBoolean(bundle, "frozen", false);
    }

    public static boolean getCloudNetRechableConfigure(Bundle bundle) {
        return getBoolean(bundle, "network_feedback", false);
    }

    public static boolean getCloudSensorConfigure(Bundle bundle) {
        return getBoolean(bundle, "sensor", false);
    }

    public static boolean getCloudFrozenNewConfigure(Context context) {
        return getBoolean(queryGlobalConfigure(context), "frozen_new", false);
    }

    public static String getCloudFrozenNewBright(Context context) {
        return queryGlobalConfigure(context).getString("frozen_new_bright");
    }

    public static String getCloudFrozenNewWhiteList(Context context) {
        return queryGlobalConfigure(context).getString("frozen_new_whitelist");
    }

    /**
     * Seconds after screen-off before the standby chain applies; negative when the cloud asks
     * for none.
     */
    public static int getCloudStandbyChainDelay(Context context) {
        try {
            // A missing row yields "-1". A non-numeric value also gives -1: "600" gives 600 and
            // "off" gives -1.
            return Integer.parseInt(queryGlobalConfigure(context).getString("miui_standby", "-1"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static List getSystemNonCoreApps(Bundle bundle) {
        // Returns a new mutable list, empty when the name is missing or empty; the two list
        // getters below behave the same way.
        return getList(bundle, "no_core_system_apps");
    }

    public static List getUltimateSpecialApps(Bundle bundle) {
        return getList(bundle, "level_ultimate_special_apps");
    }

    public static List getDozeWhiteListApps(Bundle bundle) {
        return getList(bundle, "doze_whitelist_apps");
    }
}
