package com.miui.powerkeeper.provider;

import android.net.Uri;

/**
 * Contract for abnormalTable in powerchecker.db. FLAG exists only from schema version 2, added by
 * ALTER TABLE with default 0.
 */
public class PowerCheckerConfigure {
    public static final String TABLE = "abnormalTable";
    public static final Uri CONTENT_URI =  Uri.withAppendedPath(PowerKeeperConfigure.CONTENT_URI, TABLE);

    public interface Columns {

        String ID = "_id";                      //primary key
        String UID = "uid";                     //uid of abnormal apps
        String PACKAGE_NAME = "package_name";   //package_name of abnormal apps
        String TYPE = "type";                   //type of abnormal apps
        /**
         * Stored in the column "paction".
         */
        String ACTION = "paction";              //action of abnormal apps
        String PRIORITY = "priority";           //priority of abnormal apps
        String VERSION = "package_version";     //version of abnormal apps
        String RECORD_TIME = "record_time";

        String FLAG = "flag";
    }
 }
