package com.miui.powerkeeper.provider;

import android.net.Uri;

/**
 * Contract for cloudAppTable: the hide-mode cloud settings of one package per row. A row is
 * addressed as CONTENT_URI/<pkgName>; columns left NULL fall back to GlobalFeatureTable.
 */
public class CloudAppConfigure {
    public static final String TABLE = "cloudAppTable";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(PowerKeeperConfigure.CONTENT_URI, TABLE);

    /**
     * The value columns after pkgName, named as PowerKeeperAppConfigure reads them.
     */
    public static final String[] COLUMNS = {
            "bgData", "bgDataDelayTime", "bgDataDelayCount", "bgDataMinDataKb",
            "bgDataMaxInactiveCount", "bgLocation", "bgLocationDelayTime", "k_delay", "s_delay",
            "l_delay_hot", "k_delay_hot", "i_delay", "i_level"
    };
}
