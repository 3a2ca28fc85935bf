/*
 * Asks an external bug-report service to capture and upload a report. It starts that service with
 * an explicit intent whose extras carry a type ID and an optional variant string.
 */
package com.miui.powerkeeper.utils;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;

public class BugreportUtils {
    public static final String EXTRA_BUGREPORT_TYPE_ID = "bugreportTypeID";
    public static final String EXTRA_BUGREPORT_VARIVANT = "bugreportVariant";
    public static final String ACTION_UPLOAD_BUGREPORT = "upload_one_bugreport";
    public static final String BUGREPORT_PKG = "com.miui.klo.bugreport";
    public static final String BUGREPORT_CLASS_NAME = "com.miui.klo.bugreport.service.FeedbackBackgroundService";
    public static final int TYPE_SLEEP_MODE = 105;
    public static final String VARIVANT_SLEEP_MODE = "sleepmode";

    private BugreportUtils() {
    }

    /**
     * The variant is added only when it is non-null and non-empty; otherwise the bundle holds just
     * the type ID.
     */
    public static void catchBugReport(final int typeId, final String varivant) {
        Bundle extra = new Bundle();
        extra.putInt(EXTRA_BUGREPORT_TYPE_ID, typeId);
        if (varivant != null && !varivant.isEmpty()) {
            extra.putString(EXTRA_BUGREPORT_VARIVANT, varivant);
        }
        catchBugReport(extra);
    }

    /**
     * A null bundle is ignored and no service is started.
     */
    public static void catchBugReport(final Bundle extras) {
        if (extras == null) {
            return;
        }
        // The explicit component sends the intent to that one service, which is started for the
        // current user through Utils.APP_CONTEXT.
        Intent intent = new Intent(ACTION_UPLOAD_BUGREPORT);
        intent.setComponent(new ComponentName(BUGREPORT_PKG, BUGREPORT_CLASS_NAME));
        intent.putExtras(extras);
        Utils.APP_CONTEXT.startServiceAsUser(intent, UserHandle.CURRENT);
    }
}
