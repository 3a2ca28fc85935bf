/*
 * Names the high-refresh-rate table and its columns, and builds the table's content URI by
 * appending the table name to the provider's base URI.
 */
package com.miui.powerkeeper.provider;

import android.net.Uri;

public class HighRefreshRateConfigure {

    public static final String TABLE = "highRefreshRateTable";
    public static final Uri        CONTENT_URI = Uri.withAppendedPath(PowerKeeperConfigure.CONTENT_URI, TABLE);

    public interface Columns {
        String ID     = "_id";
        String PACKAGE_NAME    = "package_name";

    }
}
