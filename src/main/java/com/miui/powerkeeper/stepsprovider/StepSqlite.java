package com.miui.powerkeeper.stepsprovider;

import android.net.Uri;

/**
 * Contract of the steps provider's StepsTable: the item URI and the five columns in the order
 * id, begin, end, mode, steps that readers address by index.
 */
public class StepSqlite {
    public static final String AUTHORITY = "com.miui.providers.steps";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/item");

    public static final String[] DEFAULT_PROJECTION = new String[] {
            "_id", "_begin_time", "_end_time", "_mode", "_steps"
    };
}
