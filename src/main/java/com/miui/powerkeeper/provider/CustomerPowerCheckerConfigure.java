/*
 * Names the CustomerPowerRecordTable table, gives its content URI under the PowerKeeperConfigure
 * base URI, and lists the column names that CustomerPowerCheckerDatabaseHelper uses to create it.
 */
package com.miui.powerkeeper.provider;

import android.net.Uri;

public class CustomerPowerCheckerConfigure {
    public static final String TABLE = "CustomerPowerRecordTable";
    public static final Uri CONTENT_URI =  Uri.withAppendedPath(PowerKeeperConfigure.CONTENT_URI, TABLE);

    public interface Columns {

        String ID = "_id";              //primary key
        String TYPE = "type";
        String TYPE_NAME = "type_name";
        String DETAIL_NAME = "detail_name";
        String RECORD_TIME = "record_time";
    }
}
