/*
 * Gives typed get and set access to named SharedPreferences files. There is one wrapper per file
 * name, found case-insensitively in a static list under a static lock. Each wrapper reuses a
 * single Editor for all writes, and every setter commits at once. Its reads and writes are
 * serialized on a per-instance lock. Callers obtain a wrapper through getInstance; a null name
 * selects the default file.
 */
package com.miui.powerkeeper.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SharedPrefUtil {
    private static final String DEF_SHAREDPREF_NAME = "com.miui.powerkeeper_preferences";
    /**
     * Entries are added and never removed, so each wrapper lives as long as the class.
     */
    private static List mSharedPrefWithNameList = new ArrayList();
    private static final Object mRulesLock = new Object();

    private final Object mObject = new Object();
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;
    private String mName;

    private SharedPrefUtil(final SharedPreferences prefs, final String name) {
        this.mPrefs = prefs;
        this.mName = name;

        // One editor serves all setters; each commit writes whatever it holds.
        this.mEditor = this.mPrefs.edit();
    }

    /**
     * Behaves the same as setStringValue.
     */
    public void storeKeyValue(String key, String value) {
        synchronized (this.mObject) {
            this.mEditor.putString(key, value);
            // commit writes to disk synchronously and blocks the caller; its boolean result is
            // dropped.
            this.mEditor.commit();
        }
    }

    public String getStringValue(final String key, final String defValue) {
        synchronized (this.mObject) {
            // Reads go straight to the preferences object, so values committed by any setter are
            // visible.
            return this.mPrefs.getString(key, defValue);
        }
    }

    public void setStringValue(String key, String value) {
        synchronized (this.mObject) {
            this.mEditor.putString(key, value);
            this.mEditor.commit();
        }
    }

    public String getValue(final String key, final String defValue) {
        synchronized (this.mObject) {
            return this.mPrefs.getString(key, defValue);
        }
    }

    public boolean getBooleanValue(final String key, final boolean defValue) {
        synchronized (this.mObject) {
            return this.mPrefs.getBoolean(key, defValue);
        }
    }

    public void setBooleanValue(final String key, final boolean value) {
        synchronized (this.mObject) {
            this.mEditor.putBoolean(key, value);
            this.mEditor.commit();
        }
    }

    public int getIntValue(final String key, final int defValue) {
        synchronized (this.mObject) {
            return this.mPrefs.getInt(key, defValue);
        }
    }

    public void setIntValue(final String key, final int value) {
        synchronized (this.mObject) {
            this.mEditor.putInt(key, value);
            this.mEditor.commit();
        }
    }

    public long getLongValue(final String key, final long defValue) {
        synchronized (this.mObject) {
            return this.mPrefs.getLong(key, defValue);
        }
    }

    public void setLongValue(final String key, final long value) {
        synchronized (this.mObject) {
            this.mEditor.putLong(key, value);
            this.mEditor.commit();
        }
    }

    /** Stores and commits the value under key, with the type of the value. */
    public void save(final String key, final int value) {
        // Each save overload picks its setter only by the static type of value.
        setIntValue(key, value);
    }

    public void save(final String key, final long value) {
        setLongValue(key, value);
    }

    public void save(final String key, final boolean value) {
        setBooleanValue(key, value);
    }

    public void save(final String key, final String value) {
        setStringValue(key, value);
    }

    private static SharedPrefUtil getSharedPrefWithNameInstance(final Context context, final String name) {

        synchronized (mRulesLock) {
            final Iterator itr = mSharedPrefWithNameList.iterator();
            while (itr.hasNext()) {
                final SharedPrefUtil util = (SharedPrefUtil) itr.next();
                // Matching ignores case. For example, asking for "Stats" after "stats" returns the
                // wrapper opened as "stats", on that file.
                if (util.mName.equalsIgnoreCase(name)) {
                    return util;
                }
            }
            // Reached only when no cached wrapper matches; the new wrapper is added to the list
            // before it is returned.
            final SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            final SharedPrefUtil util = new SharedPrefUtil(sharedPreferences, name);
            mSharedPrefWithNameList.add(util);
            return util;
        }
    }

    public static SharedPrefUtil getInstance(final Context context) {
        return getSharedPrefWithNameInstance(context, DEF_SHAREDPREF_NAME);
    }

    public static SharedPrefUtil getInstance(final Context context, final String sharedPrefFileName) {
        if (sharedPrefFileName == null) {
            // A null name maps to the default file rather than failing.
            return getInstance(context);
        }
        return getSharedPrefWithNameInstance(context, sharedPrefFileName);
    }
}
