/*
 * Contract for the BcCloudAppTable under the PowerKeeper provider URI: its column names and the
 * method-name strings for deleting, overriding, inserting, updating and querying its rows.
 */
package com.miui.powerkeeper.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class BroadcastManageCloudAppConfigure {
    public static final String TABLE = "BcCloudAppTable";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(
            PowerKeeperConfigure.CONTENT_URI, BroadcastManageCloudAppConfigure.TABLE);
    public static final int BG_DELAY_DEFAULT = -2;

    public interface Columns {
        String ID = BaseColumns._ID;
        String PACKAGE_NAME = "pkgName";
        String BG_EXCEPT_PKGS = "except_pkg";
        String BG_BROADCAST_IDS = "bgBroadcastIds";
        String BG_DELAY = "b_delay";
    }

    /**
     * Each method name is the table name followed by the operation, so METHOD_DELETE is
     * "BcCloudAppTabledelete", which keeps these names distinct from other tables' names built the
     * same way.
     */
    public interface Method {
        String METHOD_DELETE = BroadcastManageCloudAppConfigure.TABLE + "delete";
        String METHOD_OVERRIDE = BroadcastManageCloudAppConfigure.TABLE + "override";
        String METHOD_INSERT = BroadcastManageCloudAppConfigure.TABLE + "insert";
        String METHOD_UPDATE = BroadcastManageCloudAppConfigure.TABLE + "update";
        String METHOD_QUERY = BroadcastManageCloudAppConfigure.TABLE + "query";
    }
}
