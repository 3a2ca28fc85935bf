package com.miui.powerkeeper.provider;

import android.provider.BaseColumns;

public interface BroadcastManageCloudAppConfigure$Columns {
        /**
         * Same _id name as BaseColumns, so standard cursor code finds the row key.
         */
        String ID = BaseColumns._ID;
        String PACKAGE_NAME = "pkgName";
        String BG_EXCEPT_PKGS = "except_pkg";
        String BG_BROADCAST_IDS = "bgBroadcastIds";
        String BG_DELAY = "b_delay";
    }
