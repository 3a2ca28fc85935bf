package com.miui.powerkeeper.provider;

import android.net.Uri;

public class BroadcastManageCloudAppConfigure {
    public static final String TABLE = "BcCloudAppTable";
    /**
     * Resolves to the provider's base URI with BcCloudAppTable appended as a path segment.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(
            PowerKeeperConfigure.CONTENT_URI, BroadcastManageCloudAppConfigure.TABLE);
    public static final int BG_DELAY_DEFAULT = -2;
}
