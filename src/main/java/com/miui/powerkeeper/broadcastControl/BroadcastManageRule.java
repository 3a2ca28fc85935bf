/*
 * Holds one per-package broadcast restriction rule taken from a cloud JSON entry. parseFromJson
 * reads the package name, walks action_list, and keeps the value of each recognised action_key
 * before building the rule. getCloudAppContentValues turns the rule into a ContentValues row.
 * isPkgInExceptionPkgList checks a package against the semicolon-separated exception list.
 */
package com.miui.powerkeeper.broadcastControl;

import android.content.ContentValues;
import android.util.Log;

import com.miui.powerkeeper.cloudcontrol.BroadcastManageCloudInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastManageRule {
    private static final String TAG = "BroadcastManageRule";

    public String app_name = null;
    public String broadcast_ids_restricted = null;
    /**
     * The constructor always overwrites this -2. parseFromJson passes DEFUAT_DELAY_TIME (-100)
     * when an entry has no delay action.
     */
    public int broadcastDelay = -2;
    public String exceptionPkgList = null;

    public BroadcastManageRule(String app_name,
                               String broadcast_ids_restricted,
                               int delay,
                               String exceptionPkgList) {
        this.app_name = app_name;
        this.broadcast_ids_restricted = broadcast_ids_restricted;
        this.broadcastDelay = delay;
        this.exceptionPkgList = exceptionPkgList;
    }

    /**
     * Every exception is caught and logged, so a missing pkg_name or action_list, or any malformed
     * action, yields null instead of a throw. Callers must check for null.
     */
    public static BroadcastManageRule parseFromJson(JSONObject json) {
        BroadcastManageRule BroadcastManageRule = null;

        try {
            String pkgName = json.getString(BroadcastManageCloudInterface.APP_NAME);

            JSONArray actionList = json.getJSONArray(BroadcastManageCloudInterface.ACTION_LIST);

            String broadcast_ids_restricted = null;
            int delay = BroadcastManageCloudInterface.DEFUAT_DELAY_TIME;
            String e_ids = null;

            // Each match overwrites its local, so with duplicate action keys the last entry wins.
            // Unknown keys are ignored.
            for (int j = 0; j < actionList.length(); j++) {
                JSONObject action = actionList.getJSONObject(j);

                String actionName = action.getString(BroadcastManageCloudInterface.ACTION_KEY);

                if (actionName.equals(BroadcastManageCloudInterface.APP_BROADCAST_IDS_RESTRICTED)) {
                    broadcast_ids_restricted = action.getString(BroadcastManageCloudInterface.ACTION_VALUE);
                } else if (actionName.equals(BroadcastManageCloudInterface.APP_BROADCAST_DELAY)) {
                    // getInt throws when action_value cannot be read as an int, which abandons the
                    // whole rule and returns null.
                    delay = action.getInt(BroadcastManageCloudInterface.ACTION_VALUE);
                } else if (actionName.equals(BroadcastManageCloudInterface.APP_EXCEPTION_PKG_LIST)) {
                    e_ids = action.getString(BroadcastManageCloudInterface.ACTION_VALUE);
                }
            }

            BroadcastManageRule = new BroadcastManageRule(pkgName, broadcast_ids_restricted, delay, e_ids);
        } catch (JSONException e) {
            Log.e(TAG, "BroadcastManageRule", e);
        } catch (Exception e) {
            Log.e(TAG, "BroadcastManageRule", e);
        }

        return BroadcastManageRule;
    }

    /**
     * Matches whole entries exactly and case-sensitively. With "a.b;c.d", "c.d" gives true but "c"
     * gives false. A null package or a null list gives false.
     */
    public boolean isPkgInExceptionPkgList(String pkgName) {
        boolean isInList = false;
        if (pkgName != null && exceptionPkgList != null) {
            String[] splitPkgList = exceptionPkgList.split(";");
            for (int i = 0; i < splitPkgList.length; i++) {
                if (pkgName.equals(splitPkgList[i])) {
                    isInList = true;
                    break;
                }
            }
        }
        return isInList;
    }

    /**
     * Maps the fields to the columns pkgName, bgBroadcastIds, except_pkg and b_delay. A null
     * string field is put as a null value.
     */
    public ContentValues getCloudAppContentValues() {
        ContentValues values = new ContentValues();

        values.put("pkgName", app_name);
        values.put("bgBroadcastIds", broadcast_ids_restricted);
        values.put("except_pkg", exceptionPkgList);
        values.put("b_delay", broadcastDelay);
        return values;
    }

    public String toString() {
        String tmp = "{" + " app_name: " + app_name
                + " broadcast_ids_restricted: " + broadcast_ids_restricted
                + " broadcastDelay:" + broadcastDelay
                + " exceptionPkgList:" + exceptionPkgList
                + "}";
        return tmp;
    }
}
