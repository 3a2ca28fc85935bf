/*
 * Loads a JSON power profile from a path, keeps its version and parsed tree in fields, and
 * migrates that tree in place one version at a time before it is written back out as indented text
 * or to a file. The constructor fills mContext, mVersion and mJSONObject. upGrade then walks a
 * switch from the loaded version to the target and calls one private step per version. Each step
 * rewrites header.version and edits the "power_group" array of groups, their "event_actions"
 * events and each event's "action_list". Apart from the tree, one step reads the installed app
 * list, one writes a global feature setting and one bulk-inserts user configure rows. The expected
 * order is construct, upGrade, then generateToJSONString or generateToFile; clearResource returns
 * the object to its unloaded state.
 */
package com.miui.powerkeeper.profile;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.UserHandle;
import android.util.Log;

import com.google.android.collect.Lists;
import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.provider.UserConfigure;
import com.miui.powerkeeper.provider.UserConfigureHelper;
import com.miui.powerkeeper.utils.FileUtil;
import com.miui.powerkeeper.utils.PackageUtil;
import com.miui.powerkeeper.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that allows open and modify the profile.
 */

public class ProfileDatabaseHelper {
    private static final String TAG = "ProfileDatabaseHelper";

    /**
     * Turns on the per-package debug log in upGradeFrom100006to100007; on a non-debuggable build
     * that loop logs nothing.
     */
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    /**
     * Used only by the steps that query packages or content providers. It is null in the unloaded
     * state, and upGrade cannot reach those steps then because mVersion is -1.
     */
    Context mContext;
    /**
     * Version read from the profile at construction, or -1 when unloaded. upGrade reads it as its
     * starting point but never writes it, so it keeps the loaded value even after a successful
     * upgrade.
     */
    int mVersion;
    /**
     * Parsed profile root. It is null when unloaded, or when the file text was missing or not
     * valid JSON. Every upgrade step edits this object directly, so the serialize methods emit
     * whatever the steps left behind.
     */
    JSONObject mJSONObject;

    /**
     * Last version the upGrade chain can reach: the final case steps from 100013 to 100014, and no
     * case exists for 100014 itself.
     */
    private static final int SYSTEM_VERSION = 100014;

    /**
     * Shared by the no-arg constructor and clearResource. -1 is the marker that makes upGrade
     * refuse to run.
     */
    private void initDefaultValue() {
        mContext = null;
        mVersion = -1;
        mJSONObject = null;
    }

    public ProfileDatabaseHelper() {
        initDefaultValue();
    }

    /**
     * Reads the version and the JSON text from the same path in two separate Utils calls, so
     * mVersion can be set while mJSONObject stays null; upGrade checks both before doing anything.
     */
    public ProfileDatabaseHelper(Context context, String locationPath) {
        // Starts from the unloaded defaults; after this only mJSONObject can keep its default,
        // when the text read is null.
        this();
        mContext = context;
        mVersion = Utils.getProfileVersion(locationPath);

        String JSONStr = Utils.getJSONString(locationPath);
        if (JSONStr != null) {
            try {
                // A parse failure is logged and leaves mJSONObject null, which makes a later
                // upGrade return false without touching anything.
                mJSONObject = new JSONObject(JSONStr);
            } catch (JSONException e) {
                mJSONObject = null;
                Log.e(TAG, "ProfileDatabaseHelper JSONException e:" + e.getMessage());
            }
        }
    }

    /**
     * Afterwards upGrade returns false for any target because mVersion is back at -1, so a new
     * helper has to be built to load a profile again.
     */
    public void clearResource() {
        initDefaultValue();
    }

    /**
     * Returns the version read at construction, or -1. It does not follow upgrades, since upGrade
     * never assigns mVersion.
     */
    public int getCurrentVersion() {
        return mVersion;

    }

    /**
     * The highest target for which upGrade can return true.
     */
    public int getSystemVersion() {
        return SYSTEM_VERSION;
    }

    /**
     * Serializes the current tree with two-space indentation. It returns null when toString throws
     * JSONException, so callers have to check for null before using the text.
     */
    public String generateToJSONString() {
        Log.i(TAG, "generateToJSONString");

        String content = null;
        try {
            content = mJSONObject.toString(2);
        } catch (JSONException e) {
            Log.e(TAG, "generateToFile: " + e.getMessage());
        }

        return content;
    }
    /**
     * Uses the same serialization as generateToJSONString. A JSONException returns false before
     * anything is written; otherwise the result is whatever FileUtil.writeToFile reports for the
     * path.
     */
    public boolean generateToFile(String fileName) {
        Log.i(TAG, "generateToFile " + fileName);

        String content = null;
        try {
            content = mJSONObject.toString(2);
        } catch (JSONException e) {
            Log.e(TAG, "generateToFile: " + e.getMessage());
            return false;
        }

        return FileUtil.writeToFile(fileName, content);
    }

    /**
     * Runs one step per pass, each moving the local version to the next one in the chain, until it
     * reaches aimVersion; the first failing step ends the call with false. Edits are made in
     * place, so steps that already ran stay applied after a later failure. Example: loaded 100011
     * with aim 100014 runs the 100011, 100012 and 100013 steps, reaches 100014, leaves the loop
     * and returns true. A step's target is never compared with aimVersion, so from 0 with aim 50
     * the first pass still lands on 100000 and returns true.
     */
    public boolean upGrade(int aimVersion) {
        // -1 is the value before a profile is loaded or after clearResource. That value, a
        // profile whose JSON could not be read, or a profile already at or above aimVersion,
        // returns false with nothing changed.
        if (mVersion < 0 || mVersion >= aimVersion || mJSONObject == null) {
            return false;
        }

        Log.i(TAG, "UpGrade from " + mVersion + " To " + aimVersion);

        // Works on a local copy, so mVersion keeps the loaded value whatever the outcome.
        int currentVersion = mVersion;
        while (currentVersion < aimVersion) {
            switch (currentVersion) {
                // Version 0 jumps straight to 100000; every later case moves up by exactly one.
                case 0:
                    if (!upGradeFrom0To100000()) {
                        Log.e(TAG, "upGradeFrom0To100000 failed");
                        return false;
                    }
                    currentVersion = 100000;
                    break;
                case 100000:
                    if (!upGradeFrom100000to100001()) {
                        Log.e(TAG, "upGradeFrom100000to100001 failed");
                        return false;
                    }
                    currentVersion = 100001;
                    break;
                case 100001:
                    if (!upGradeFrom100001to100002()) {
                        Log.e(TAG, "upGradeFrom100001to100002 failed");
                        return false;
                    }
                    currentVersion = 100002;
                    break;
                case 100002:
                    if (!upGradeFrom100002to100003()) {
                        Log.e(TAG, "upGradeFrom100002to100003 failed");
                        return false;
                    }
                    currentVersion = 100003;
                    break;
                case 100003:
                    if (!upGradeFrom100003to100004()) {
                        Log.e(TAG, "upGradeFrom100003to100004 failed");
                        return false;
                    }
                    currentVersion = 100004;
                    break;
                case 100004:
                    if (!upGradeFrom100004to100005()) {
                        Log.e(TAG, "upGradeFrom100004to100005 failed");
                        return false;
                    }
                    currentVersion = 100005;
                    break;
                case 100005:
                    if (!upGradeFrom100005to100006()) {
                        Log.e(TAG, "upGradeFrom100005to100006 failed");
                        return false;
                    }
                    currentVersion = 100006;
                    break;
                case 100006:
                    if (!upGradeFrom100006to100007()) {
                        Log.e(TAG, "upGradeFrom100006to100007 failed");
                        return false;
                    }
                    currentVersion = 100007;
                    break;
                case 100007:
                    if (!upGradeFrom100007to100008()) {
                        Log.e(TAG, "upGradeFrom100007to100008 failed");
                        return false;
                    }
                    currentVersion = 100008;
                    break;
                case 100008:
                    if (!upGradeFrom100008to100009()) {
                        Log.e(TAG, "upGradeFrom100008to100009 failed");
                        return false;
                    }
                    currentVersion = 100009;
                    break;
                case 100009:
                    if (!upGradeFrom100009to100010()) {
                        Log.e(TAG, "upGradeFrom100009to100010 failed");
                        return false;
                    }
                    currentVersion = 100010;
                    break;
                case 100010:
                    if (!upGradeFrom100010to100011()) {
                        Log.e(TAG, "upGradeFrom100010to100011 failed");
                        return false;
                    }
                    currentVersion = 100011;
                    break;
                case 100011:
                    if (!upGradeFrom100011to100012()) {
                        Log.e(TAG, "upGradeFrom100011to100012 failed");
                        return false;
                    }
                    currentVersion = 100012;
                    break;
                case 100012:
                    if (!upGradeFrom100012to100013()) {
                        Log.e(TAG, "upGradeFrom100012to100013 failed");
                        return false;
                    }
                    currentVersion = 100013;
                    break;
                case 100013:
                    if (!upGradeFrom100013to100014()) {
                        Log.e(TAG, "upGradeFrom100013to100014 failed");
                        return false;
                    }
                    currentVersion = 100014;
                    break;
                // Also reached when aimVersion is above 100014: after the 100013 step
                // currentVersion is 100014, which has no case, so the call returns false although
                // every earlier step succeeded and its edits remain. A loaded version between 1
                // and 99999 lands here on the first pass.
                default:
                    // A version outside the chain has no step to run.
                    Log.e(TAG, "no upgrade step from version " + currentVersion);
                    return false;
            }
        }

        return true;
    }

    /**
     * Leaves the profile untouched and returns true for any aimVersion.
     */
    public boolean downGrade(int aimVersion) {
        return true;
    }

    /**
     * Adds the top-level "dfps_mode" key as the string "0"; put replaces any value already under
     * that key. The step fails only when "header" is missing or is not an object.
     */
    private boolean upGradeFrom100013to100014() {
        boolean result = false;
        try {
            JSONObject jsonRoot = mJSONObject;

            // Like every step, this one writes the header version first, as a string. If a later
            // part of a step throws, the header already names the new version while the rest of
            // the step stopped partway.
            JSONObject header = jsonRoot.getJSONObject("header");
            header.put("version", Integer.toString(100014));

            // Numbers in this profile are kept as strings, which is why Integer.toString is used
            // instead of a bare int.
            jsonRoot.put("dfps_mode", Integer.toString(0));

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "ProfileDatabaseHelper JSONException e:" + e.getMessage());
        }

        return result;
    }

    /**
     * Changes only header.version in the tree. Its other work is on the user configure provider:
     * each row read by UserConfigureHelper.createFromTable gets bg control "miuiAuto", and all
     * rows are written back in one bulkInsert. Only JSONException is caught here, so an exception
     * thrown by the provider calls passes up through upGrade.
     */
    private boolean upGradeFrom100012to100013() {
        boolean result = false;
        try {
            JSONObject jsonRoot = mJSONObject;

            JSONObject header = jsonRoot.getJSONObject("header");
            header.put("version", Integer.toString(100013));

            // add bgControl to UserConfigure;
            List<UserConfigureHelper> behaviourHelpers = UserConfigureHelper
                    .createFromTable(mContext);

            List<ContentValues> values = Lists.newArrayList();
            // An empty table gives an empty array, and bulkInsert is still called, with zero rows.
            for (UserConfigureHelper configureHelper : behaviourHelpers) {
                configureHelper.setBgControl("miuiAuto");
                values.add(configureHelper.toContentValues());
            }

            ContentValues[] cvAry = values.toArray(new ContentValues[values.size()]);
            // Rows go through the resolver that ContextHelper returns for UserHandle.OWNER.
            ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER).bulkInsert(
                    UserConfigure.CONTENT_URI, cvAry);

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "ProfileDatabaseHelper JSONException e:" + e.getMessage());
        }

        return result;
    }

    /**
     * Deletes the frozen_group section that the 100009 step added. org.json's remove on an absent
     * key does nothing, so a profile without the section still passes.
     */
    private boolean upGradeFrom100011to100012() {
        boolean result = false;
        try {
            JSONObject jsonRoot = mJSONObject;

            JSONObject header = jsonRoot.getJSONObject("header");
            header.put("version", Integer.toString(100012));

            jsonRoot.remove("frozen_group");
            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "ProfileDatabaseHelper JSONException e:" + e.getMessage());
        }

        return result;
    }

    /**
     * Moves the meaning of group 5 out of the profile: its group_type becomes a global user
     * setting, every id 5 group is then removed, and background_change events are stripped from
     * all remaining groups. All three loops walk power_group from the end, so a remove at index i
     * never shifts an entry not yet visited. Example: ids [1, 5, 2] in the second loop visit index
     * 2 (kept), 1 (removed) and 0 (kept), giving [1, 2].
     */
    private boolean upGradeFrom100010to100011() {
        boolean result = false;
        try {
            JSONObject jsonRoot = mJSONObject;

            JSONObject header = jsonRoot.getJSONObject("header");
            header.put("version", Integer.toString(100011));

            JSONArray powerGroup = jsonRoot.getJSONArray("power_group");
            for (int i = powerGroup.length() - 1; i >= 0; i--) {
                // Modify group
                JSONObject group = powerGroup.getJSONObject(i);
                // group_id is stored as a string. A non-numeric one throws NumberFormatException,
                // which the outer catch for JSONException does not handle.
                int groupId = Integer.parseInt(group.getString("group_id"));
                if (groupId == 5) {
                    // optString yields an empty string when the key is missing, which parseInt
                    // rejects; the catch below then keeps userConfigure true. So type "3" gives
                    // "disable", while "7" (set by the 100006 step) or a missing type gives the
                    // default mode.
                    String group_type = group.optString("group_type");
                    boolean userConfigure = true;
                    try {
                        if (group_type != null &&
                                (Integer.parseInt(group_type) == 3)) {
                            userConfigure = false;
                        }
                    } catch (NumberFormatException nfe) {
                        ;
                    }
                    // The user setting is read from group 5 before the next loop deletes that
                    // group. Swapping these two loops would lose the value. With several id 5
                    // groups, this is called once per group, and because the walk is backwards the
                    // one nearest the front is applied last.
                    // The global configure keeps the mode name: the default mode when the user
                    // kept the group on, "disable" when it was switched off.
                    GlobalFeatureConfigureHelper.setUserConfigure(mContext, userConfigure
                            ? GlobalFeatureConfigureHelper.DEFAULT_USER_CONFIGURE : "disable");
                }
            }

            // Must run only after the first loop has read every id 5 group.
            for (int i = powerGroup.length() - 1; i >= 0; i--) {
                JSONObject group = powerGroup.getJSONObject(i);
                int groupId = Integer.parseInt(group.getString("group_id"));
                if (groupId == 5) {
                    powerGroup.remove(i);
                }
            }

            // Drop background_change events from the remaining groups
            for (int i = powerGroup.length() - 1; i >= 0; i--) {
                JSONObject group = powerGroup.getJSONObject(i);
                // A remaining group without event_actions throws here. The step then fails after
                // group 5 was already deleted and the global setting already written.
                JSONArray eventActions = group.getJSONArray("event_actions");
                for (int j = eventActions.length() - 1; j >= 0; j--) {
                    JSONObject eventAction = eventActions.getJSONObject(j);
                    String eventName = eventAction.getString("event_name");
                    // Every background_change entry goes, including those that earlier steps
                    // filled with set_sync_alarm and set_bg_data_delay_time actions.
                    if (eventName.equals("background_change")) {
                        eventActions.remove(j);
                    }
                }
            }

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "ProfileDatabaseHelper JSONException e:" + e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Adds a frozen_group section with frozen_enable "0" and an empty frozen_app_list; put
     * replaces any frozen_group already present. The 100011 step removes this section again.
     */
    private boolean upGradeFrom100009to100010() {
        boolean result = false;
        try {
            JSONObject jsonRoot = mJSONObject;

            JSONObject header = jsonRoot.getJSONObject("header");
            header.put("version", Integer.toString(100010));

            JSONObject frozenGroup = new JSONObject();
            frozenGroup.put("frozen_enable", Integer.toString(0));
            JSONArray frozenApps = new JSONArray();
            frozenGroup.put("frozen_app_list", frozenApps);
            jsonRoot.put("frozen_group", frozenGroup);

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "ProfileDatabaseHelper JSONException e:" + e.getMessage());
        }

        return result;
    }

    /**
     * Removes every set_cpufreq_max action from every event of every group, whatever the group id
     * or type. The 100004 step had done this only for groups with a positive type.
     */
    private boolean upGradeFrom100008to100009() {
        boolean result = false;
        try {
            JSONObject jsonRoot = mJSONObject;

            JSONObject header = jsonRoot.getJSONObject("header");
            header.put("version", Integer.toString(100009));

            JSONArray powerGroup = jsonRoot.getJSONArray("power_group");
            for (int i = 0; i < powerGroup.length(); i++) {
                JSONObject group = powerGroup.getJSONObject(i);
                JSONArray eventActions = group.getJSONArray("event_actions");

                for (int j = 0; j < eventActions.length(); j++) {
                    JSONObject eventAction = eventActions.getJSONObject(j);
                    JSONArray actionList = eventAction.getJSONArray("action_list");
                    // Walks the actions from the end, so removing index k does not skip the action
                    // that slides into position k.
                    for (int k = actionList.length() - 1; k >= 0; k--) {
                        JSONObject action = actionList.getJSONObject(k);
                        // An action without action_name throws from getString and fails the whole
                        // step.
                        String actionName = action.getString("action_name");
                        if (actionName != null && actionName.equals("set_cpufreq_max")) {
                            actionList.remove(k);
                        }
                    }
                }
            }

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "ProfileDatabaseHelper JSONException e:" + e.getMessage());
        }

        return result;
    }

    /**
     * Appends a set_bg_data_delay_time action with "bg_delay_10_mins" to each background_change
     * event of groups that have a nonzero type and an id other than 5. Nothing checks for an
     * existing action of that name. Example: group id 2 with type "1" and background_change
     * actions [a, b] ends with [a, b, delay]; group id 0 with no type stays as it is.
     */
    private boolean upGradeFrom100007to100008() {
        boolean result = false;
        try {
            JSONObject jsonRoot = mJSONObject;

            JSONObject header = jsonRoot.getJSONObject("header");
            header.put("version", Integer.toString(100008));

            JSONArray powerGroup = jsonRoot.getJSONArray("power_group");
            for (int i = 0; i < powerGroup.length(); i++) {
                JSONObject group = powerGroup.getJSONObject(i);
                int groupId = Integer.parseInt(group.getString("group_id"));
                int groupType = 0;
                // A group without group_type counts as type 0 and is skipped instead of throwing.
                if (group.has("group_type")) {
                    groupType = Integer.parseInt(group.getString("group_type"));
                }
                if (groupType != 0
                        && groupId != 5) {
                    JSONArray eventActions = group.getJSONArray("event_actions");
                    for (int j = 0; j < eventActions.length(); j++) {
                        JSONObject eventAction = eventActions.getJSONObject(j);
                        String eventName = eventAction.getString("event_name");
                        if (eventName.equals("background_change")) {
                            JSONArray actionList = eventActions.getJSONObject(j).getJSONArray(
                                    "action_list");

                            // The two-key map becomes the new action object appended to that
                            // event's action_list.
                            Map<String, String> actionMap = new HashMap<String, String>();
                            actionMap.put("action_name", "set_bg_data_delay_time");
                            actionMap.put("action_param", "bg_delay_10_mins");
                            actionList.put(new JSONObject(actionMap));
                        }
                    }

                }
            }

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "ProfileDatabaseHelper JSONException e:" + e.getMessage());
        }

        return result;
    }

    /**
     * Turns group 5 into type "7" with no events and cloud_enable "false". It then replaces the
     * group's app_list with one {"package_name"} entry for each app from PackageUtil.getAllApps
     * that isThirdPartApp accepts, in the order the list returns them. Groups with other ids are
     * not touched.
     */
    private boolean upGradeFrom100006to100007() {
        boolean result = false;
        try {
            JSONObject jsonRoot = mJSONObject;

            JSONObject header = jsonRoot.getJSONObject("header");
            header.put("version", Integer.toString(100007));

            JSONArray powerGroup = jsonRoot.getJSONArray("power_group");
            for (int i = 0; i < powerGroup.length(); i++) {
                JSONObject group = powerGroup.getJSONObject(i);

                int groupId = Integer.parseInt(group.getString("group_id"));
                if (groupId == 5) {
                    group.put("group_type", Integer.toString(7));
                    // Any events group 5 had, including the pair set by the 100004 step, are
                    // dropped here.
                    group.put("event_actions", new JSONArray());
                    group.put("cloud_enable", Boolean.toString(false));

                    JSONArray appNameList = new JSONArray();
                    group.put("app_list", appNameList);

                    List<ApplicationInfo> infos = PackageUtil.getAllApps(mContext);
                    for (int index = 0; index < infos.size(); index++) {
                        ApplicationInfo appInfo = infos.get(index);
                        if (DEBUG) {
                            Log.d(TAG, "upGradeFrom100006to100007: " + appInfo.packageName);
                        }
                        if (com.miui.powerkeeper.ui.model.Utils.isThirdPartApp(appInfo)) {
                            JSONObject appName = new JSONObject();
                            // The object is appended before package_name is set; the array holds
                            // that same object, so the key still appears in the output.
                            appNameList.put(appName);
                            appName.put("package_name", appInfo.packageName);
                        }
                    }
                }
            }

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "ProfileDatabaseHelper JSONException e:" + e.getMessage());
        }

        return result;
    }

    /**
     * Group 5 gets an empty app_list and type "3". Group 1 loses every set_background_gps action
     * in each of its events. Other groups are unchanged.
     */
    private boolean upGradeFrom100005to100006() {
        boolean result = false;
        try {
            JSONObject jsonRoot = mJSONObject;

            JSONObject header = jsonRoot.getJSONObject("header");
            header.put("version", Integer.toString(100006));

            JSONArray powerGroup = jsonRoot.getJSONArray("power_group");
            for (int i = 0; i < powerGroup.length(); i++) {
                JSONObject group = powerGroup.getJSONObject(i);

                int groupId = Integer.parseInt(group.getString("group_id"));
                if (groupId == 5) {
                    group.put("app_list", new JSONArray());
                    group.put("group_type", Integer.toString(3));
                } else if (groupId == 1) {
                    JSONArray eventActions = group.getJSONArray("event_actions");

                    for (int j = 0; j < eventActions.length(); j++) {
                        JSONObject actionList = eventActions.getJSONObject(j);
                        JSONArray jsonActions = actionList.getJSONArray("action_list");
                        // Backward walk so adjacent matches are all removed. A forward walk over
                        // [gps, gps, x] would remove index 0, then test index 1, which now holds
                        // x, and leave the second gps behind.
                        for (int k = jsonActions.length() - 1; k >= 0; k--) {
                            JSONObject action = jsonActions.getJSONObject(k);
                            String actionName = action.getString("action_name");
                            if (actionName != null && actionName.equals("set_background_gps")) {
                                jsonActions.remove(k);
                            }
                        }
                    }
                }
            }

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "ProfileDatabaseHelper JSONException e:" + e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Makes two edits per group: groups with a positive type lose all set_cpufreq_max actions,
     * then group 5's events are replaced by a fixed pair. Here group_type is read with getString
     * and no has check, so every group must carry it or the whole step fails.
     */
    private boolean upGradeFrom100004to100005() {
        boolean result = false;
        try {
            JSONObject jsonRoot = mJSONObject;

            JSONObject header = jsonRoot.getJSONObject("header");
            header.put("version", Integer.toString(100005));

            JSONArray powerGroup = jsonRoot.getJSONArray("power_group");
            for (int i = 0; i < powerGroup.length(); i++) {
                JSONObject group = powerGroup.getJSONObject(i);

                // A non-numeric type throws NumberFormatException, which is not caught in this
                // method.
                int groupType = Integer.parseInt(group.getString("group_type"));
                if (groupType > 0) {
                    JSONArray eventActions = group.getJSONArray("event_actions");

                    for (int j = 0; j < eventActions.length(); j++) {
                        JSONObject actionList = eventActions.getJSONObject(j);
                        JSONArray jsonActions = actionList.getJSONArray("action_list");
                        for (int k = jsonActions.length() - 1; k >= 0; k--) {
                            JSONObject action = jsonActions.getJSONObject(k);
                            String actionName = action.getString("action_name");
                            if (actionName != null && actionName.equals("set_cpufreq_max")) {
                                jsonActions.remove(k);
                            }
                        }
                    }
                }

                int groupId = Integer.parseInt(group.getString("group_id"));
                // Group 5 was given type "3" by the 100001 step, so its set_cpufreq_max was
                // already removed above; the new lists below replace whatever was left anyway.
                if (groupId == 5) {
                    group.remove("event_actions");
                    // Result: foreground_change with set_cpu_powermode "low" and set_lcd_mode
                    // "movie"; background_change with set_data_connection "false", set_location
                    // "false" and set_sync_alarm "true".
                    JSONArray eventActions = new JSONArray();

                    JSONObject savePower = new JSONObject();
                    JSONArray savePowerActions = new JSONArray();
                    savePower.put("event_name", "foreground_change");
                    savePower.put("action_list", savePowerActions);
                    // One map is reused. Each new JSONObject(actionMap) takes the two entries
                    // present at that moment, and the next pair of puts overwrites both keys
                    // before the next object is built.
                    Map<String, String> actionMap = new HashMap<String, String>();
                    actionMap.put("action_name", "set_cpu_powermode");
                    actionMap.put("action_param", "low");
                    savePowerActions.put(new JSONObject(actionMap));
                    actionMap.put("action_name", "set_lcd_mode");
                    actionMap.put("action_param", "movie");
                    savePowerActions.put(new JSONObject(actionMap));

                    JSONObject enable = new JSONObject();
                    JSONArray enableActions = new JSONArray();
                    enable.put("event_name", "background_change");
                    enable.put("action_list", enableActions);
                    actionMap.put("action_name", "set_data_connection");
                    actionMap.put("action_param", "false");
                    enableActions.put(new JSONObject(actionMap));
                    actionMap.put("action_name", "set_location");
                    actionMap.put("action_param", "false");
                    enableActions.put(new JSONObject(actionMap));
                    actionMap.put("action_name", "set_sync_alarm");
                    actionMap.put("action_param", "true");
                    enableActions.put(new JSONObject(actionMap));

                    eventActions.put(savePower);
                    eventActions.put(enable);

                    group.put("event_actions", eventActions);
                }
            }

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "ProfileDatabaseHelper JSONException e:" + e.getMessage());
        }

        return result;
    }


    /**
     * Sets action_param to "true" on every set_sync_alarm action in the background_change events
     * of groups with a nonzero type. The 100002 step appended those actions with "false", so a
     * profile that passes through both steps ends with "true".
     */
    private boolean upGradeFrom100003to100004() {
        boolean result = false;
        try {
            JSONObject jsonRoot = mJSONObject;

            JSONObject header = jsonRoot.getJSONObject("header");
            header.put("version", Integer.toString(100004));

            JSONArray powerGroup = jsonRoot.getJSONArray("power_group");
            for (int i = 0; i < powerGroup.length(); i++) {
                JSONObject group = powerGroup.getJSONObject(i);
                int groupType = 0;
                if (group.has("group_type")) {
                    groupType = Integer.parseInt(group.getString("group_type"));
                }
                // Groups with no type or type 0 are left alone, as in the previous step.
                if (groupType != 0) {
                    JSONArray eventActions = group.getJSONArray("event_actions");
                    for (int j = 0; j < eventActions.length(); j++) {
                        JSONObject eventAction = eventActions.getJSONObject(j);
                        String eventName = eventAction.getString("event_name");
                        if (eventName.equals("background_change")) {
                            JSONArray actionList = eventActions.getJSONObject(j).getJSONArray(
                                    "action_list");
                            for (int k = 0; k < actionList.length(); k++) {
                                JSONObject action = actionList.getJSONObject(k);
                                String actionName = action.getString("action_name");
                                if (actionName != null
                                        && actionName.equals("set_sync_alarm")) {
                                    action.put("action_param", "true");
                                }
                            }

                        }
                    }

                }
            }

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "ProfileDatabaseHelper JSONException e:" + e.getMessage());
        }

        return result;
    }

    /**
     * Appends a set_sync_alarm action with "false" to each background_change event of every group
     * whose type is nonzero, including the group 5 that the previous step added with type "3".
     * Nothing checks for an existing set_sync_alarm, so a profile that already had one gets a
     * second.
     */
    private boolean upGradeFrom100002to100003() {
        boolean result = false;
        try {
            JSONObject jsonRoot = mJSONObject;

            JSONObject header = jsonRoot.getJSONObject("header");
            header.put("version", Integer.toString(100003));

            JSONArray powerGroup = jsonRoot.getJSONArray("power_group");
            for (int i = 0; i < powerGroup.length(); i++) {
                JSONObject group = powerGroup.getJSONObject(i);
                int groupType = 0;
                if (group.has("group_type")) {
                    groupType = Integer.parseInt(group.getString("group_type"));
                }
                if (groupType != 0) {
                    JSONArray eventActions = group.getJSONArray("event_actions");
                    for (int j = 0; j < eventActions.length(); j++) {
                        JSONObject eventAction = eventActions.getJSONObject(j);
                        String eventName = eventAction.getString("event_name");
                        if (eventName.equals("background_change")) {
                            JSONArray actionList = eventActions.getJSONObject(j).getJSONArray(
                                    "action_list");

                            Map<String, String> actionMap = new HashMap<String, String>();
                            actionMap.put("action_name", "set_sync_alarm");
                            actionMap.put("action_param", "false");
                            actionList.put(new JSONObject(actionMap));
                        }
                    }

                }
            }

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "ProfileDatabaseHelper JSONException e:" + e.getMessage());
        }

        return result;
    }

    /**
     * Appends one new group with id 5, type "3" and name "hide", shaped as the comment below
     * shows, to the end of power_group. Existing groups are not searched, so a profile that
     * already had an id 5 group ends up with two.
     */
    private boolean upGradeFrom100001to100002() {
        boolean result = false;
        try {
            JSONObject jsonRoot = mJSONObject;

            JSONObject header = jsonRoot.getJSONObject("header");
            header.put("version", Integer.toString(100002));

            JSONArray powerGroup = jsonRoot.getJSONArray("power_group");

            // Add background group to powerGroup
            JSONObject oldGroup = new JSONObject();
            JSONArray applist = new JSONArray();
            JSONArray eventActions = new JSONArray();

            // The added group looks like:
            // {
            // "group_id":"5",
            // "group_type":"3",
            // "group_name":"hide",
            // "app_list":
            // [ ],
            // "event_actions":[
            // {
            // "event_name":"foreground_change",
            // "action_list":
            // [
            // {"action_name":"set_cpufreq_max", "action_param":<freq of level 10>},
            // {"action_name":"set_cpu_powermode", "action_param":"middle"},
            // {"action_name":"set_lcd_mode", "action_param":"ui"}
            // ]
            // },
            // {
            // "event_name":"background_change",
            // "action_list":
            // [
            // {"action_name":"set_data_connection", "action_param":"true"},
            // {"action_name":"set_location", "action_param":"true"}
            // ]
            // }
            // ]
            // }

            JSONObject foregroundJson = new JSONObject();
            JSONArray actionListForeground = new JSONArray();
            foregroundJson.put("event_name", "foreground_change");
            foregroundJson.put("action_list", actionListForeground);

            Map<String, String> actionMap = new HashMap<String, String>();
            // Level 10 of 15 picks an entry about two thirds of the way into the frequency table;
            // see getCpuFreqFromLevel.
            String freqNode = getCpuFreqFromLevel(10);
            if (freqNode == null) {
                // This should not happen.
                Log.e(TAG, "Get cpu freq failed");
                return false;
            }
            actionMap.put("action_name", "set_cpufreq_max");
            actionMap.put("action_param", freqNode);
            actionListForeground.put(new JSONObject(actionMap));
            actionMap.put("action_name", "set_cpu_powermode");
            actionMap.put("action_param", "middle");
            actionListForeground.put(new JSONObject(actionMap));
            actionMap.put("action_name", "set_lcd_mode");
            actionMap.put("action_param", "ui");
            actionListForeground.put(new JSONObject(actionMap));

            JSONObject bgJson = new JSONObject();
            JSONArray actionListBackground = new JSONArray();
            bgJson.put("event_name", "background_change");
            bgJson.put("action_list", actionListBackground);

            actionMap.put("action_name", "set_data_connection");
            actionMap.put("action_param", "true");
            actionListBackground.put(new JSONObject(actionMap));
            actionMap.put("action_name", "set_location");
            actionMap.put("action_param", "true");
            actionListBackground.put(new JSONObject(actionMap));

            eventActions.put(foregroundJson);
            eventActions.put(bgJson);

            // Id and type are written as strings, matching how the other steps read them back with
            // getString and parseInt.
            oldGroup.put("group_id", Integer.toString(5));
            oldGroup.put("group_type", Integer.toString(3));
            oldGroup.put("group_name", "hide");
            oldGroup.put("app_list", applist);
            oldGroup.put("event_actions", eventActions);

            powerGroup.put(oldGroup);

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "ProfileDatabaseHelper JSONException e:" + e.getMessage());
        }

        return result;
    }

    /**
     * Only bumps the header version; the profile body is the same at 100000 and 100001.
     */
    private boolean upGradeFrom100000to100001() {
        boolean result = false;
        try {
            JSONObject jsonRoot = mJSONObject;

            JSONObject header = jsonRoot.getJSONObject("header");
            header.put("version", Integer.toString(100001));

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "ProfileDatabaseHelper JSONException e:" + e.getMessage());
        }

        return result;
    }

    /**
     * Sets the header version, adds user_version "0", then rebuilds each group's events by group
     * id. Cases 3, 4 and the default keep only an old foreground_change and an old
     * full_screen_enter event, with the last one of each name winning, and build any missing one
     * from fixed actions. They always build background_change fresh, and any other old event is
     * dropped. An early return from a frequency check leaves that group with the empty list that
     * was already put in place.
     */
    private boolean upGradeFrom0To100000() {
        boolean result = false;
        try {
            JSONObject jsonRoot = mJSONObject;

            JSONObject header = jsonRoot.getJSONObject("header");
            header.put("version", Integer.toString(100000));
            header.put("user_version", Integer.toString(0));

            // Rebuild the events of each group:
            // groups 1 and 2 drop two actions of their first event;
            // groups 3 and 4 get a full set of events;
            // other groups (except 0) keep full_screen events only when
            // they already had a full_screen_enter event.
            JSONArray powerGroup = jsonRoot.getJSONArray("power_group");
            for (int i = 0; i < powerGroup.length(); i++) {
                JSONObject group = powerGroup.getJSONObject(i);
                // Group 0 matches the first case and keeps its events unchanged.
                int groupId = Integer.parseInt(group.getString("group_id"));
                switch (groupId) {
                    case 0:
                        break;
                    case 1:
                    case 2: {
                        JSONArray actionList = group.getJSONArray("event_actions").getJSONObject(0)
                                .getJSONArray("action_list");
                        // Removes the third action before the first, so the first removal cannot
                        // shift the index of the second: [a, b, c, d] becomes [a, b, d] and then
                        // [b, d].
                        actionList.remove(2);
                        actionList.remove(0);
                    }
                        break;
                    // Group 3 ends with four events in this order: foreground_change,
                    // background_change, full_screen_enter and full_screen_exit. A new foreground
                    // uses level 10 and a new entry event uses level 6.
                    case 3: {
                        // foreground, background and full screen enter/exit events.

                        JSONArray eventActions = group.getJSONArray("event_actions");

                        JSONObject foregroundJSONObejct = null;
                        JSONObject bgJSONObejct = null;
                        JSONObject fullScreenEnterJSONObejct = null;

                        // The new array is put on the group before it is filled, while the old
                        // events are still read through eventActions.
                        JSONArray newEvents = new JSONArray();
                        group.put("event_actions", newEvents);

                        for (int j = 0; j < eventActions.length(); j++) {
                            JSONObject eventActionJSONObejct = eventActions.getJSONObject(j);
                            String eventName = eventActionJSONObejct.getString("event_name");
                            if (eventName.equals("foreground_change")) {
                                foregroundJSONObejct = eventActions.getJSONObject(j);
                            } else if (eventName.equals("full_screen_enter")) {
                                fullScreenEnterJSONObejct = eventActions.getJSONObject(j);
                            }
                        }

                        // A new foreground event gets the level 10 frequency, powermode "middle"
                        // and lcd mode "ui".
                        if (foregroundJSONObejct == null) {
                            foregroundJSONObejct = new JSONObject();
                            JSONArray actionList = new JSONArray();
                            foregroundJSONObejct.put("event_name", "foreground_change");
                            foregroundJSONObejct.put("action_list", actionList);

                            Map<String, String> actionMap = new HashMap<String, String>();
                            String freqNode = getCpuFreqFromLevel(10);
                            if (freqNode == null) {
                                // This should not happen.
                                Log.e(TAG, "Get cpu freq failed");
                                return false;
                            }
                            actionMap.put("action_name", "set_cpufreq_max");
                            actionMap.put("action_param", freqNode);
                            actionList.put(new JSONObject(actionMap));

                            actionMap.put("action_name", "set_cpu_powermode");
                            actionMap.put("action_param", "middle");
                            actionList.put(new JSONObject(actionMap));

                            actionMap.put("action_name", "set_lcd_mode");
                            actionMap.put("action_param", "ui");
                            actionList.put(new JSONObject(actionMap));
                        }

                        // bgJSONObejct is never taken from the old events, so this block always
                        // runs and any old background_change actions are lost.
                        if (bgJSONObejct == null) {
                            bgJSONObejct = new JSONObject();
                            JSONArray actionList = new JSONArray();
                            bgJSONObejct.put("event_name", "background_change");
                            bgJSONObejct.put("action_list", actionList);

                            Map<String, String> actionMap = new HashMap<String, String>();

                            actionMap.put("action_name", "set_data_connection");
                            actionMap.put("action_param", "true");
                            actionList.put(new JSONObject(actionMap));

                            actionMap.put("action_name", "set_location");
                            actionMap.put("action_param", "true");
                            actionList.put(new JSONObject(actionMap));
                        }

                        // Add full_screen_enter
                        if (fullScreenEnterJSONObejct == null) {
                            fullScreenEnterJSONObejct = new JSONObject();
                            JSONArray actionList = new JSONArray();
                            fullScreenEnterJSONObejct.put("event_name", "full_screen_enter");
                            fullScreenEnterJSONObejct.put("action_list", actionList);

                            Map<String, String> actionMap = new HashMap<String, String>();
                            // Full-screen entry uses the lower level 6, with powermode "low" and
                            // lcd mode "still".
                            String freqNode = getCpuFreqFromLevel(6);
                            if (freqNode == null) {
                                // This should not happen.
                                Log.e(TAG, "Get cpu freq failed");
                                return false;
                            }
                            actionMap.put("action_name", "set_cpufreq_max");
                            actionMap.put("action_param", freqNode);
                            actionList.put(new JSONObject(actionMap));

                            actionMap.put("action_name", "set_cpu_powermode");
                            actionMap.put("action_param", "low");
                            actionList.put(new JSONObject(actionMap));

                            actionMap.put("action_name", "set_lcd_mode");
                            actionMap.put("action_param", "still");
                            actionList.put(new JSONObject(actionMap));
                        }

                        // Add full_screen_exit
                        JSONObject fullScreenExitJSONObejct = null;
                        if (fullScreenExitJSONObejct == null) {
                            fullScreenExitJSONObejct = new JSONObject();
                            // The exit event gets the very same action_list array as
                            // foreground_change, not a copy. Until the tree is written out and
                            // read back, an edit through either event shows in both, so a removal
                            // done through one event is already done when a later step's loop
                            // reaches the other.
                            JSONArray actionList = foregroundJSONObejct.getJSONArray("action_list");
                            fullScreenExitJSONObejct.put("event_name", "full_screen_exit");
                            fullScreenExitJSONObejct.put("action_list", actionList);
                        }

                        // Add these events to newEvents
                        newEvents.put(foregroundJSONObejct);
                        newEvents.put(bgJSONObejct);
                        newEvents.put(fullScreenEnterJSONObejct);
                        newEvents.put(fullScreenExitJSONObejct);

                    }
                        break;
                    // Group 4 ends with six events: foreground_change, background_change,
                    // full_screen_enter, full_screen_exit, start_charging and stop_charging. The
                    // levels are higher here: foreground 15 and full-screen entry 10. Exit, start
                    // and stop are never taken from the old events.
                    case 4: {
                        // foreground, background, full screen enter/exit and
                        // start/stop charging events.

                        JSONArray eventActions = group.getJSONArray("event_actions");

                        JSONObject foregroundJSONObejct = null;
                        JSONObject bgJSONObejct = null;
                        JSONObject fullScreenEnterJSONObejct = null;
                        JSONObject fullScreenExitJSONObejct = null;
                        JSONObject connectChargerJSONObejct = null;
                        JSONObject disconnectChargerJSONObejct = null;

                        JSONArray newEvents = new JSONArray();
                        group.put("event_actions", newEvents);

                        for (int j = 0; j < eventActions.length(); j++) {
                            JSONObject eventActionJSONObejct = eventActions.getJSONObject(j);
                            String eventName = eventActionJSONObejct.getString("event_name");
                            if (eventName.equals("foreground_change")) {
                                foregroundJSONObejct = eventActions.getJSONObject(j);
                            } else if (eventName.equals("full_screen_enter")) {
                                fullScreenEnterJSONObejct = eventActions.getJSONObject(j);
                            }
                        }

                        if (foregroundJSONObejct == null) {
                            foregroundJSONObejct = new JSONObject();
                            JSONArray actionList = new JSONArray();
                            foregroundJSONObejct.put("event_name", "foreground_change");
                            foregroundJSONObejct.put("action_list", actionList);

                            Map<String, String> actionMap = new HashMap<String, String>();
                            // Level 15 always maps to the last entry of the frequency table.
                            String freqNode = getCpuFreqFromLevel(15);
                            if (freqNode == null) {
                                // This should not happen.
                                Log.e(TAG, "Get cpu freq failed");
                                return false;
                            }
                            actionMap.put("action_name", "set_cpufreq_max");
                            actionMap.put("action_param", freqNode);
                            actionList.put(new JSONObject(actionMap));

                            actionMap.put("action_name", "set_cpu_powermode");
                            actionMap.put("action_param", "middle");
                            actionList.put(new JSONObject(actionMap));

                            actionMap.put("action_name", "set_lcd_mode");
                            actionMap.put("action_param", "ui");
                            actionList.put(new JSONObject(actionMap));
                        }

                        if (bgJSONObejct == null) {
                            bgJSONObejct = new JSONObject();
                            JSONArray actionList = new JSONArray();
                            bgJSONObejct.put("event_name", "background_change");
                            bgJSONObejct.put("action_list", actionList);

                            Map<String, String> actionMap = new HashMap<String, String>();

                            actionMap.put("action_name", "set_data_connection");
                            actionMap.put("action_param", "true");
                            actionList.put(new JSONObject(actionMap));

                            actionMap.put("action_name", "set_location");
                            actionMap.put("action_param", "true");
                            actionList.put(new JSONObject(actionMap));
                        }

                        // Add full_screen_enter
                        if (fullScreenEnterJSONObejct == null) {
                            fullScreenEnterJSONObejct = new JSONObject();
                            JSONArray actionList = new JSONArray();
                            fullScreenEnterJSONObejct.put("event_name", "full_screen_enter");
                            fullScreenEnterJSONObejct.put("action_list", actionList);

                            Map<String, String> actionMap = new HashMap<String, String>();
                            String freqNode = getCpuFreqFromLevel(10);
                            if (freqNode == null) {
                                // This should not happen.
                                Log.e(TAG, "Get cpu freq failed");
                                return false;
                            }
                            actionMap.put("action_name", "set_cpufreq_max");
                            actionMap.put("action_param", freqNode);
                            actionList.put(new JSONObject(actionMap));

                            actionMap.put("action_name", "set_cpu_powermode");
                            actionMap.put("action_param", "low");
                            actionList.put(new JSONObject(actionMap));

                            actionMap.put("action_name", "set_lcd_mode");
                            actionMap.put("action_param", "still");
                            actionList.put(new JSONObject(actionMap));
                        }

                        // Add full_screen_exit
                        if (fullScreenExitJSONObejct == null) {
                            // the list is same as foregroundAction.
                            fullScreenExitJSONObejct = new JSONObject();
                            // As in case 3, the exit event shares the foreground action_list
                            // array.
                            JSONArray actionList = foregroundJSONObejct.getJSONArray("action_list");
                            fullScreenExitJSONObejct.put("event_name", "full_screen_exit");
                            fullScreenExitJSONObejct.put("action_list", actionList);
                        }

                        if (connectChargerJSONObejct == null) {
                            connectChargerJSONObejct = new JSONObject();
                            JSONArray actionList = new JSONArray();
                            connectChargerJSONObejct.put("event_name", "start_charging");
                            connectChargerJSONObejct.put("action_list", actionList);

                            Map<String, String> actionMap = new HashMap<String, String>();
                            // Charging start uses level 15 with powermode "high" and lcd mode
                            // "ui".
                            String freqNode = getCpuFreqFromLevel(15);
                            if (freqNode == null) {
                                // This should not happen.
                                Log.e(TAG, "Get cpu freq failed");
                                return false;
                            }
                            actionMap.put("action_name", "set_cpufreq_max");
                            actionMap.put("action_param", freqNode);
                            actionList.put(new JSONObject(actionMap));

                            actionMap.put("action_name", "set_cpu_powermode");
                            actionMap.put("action_param", "high");
                            actionList.put(new JSONObject(actionMap));

                            actionMap.put("action_name", "set_lcd_mode");
                            actionMap.put("action_param", "ui");
                            actionList.put(new JSONObject(actionMap));
                        }

                        if (disconnectChargerJSONObejct == null) {
                            disconnectChargerJSONObejct = new JSONObject();
                            // stop_charging reuses the foreground list the same way as
                            // full_screen_exit, so three events of this group share one array.
                            JSONArray actionList = foregroundJSONObejct.getJSONArray("action_list");
                            disconnectChargerJSONObejct.put("event_name", "stop_charging");
                            disconnectChargerJSONObejct.put("action_list", actionList);
                        }

                        // Add these events to newEvents
                        newEvents.put(foregroundJSONObejct);
                        newEvents.put(bgJSONObejct);
                        newEvents.put(fullScreenEnterJSONObejct);
                        newEvents.put(fullScreenExitJSONObejct);
                        newEvents.put(connectChargerJSONObejct);
                        newEvents.put(disconnectChargerJSONObejct);
                    }

                        break;
                    // Applies to every group id other than 0 through 4, negatives included.
                    // Example: old events [foreground_change, full_screen_enter, x] become
                    // [foreground_change, new background_change, full_screen_enter, new
                    // full_screen_exit]; old events [x] become [new foreground_change, new
                    // background_change].
                    default: {
                        JSONArray eventActions = group.getJSONArray("event_actions");

                        JSONObject foregroundJSONObejct = null;
                        JSONObject bgJSONObejct = null;
                        JSONObject fullScreenEnterJSONObejct = null;

                        JSONArray newEvents = new JSONArray();
                        group.put("event_actions", newEvents);

                        for (int j = 0; j < eventActions.length(); j++) {
                            JSONObject eventActionJSONObejct = eventActions.getJSONObject(j);
                            String eventName = eventActionJSONObejct.getString("event_name");
                            if (eventName.equals("foreground_change")) {
                                foregroundJSONObejct = eventActions.getJSONObject(j);
                            } else if (eventName.equals("full_screen_enter")) {
                                fullScreenEnterJSONObejct = eventActions.getJSONObject(j);
                            }
                        }

                        if (foregroundJSONObejct == null) {
                            foregroundJSONObejct = new JSONObject();
                            JSONArray actionList = new JSONArray();
                            foregroundJSONObejct.put("event_name", "foreground_change");
                            foregroundJSONObejct.put("action_list", actionList);

                            Map<String, String> actionMap = new HashMap<String, String>();
                            String freqNode = getCpuFreqFromLevel(10);
                            if (freqNode == null) {
                                // This should not happen.
                                Log.e(TAG, "Get cpu freq failed");
                                return false;
                            }
                            actionMap.put("action_name", "set_cpufreq_max");
                            actionMap.put("action_param", freqNode);
                            actionList.put(new JSONObject(actionMap));

                            actionMap.put("action_name", "set_cpu_powermode");
                            actionMap.put("action_param", "middle");
                            actionList.put(new JSONObject(actionMap));

                            actionMap.put("action_name", "set_lcd_mode");
                            actionMap.put("action_param", "ui");
                            actionList.put(new JSONObject(actionMap));
                        }

                        if (bgJSONObejct == null) {
                            bgJSONObejct = new JSONObject();
                            JSONArray actionList = new JSONArray();
                            bgJSONObejct.put("event_name", "background_change");
                            bgJSONObejct.put("action_list", actionList);

                            Map<String, String> actionMap = new HashMap<String, String>();

                            actionMap.put("action_name", "set_data_connection");
                            actionMap.put("action_param", "true");
                            actionList.put(new JSONObject(actionMap));

                            actionMap.put("action_name", "set_location");
                            actionMap.put("action_param", "true");
                            actionList.put(new JSONObject(actionMap));
                        }

                        // Add full_screen_exit
                        JSONObject fullScreenExitJSONObejct = null;
                        // An exit event is made only when an entry event was found. Unlike cases 3
                        // and 4, no new entry event is ever built here.
                        if (fullScreenEnterJSONObejct != null) {
                            fullScreenExitJSONObejct = new JSONObject();
                            JSONArray actionList = foregroundJSONObejct.getJSONArray("action_list");
                            fullScreenExitJSONObejct.put("event_name", "full_screen_exit");
                            fullScreenExitJSONObejct.put("action_list", actionList);
                        }

                        // Add these events to newEvents
                        newEvents.put(foregroundJSONObejct);
                        newEvents.put(bgJSONObejct);
                        if (fullScreenEnterJSONObejct != null) {
                            newEvents.put(fullScreenEnterJSONObejct);
                            newEvents.put(fullScreenExitJSONObejct);
                        }
                    }
                        break;
                }
            }

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "ProfileDatabaseHelper JSONException e:" + e.getMessage());
        }

        return result;
    }

    /**
     * Maps a level from 1 to 15 onto the CPU frequency table from Utils.parseCpuFrequencies and
     * returns the entry at the scaled index, or "0" when the table is null or empty. Levels below
     * 1 become 1 and levels above 15 become 15. Example with 8 entries: level 6 gives 3.2, so
     * index 3; level 10 gives 5.33, so index 5; level 15 gives 8, capped to index 7.
     */
    private String getCpuFreqFromLevel(int level) {
        // Returned as is for a null or empty table, so a group built then carries "0" as its
        // set_cpufreq_max parameter.
        String freqNode = "0"; // default.
        String[] frequencies = Utils.parseCpuFrequencies();
        if (frequencies == null) {
            return freqNode;
        }

        int freqLevel = frequencies.length;
        if (freqLevel <= 0) {
            return freqNode;
        }

        if (level <= 1) {
            level = 1;
        } else if (level > 15) {
            level = 15;
        }

        final int LEVEL_SCALE = 15; // Only have 15 levels.

        // The 1.0 factor makes the division floating point. In int arithmetic level / 15 would be
        // 0 for every level below 15, and every lookup would hit index 0. The cast then truncates
        // toward zero.
        int index = (int) (1.0 * level / LEVEL_SCALE * freqLevel);
        // Only level 15 reaches freqLevel exactly, since 15 / 15 times n is n; this cap turns it
        // into the last index.
        if (index >= freqLevel) {
            index = freqLevel - 1;
        } else if (index < 0) {
            index = 0;
        }

        freqNode = frequencies[index];

        return freqNode;
    }

}
