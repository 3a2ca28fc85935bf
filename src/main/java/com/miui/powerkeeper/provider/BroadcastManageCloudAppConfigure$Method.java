package com.miui.powerkeeper.provider;

public interface BroadcastManageCloudAppConfigure$Method {
        /**
         * Each name is the table name plus the action with no separator, e.g.
         * BcCloudAppTabledelete.
         */
        String METHOD_DELETE = BroadcastManageCloudAppConfigure.TABLE + "delete";
        String METHOD_OVERRIDE = BroadcastManageCloudAppConfigure.TABLE + "override";
        String METHOD_INSERT = BroadcastManageCloudAppConfigure.TABLE + "insert";
        String METHOD_UPDATE = BroadcastManageCloudAppConfigure.TABLE + "update";
        String METHOD_QUERY = BroadcastManageCloudAppConfigure.TABLE + "query";
    }
