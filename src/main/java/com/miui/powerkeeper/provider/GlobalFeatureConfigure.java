package com.miui.powerkeeper.provider;

import android.net.Uri;

/**
 * Contract for GlobalFeatureTable: name/value rows. A user's own settings carry its userId; the
 * cloud features carry no userId (NULL), so deleting other users' rows leaves them alone.
 */
public class GlobalFeatureConfigure {
    public static final String TABLE = "GlobalFeatureTable";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(PowerKeeperConfigure.CONTENT_URI, TABLE);

    public interface Columns {
        String ID = "_id";
        String USER_ID = "userId";
        String NAME = "name";
        String VALUE = "value";
    }
}
