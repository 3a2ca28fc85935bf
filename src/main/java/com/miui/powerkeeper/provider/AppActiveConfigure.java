/*
 * Contract for the appActiveTable exposed under the PowerKeeper provider URI: its column names,
 * the strings stored in the active column, and the bit flags stored in the property column.
 */
package com.miui.powerkeeper.provider;

import android.net.Uri;

public class AppActiveConfigure {
    public static final String TABLE = "appActiveTable";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(
        PowerKeeperConfigure.CONTENT_URI, TABLE);

    public static final String ACTIVE_TRUE = "true";
    public static final String ACTIVE_FALSE = "false";
    public static final String ACTIVE_DEFAULT = ACTIVE_TRUE;

    /**
     * Each flag is a distinct power of two, so flags are combined with OR; a system app that is
     * also an IME has property 1 | 8 = 9.
     */
    public static final int PROPERTY_SYSTEM          = 1; //1 << 0
    public static final int PROPERTY_USER_NO_RESTRICT= 2; //1 << 1
    public static final int PROPERTY_VPN             = 4; //1 << 2
    public static final int PROPERTY_IME             = 8; //1 << 3
    public static final int PROPERTY_NAVIGATING      = 16;//1 << 4
    public static final int PROPERTY_NETWORK         = 32;//1 << 5

    public interface Columns {
        String ID = "_id";
        String UID = "uid";
        String ACTIVE = "active";
        String PROPERTY = "property";
    }
}
