package com.miui.powerkeeper.provider;

/**
 * Column names of appActiveTable. _id matches the usual Android row key.
 */
public interface AppActiveConfigure$Columns {
        String ID = "_id";
        String UID = "uid";
        String ACTIVE = "active";
        String PROPERTY = "property";
    }
