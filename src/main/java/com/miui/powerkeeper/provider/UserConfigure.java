package com.miui.powerkeeper.provider;

import android.net.Uri;

/**
 * Contract for userTable in user_configure.db: one row per (userId, pkgName) with the user's
 * background control of that package. UserDatabaseHelper creates it.
 */
public class UserConfigure {
    public static final String TABLE = "userTable";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(PowerKeeperConfigure.CONTENT_URI, TABLE);
}
