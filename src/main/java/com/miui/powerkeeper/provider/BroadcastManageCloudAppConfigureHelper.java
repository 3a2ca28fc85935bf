/*
 * Loads the rows of the broadcast cloud-app table and turns each row into a BroadcastManageRule.
 * createFromTable reads every row into a helper, and toBroadcastManageRule passes that helper's
 * four fields to the rule.
 */
package com.miui.powerkeeper.provider;

import android.content.Context;
import android.database.Cursor;
import android.os.UserHandle;
import android.util.Log;

import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.broadcastControl.BroadcastManageRule;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of BcCloudAppTable: the broadcast rule of one package, or of every package for "*".
 */
public class BroadcastManageCloudAppConfigureHelper {
    private static final String TAG = BroadcastManageCloudAppConfigureHelper.class.getSimpleName();

    private String pkg;
    private String bgBroadcastIds;
    private String exceptPkgs;
    /**
     * Kept when a row's b_delay column is NULL, so such a rule still carries the default delay.
     */
    private int bgDelay = BroadcastManageCloudAppConfigure.BG_DELAY_DEFAULT;

    /**
     * Returns a raw List of helpers, one per row, in cursor order. A null cursor gives an empty
     * list. Any exception is logged, and the rows read before it are still returned.
     */
    public static List createFromTable(Context context) {
        List rules = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = ContextHelper.getContentResolverForUser(context, UserHandle.OWNER)
                    .query(BroadcastManageCloudAppConfigure.CONTENT_URI, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                BroadcastManageCloudAppConfigureHelper rule = new BroadcastManageCloudAppConfigureHelper();
                rule.pkg = cursor.getString(cursor.getColumnIndex("pkgName"));
                rule.bgBroadcastIds = cursor.getString(cursor.getColumnIndex("bgBroadcastIds"));
                rule.exceptPkgs = cursor.getString(cursor.getColumnIndex("except_pkg"));
                int delay = cursor.getColumnIndex("b_delay");
                if (!cursor.isNull(delay)) {
                    rule.bgDelay = cursor.getInt(delay);
                }
                rules.add(rule);
            }
        } catch (Exception e) {
            Log.e(TAG, "createFromTable", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rules;
    }

    public BroadcastManageRule toBroadcastManageRule() {
        return new BroadcastManageRule(pkg, bgBroadcastIds, bgDelay, exceptPkgs);
    }
}
