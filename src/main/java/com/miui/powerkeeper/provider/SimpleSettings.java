/*
 * Client-side access to name/value settings held by a content provider at authority
 * com.miui.powerkeeper.configure, with every value carried as a string. Misc offers typed static
 * getters and putters; each converts to or from a string and funnels into one shared
 * NameValueCache, which acquires the provider once and sends a get, put or delete command through
 * IContentProvider.call with the setting name as argument and the user id in a Bundle. Methods
 * without a userId use the calling process's own user. A missing key or failed remote read
 * surfaces as null, which the typed getters turn into a default, false, or a
 * SimpleSettingNotFoundException.
 */
package com.miui.powerkeeper.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.BaseColumns;
import android.util.AndroidException;
import android.util.Log;

import com.miui.powerkeeper.utils.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Simple-setting contains a bunch of tables holding different types of settings.
 * Each table contains tow columns: name (String) and value (String). The contract
 * between the provider and clients is that all values should be convert to a {@link String},
 * clients can convert it back to the original type anyway they want.
 * <p>
 * To make it easy for client to access this data, static methods are provider in
 * the table classes.
 * </p>
 */
public final class SimpleSettings {

    /**
     * Contains a slash: Uri.parse takes only com.miui.powerkeeper.configure as the URI authority,
     * and SimpleSettings becomes the first path segment of each table URI.
     */
    public static final String AUTHORITY = "com.miui.powerkeeper.configure/SimpleSettings";

    /**
     * Matches the text after the slash in AUTHORITY, the first path segment of table URIs.
     */
    public static final String DIRECOTRY = "SimpleSettings";

    /**
     * The parameter of call method to pass the userId.
     */
    public static final String CALL_METHOD_USER_KEY = "_user";

    private static final boolean LOCAL_LOGV = false;
    private static final String TAG = SimpleSettings.class.getSimpleName();

    /**
     * Checked exception, since AndroidException extends Exception, thrown by Misc's default-less
     * getFloat, getInt and getLong when a value is missing or unparseable; its message is the
     * setting name.
     */
    public static class SimpleSettingNotFoundException extends AndroidException {
        public SimpleSettingNotFoundException(String name) {
            super(name);
        }
    }

    /**
     * Common base tow tow column tables.
     */
    public static class NameValueTable implements BaseColumns {
        public static final String NAME = "name";
        public static final String VALUE = "value";
        public static final String USER = "userId";

        /**
         * The two placeholders bind in order, setting name first and then user id, e.g. selection
         * args {"debug_enable", "0"}.
         */
        public static final String SELECTION = NAME + " = ? AND " + USER + " = ?";
        public static final String[] VALUE_COLUMN = new String[]{VALUE};

        /**
         * Writes through ContentResolver.insert instead of the call path NameValueCache uses, and
         * sends only name and value, so no userId column is set here; SQLException is logged and
         * reported as false, other exceptions propagate.
         */
        protected static boolean putString(ContentResolver resolver, Uri uri,
                                           String name, String value) {
            try {
                ContentValues values = new ContentValues();
                values.put(NAME, name);
                values.put(VALUE, value);
                resolver.insert(uri, values);
                return true;
            } catch (SQLException e) {
                Log.w(TAG, "Can't set key " + name + " in " + uri, e);
                return false;
            }
        }

        public static Uri getUriFor(Uri uri, String name) {
            return Uri.withAppendedPath(uri, name);
        }
    }

    /**
     * Private helper class for working with simple settings content. It
     * uses the provider's call method.
     */
    private static class NameValueCache {
        /**
         * Sent verbatim as the method argument of each provider call, so their exact text and case
         * are what the provider receives.
         */
        private final String mCallGetCommand;
        private final String mCallSetCommand;
        private final String mCallDelCommand;

        private final Uri mUri;

        /**
         * Stays null until the first lazyGetProvider call; reads and writes happen under this
         * object's monitor.
         */
        private IContentProvider mContentProvider = null;

        public NameValueCache(Uri uri, String getCommand, String setCommand, String delCommand) {
            mUri = uri;
            mCallGetCommand = getCommand;
            mCallSetCommand = setCommand;
            mCallDelCommand = delCommand;
        }

        /**
         * Acquires the provider on first use and caches it; the lock makes concurrent first calls
         * share one acquisition. Nothing here releases or resets the cached provider, so it is
         * reused on every later call.
         */
        private IContentProvider lazyGetProvider(ContentResolver cr) {
            synchronized (this) {
                IContentProvider cp = mContentProvider;
                if (cp == null) {
                    cp = mContentProvider = cr.acquireProvider(mUri.getAuthority());
                }
                return cp;
            }
        }

        /**
         * Returns null when no get command is set, when the provider replies with no Bundle, or
         * when the call throws RemoteException; callers cannot tell these cases from a missing
         * key.
         */
        public String getStringForUser(ContentResolver cr, String name, final int userId) {
            final boolean isSelf = userId == UserHandle.myUserId();
            IContentProvider cp = lazyGetProvider(cr);
            if (mCallGetCommand != null) {
                try {
                    // Only send the user id when it is not the calling user.
                    Bundle args = null;
                    if (!isSelf) {
                        args = new Bundle();
                        args.putInt(CALL_METHOD_USER_KEY, userId);
                    }
                    // The authority sent is mUri's, com.miui.powerkeeper.configure, and the
                    // setting name travels as the call's string argument.
                    Bundle resultBundle = cp.call(cr.getAttributionSource(),
                            this.mUri.getAuthority(), mCallGetCommand, name, args);
                    if (resultBundle != null) {
                        return resultBundle.getPairValue();
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "Can't get key " + name + " in " + mUri, e);
                }
            }
            return null;
        }

        /**
         * Unlike the getter, always sends the user id, even for the caller's own user, and puts
         * the value under the key value. Returns true whenever the call does not throw
         * RemoteException; the reply is not examined, so true does not confirm anything was
         * stored.
         */
        public boolean putStringForUser(ContentResolver cr, String name,
                                        String value, final int userId) {
            try{
                Bundle args = new Bundle();
                args.putString(SimpleSettings.NameValueTable.VALUE, value);
                args.putInt(SimpleSettings.CALL_METHOD_USER_KEY, userId);
                IContentProvider cp = lazyGetProvider(cr);
                cp.call(cr.getAttributionSource(), this.mUri.getAuthority(), mCallSetCommand, name, args);
            } catch (RemoteException e) {
                Log.w(TAG, "Can't set key " + name + " in " + mUri, e);
                return false;
            }
            return true;
        }

        /**
         * Sends only the user id in the Bundle, with the name as the call argument; as with put,
         * true means only that no RemoteException was thrown.
         */
        public boolean deleteStringForUser(ContentResolver cr, String name, final int userId) {
            try{
                Bundle args = new Bundle();
                args.putInt(SimpleSettings.CALL_METHOD_USER_KEY, userId);
                IContentProvider cp = lazyGetProvider(cr);
                cp.call(cr.getAttributionSource(), this.mUri.getAuthority(), mCallDelCommand, name, args);
            } catch (RemoteException e) {
                Log.w(TAG, "Can't delete key " + name + " in " + mUri, e);
                return false;
            }
            return true;
        }
    }

    /**
     * Misc is a scratch table to store simple-settings that can be modified
     * from system or app.
     */
    public static final class Misc extends NameValueTable {
        /**
         * Appended after AUTHORITY to form CONTENT_URI, whose path becomes SimpleSettings/misc.
         */
        public static final String TABLE = "misc";

        /**
         * Content URI of the misc table.
         */
        public static final Uri CONTENT_URI = Uri.parse(
                "content://" + SimpleSettings.AUTHORITY + "/" + TABLE);

        /**
         * Used exactly as written, including the mixed case of Del_misc.
         */
        public static final String CALL_METHOD_GET_MISC = "GET_misc";
        public static final String CALL_METHOD_PUT_MISC = "PUT_misc";
        public static final String CALL_METHOD_DEL_MISC = "Del_misc";

        /**
         * One static cache shared by every Misc method and thread, so the provider handle is
         * reused once acquired.
         */
        private static final NameValueCache sNameValueCache = new NameValueCache(
                CONTENT_URI, CALL_METHOD_GET_MISC, CALL_METHOD_PUT_MISC, CALL_METHOD_DEL_MISC);

        /**
         * Presence test built on the getter: any non-null value, even an empty string, counts as
         * present, while a RemoteException also reads as absent.
         */
        public static boolean contains(Context context, String name) {
            return containsForUser(context, name, UserHandle.myUserId());
        }

        public static boolean containsForUser(Context context, String name, final int userId) {
            final String value = getStringForUser(context, name, userId);
            return null != value;
        }

        /**
         * Delete name-value item by name.
         */
        public static boolean delete(Context context, String name) {
            return deleteForUser(context, name, UserHandle.myUserId());
        }

        public static boolean deleteForUser(Context context, String name, final int userId) {
            return sNameValueCache.deleteStringForUser(context.getContentResolver(), name, userId);
        }

        public static boolean getBoolean(Context context, String name) {
            return getBooleanForUser(context, name, UserHandle.myUserId());
        }

        public static boolean getBoolean(Context context, String name, boolean defaultValue) {
            return getBooleanForUser(context, name, defaultValue, UserHandle.myUserId());
        }

        public static boolean getBooleanForUser(Context context, String name, final int userId) {
            final String value = getStringForUser(context, name, userId);
            // A missing key gives false because Boolean.parseBoolean(null) is false; only a
            // case-insensitive "true" gives true.
            return Boolean.parseBoolean(value);
        }

        public static boolean getBooleanForUser(Context context, String name,
                                                boolean defaultValue, final int userId) {
            String value = getStringForUser(context, name, userId);
            // The default applies only to a missing value; a present non-boolean string such as
            // "yes" returns false, not defaultValue.
            return (null != value) ? Boolean.parseBoolean(value) : defaultValue;
        }

        public static float getFloat(Context context, String name) throws SimpleSettingNotFoundException {
            return getFloatForUser(context, name, UserHandle.myUserId());
        }

        public static float getFloat(Context context, String name, float defaultValue) {
            return getFloatForUser(context, name, defaultValue, UserHandle.myUserId());
        }

        public static float getFloatForUser(Context context, String name, final int userId)
                throws SimpleSettingNotFoundException {
            String value = getStringForUser(context, name, userId);
            // Null is checked first because Float.parseFloat(null) throws NullPointerException,
            // which the NumberFormatException catch below would not handle.
            if (value == null) {
                throw new SimpleSettingNotFoundException(name);
            }
            try {
                return Float.parseFloat(value);
            } catch (NumberFormatException e) {
                throw new SimpleSettingNotFoundException(name);
            }
        }

        public static float getFloatForUser(Context context, String name,
                                            float defaultValue, final int userId) {
            String value = getStringForUser(context, name, userId);
            try {
                // Float.parseFloat trims surrounding whitespace and accepts forms like "1e3"
                // (1000.0f) and "NaN"; any other unparseable text returns defaultValue.
                return (null != value) ? Float.parseFloat(value) : defaultValue;
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public static int getInt(Context context, String name) throws SimpleSettingNotFoundException {
            return getIntForUser(context, name, UserHandle.myUserId());
        }

        public static int getInt(Context context, String name, int defaultValue) {
            return getIntForUser(context, name, defaultValue, UserHandle.myUserId());
        }

        public static int getIntForUser(Context context, String name,
                                        final int userId) throws SimpleSettingNotFoundException {
            String value = getStringForUser(context, name, userId);
            try {
                // Needs no null check: Integer.parseInt(null) throws NumberFormatException, so a
                // missing key and a bad string both become SimpleSettingNotFoundException.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new SimpleSettingNotFoundException(name);
            }
        }

        public static int getIntForUser(Context context, String name,
                                        int defaultValue, final int userId) {
            String value = getStringForUser(context, name, userId);
            try {
                // Integer.parseInt neither trims nor accepts out-of-range input, so " 12" or
                // "3000000000" return defaultValue; getLong handles values beyond int range.
                return (null != value) ? Integer.parseInt(value) : defaultValue;
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public static Set<Integer> getIntegerSet(String key) {
            return getIntegerSetForUser(key, UserHandle.myUserId());
        }

        public static Set<Integer> getIntegerSetForUser(String key, int userId) {
            // Reads through Utils.APP_CONTEXT instead of a caller-supplied Context, so that field
            // has to be non-null before this runs.
            String str = getStringForUser(Utils.APP_CONTEXT, key, userId);
            // A missing key yields an empty mutable set, never null.
            if (str == null) return new HashSet<>(1);
            // Example: "3,,7,x,3" yields {3, 7}; the empty item is skipped, x is dropped by the
            // catch, and the repeated 3 collapses in the set. A stored "" splits into one empty
            // item and so also reads back empty.
            String[] items = str.split(",");
            Set<Integer> result = new HashSet<>(items.length);
            for (String item : items) {
                if (item.isEmpty()) continue;
                try {
                    result.add(Integer.parseInt(item));
                } catch (NumberFormatException e) {
                }
            }
            return result;
        }

        public static long getLong(Context context, String name) throws SimpleSettingNotFoundException {
            return getLongForUser(context, name, UserHandle.myUserId());
        }

        public static long getLong(Context context, String name, long defaultValue) {
            return getLongForUser(context, name, defaultValue, UserHandle.myUserId());
        }

        public static long getLongForUser(Context context, String name,
                                          final int userId) throws SimpleSettingNotFoundException {
            String value = getStringForUser(context, name, userId);
            try {
                // As in getIntForUser, a null value reaches Long.parseLong, and its
                // NumberFormatException becomes SimpleSettingNotFoundException.
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new SimpleSettingNotFoundException(name);
            }
        }

        public static long getLongForUser(Context context, String name,
                                          long defaultValue, final int userId) {
            String value = getStringForUser(context, name, userId);
            try {
                return (null != value) ? Long.parseLong(value) : defaultValue;
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public static String getString(Context context, String name) {
            return getStringForUser(context, name, UserHandle.myUserId());
        }

        public static String getString(Context context, String name, String defaultValue) {
            return getStringForUser(context, name, defaultValue, UserHandle.myUserId());
        }

        public static String getStringForUser(Context context, String name, final int userId) {
            // Every Misc read ends here, fetching the Context's ContentResolver on each call.
            return sNameValueCache.getStringForUser(context.getContentResolver(), name, userId);
        }

        public static String getStringForUser(Context context, String name,
                                              String defaultValue, final int userId) {
            String value = getStringForUser(context, name, userId);
            // Only null selects the default; an empty stored string is returned as is.
            return (null != value) ? value : defaultValue;
        }

        /**
         * Construct the content URI for a particular name/value pair.
         */
        public static Uri getUriFor(String name) {
            // Builds a per-name URI under the misc table, e.g. step_delay gives
            // .../SimpleSettings/misc/step_delay.
            return getUriFor(CONTENT_URI, name);
        }

        public static boolean putBoolean(Context context, String name, boolean value) {
            return putBooleanForUser(context, name, value, UserHandle.myUserId());
        }

        public static boolean putBooleanForUser(Context context,
                                                String name, boolean value, final int userId) {
            // Stores "true" or "false", which getBoolean reads back unchanged.
            return putStringForUser(context, name, Boolean.toString(value), userId);
        }

        public static boolean putFloat(Context context, String name, float value) {
            return putFloatForUser(context, name, value, UserHandle.myUserId());
        }

        public static boolean putFloatForUser(Context context,
                                              String name, float value, final int userId) {
            // Float.toString output such as "0.5" for 0.5f parses back to the same float in
            // getFloat.
            return putStringForUser(context, name, Float.toString(value), userId);
        }

        public static boolean putInt(Context context, String name, int value) {
            return putIntForUser(context, name, value, UserHandle.myUserId());
        }

        public static boolean putIntForUser(Context context,
                                            String name, int value, final int userId) {
            return putStringForUser(context, name, Integer.toString(value), userId);
        }

        public static boolean putIntegerSet(String key, Set<Integer> val) {
            return putIntegerSetForUser(key, val, UserHandle.myUserId());
        }

        /**
         * Joins the elements with commas in the set's iteration order, so {3, 7} may store "3,7"
         * or "7,3"; getIntegerSet ignores order.
         */
        public static boolean putIntegerSetForUser(String key, Set<Integer> val, int userId) {
            String str = null;
            if (val != null) {
                for (int item : val) {
                    if (str == null) str = Integer.toString(item);
                    else str += "," + item;
                }
            }
            // A null or empty set stores "" instead of deleting the key, so contains still returns
            // true while getIntegerSet returns an empty set.
            return putStringForUser(Utils.APP_CONTEXT, key, str == null ? "" : str, userId);
        }

        public static boolean putLong(Context context, String name, long value) {
            return putLongForUser(context, name, value, UserHandle.myUserId());
        }

        public static boolean putLongForUser(Context context,
                                             String name, long value, final int userId) {
            return putStringForUser(context, name, Long.toString(value), userId);
        }

        public static boolean putString(Context context, String name, String value) {
            return putStringForUser(context, name, value, UserHandle.myUserId());
        }

        /**
         * Set a string value for given user.
         */
        public static boolean putStringForUser(Context context,
                                               String name, String value, final int userId) {
            // Every typed putter converges here; success means only that the provider call did not
            // throw RemoteException.
            return sNameValueCache.putStringForUser(context.getContentResolver(),
                    name, value, userId);
        }
    }
}
