/*
 * Holds the name, content URI and column names of the ComCloudTable table, plus the method strings
 * for its insert, query, update, delete and override calls. The URI is the PowerKeeperConfigure
 * base URI with the table name appended.
 */
package com.miui.powerkeeper.provider;

import android.net.Uri;

public class ComCloudTableConfigure {
    public static final String TABLE = "ComCloudTable";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(PowerKeeperConfigure.CONTENT_URI, TABLE);

    public interface Method {
        String METHOD_INSERT = "ComCloudTableinsert";
        String METHOD_QUERY = "ComCloudTablequery";
        String METHOD_UPDATE = "ComCloudTableupdate";
        String METHOD_DELETE = "ComCloudTabledelete";
        String METHOD_OVERRIDE = "ComCloudTableoverride";
    }

    public interface Columns {
        String ID = "_id";              //primary key
        String FEATURE_NAME = "fea_name";
        String FEATURE_STATE = "fea_state";
        String FEATURE_VALUE = "fea_value";
    }
}
