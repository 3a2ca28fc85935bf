/*
 * Models one power profile group: an id, a type, a name, a package list and a map from event name
 * to ActionInfo, parsed from a JSON object and written back by getJSONObject. Ids 0 to 9999 are
 * system groups, whose raw JSON is kept and updated in place on output. Higher ids are user groups
 * rebuilt from the fields. A negative id marks an invalid or reset group. Type 0 keeps only the
 * raw JSON and returns it unchanged. Getters return copies or clones, and setEventActionInfo
 * stores a clone, so in-place edits to an event's actions go through changeActionInfo.
 */
package com.miui.powerkeeper.ui.profile;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfo {
    private static final String TAG = "GroupInfo";

    public int groupId;
    /**
     * Defaults to 1 and is read from group_type. Type 0 means only the raw object is kept and
     * nothing else is parsed.
     */
    public int groupType;
    public String groupName;

    /**
     * Retained raw JSON. It is kept only for type 0 and system ids so that getJSONObject can reuse
     * it, and is nulled for other groups after parsing.
     */
    private JSONObject groupObj;

    /** store the application list */
    private List appList;

    /** store the event-action list */
    private HashMap eventActionInfoMap;

    /** store configure detail info for background data */
    private boolean backgroundDataEnable;

    /** store configure detail info for background location */
    private boolean backgroundLocationEnable;

    /** store configure detail info for keyguard notification */
    private boolean keyguardNotificationEnable;

    /**
     * Also serves as the full reset after any parse or output failure, which leaves groupId at -1
     * so isValidGroup reports false.
     */
    private void initDefaultVariable() {
        groupObj = null;

        groupId = -1;
        groupType = 1;
        groupName = null;

        appList = null;
        eventActionInfoMap = null;

        // These flags are private and only assigned here, so the getters report true, true and
        // false.
        backgroundDataEnable = true;
        backgroundLocationEnable = true;
        keyguardNotificationEnable = false;
    }

    public GroupInfo() {
        initDefaultVariable();
    }

    public GroupInfo(Context context, JSONObject obj) {
        int i;

        initDefaultVariable();

        try {
            groupObj = obj;

            String tempGroupId = groupObj.getString("group_id");
            // group_id is read as a string and parsed. A non-numeric value throws
            // NumberFormatException, which is caught below and resets the group.
            groupId = Integer.parseInt(tempGroupId);
            // A negative id resets the group and stops before any other key is read.
            if (!isValidGroup()) {
                Log.e(TAG, "Invalid groupId: " + groupId);
                initDefaultVariable();
                return;
            }

            // set group type for system profiles
            if (groupObj.has("group_type"))
                groupType = Integer.parseInt(groupObj.getString("group_type"));
            else
                groupType = 1;

            // type 0 keeps only the raw json object
            if (groupType == 0) {
                return;
            }

            this.groupName = groupObj.getString("group_name");
            Log.i(TAG, tempGroupId + " " + groupName);

            appList = new ArrayList();

            // app_list and event_actions are required. If either is missing, the JSONException
            // resets the whole group.
            JSONArray packArray = groupObj.getJSONArray("app_list");
            for (i = 0; i < packArray.length(); i++) {
                String packName = packArray.getJSONObject(i).getString("package_name");
                appList.add(packName);
            }

            // Empty lists are stored as null, matching the convention getAppList reports.
            if (appList.size() == 0) {
                appList = null;
            }

            eventActionInfoMap = new HashMap();

            JSONArray eventActionsArray = groupObj.getJSONArray("event_actions");
            for (i = 0; i < eventActionsArray.length(); i++) {
                JSONArray actionsArray = null;
                String event_name = eventActionsArray.getJSONObject(i).getString("event_name");

                /*** Remove full_screen_exit & stop_charging event in JSON obj ***/
                if (event_name.equals("full_screen_exit"))
                    continue;
                // An action list given for these two events is discarded. getJSONObject
                // regenerates both events from the foreground_change actions.
                if (event_name.equals("stop_charging"))
                    continue;

                actionsArray = eventActionsArray.getJSONObject(i).getJSONArray("action_list");
                // An empty action_list gives an ActionInfo with a null map, but the event is still
                // recorded.
                ActionInfo actionInfo = new ActionInfo(actionsArray);

                // If an event name appears twice, the later entry replaces the earlier one.
                eventActionInfoMap.put(event_name, actionInfo);
            }

            if (eventActionInfoMap.size() == 0) {
                eventActionInfoMap = null;
            }

            if (groupType == 0 || isSystemGroup()){
                // keep original json
            }else{
                // User groups drop the raw object because getJSONObject builds a fresh one for
                // them.
                groupObj = null;
            }

        } catch (JSONException e) {
            initDefaultVariable();
            Log.e(TAG, "parseObjectToJSONString JSONException e:" + e.getMessage());
        } catch (NumberFormatException e) {
            initDefaultVariable();
            Log.e(TAG, "parseObjectToJSONString NumberFormatException e:" + e.getMessage());
        }
    }

    // create new profile for user-defined
    public GroupInfo(Context context, int id, String name) {

        // appList stays null here, and groupObj stays null.
        initDefaultVariable();

        this.groupId = id;
        // A negative id or a system id returns early, leaving groupId set but the name and events
        // unset.
        if (!isValidGroup()) {
            Log.e(TAG, "Invalid groupId: " + groupId);
            return;
        }

        if (isSystemGroup()) {
            Log.e(TAG, "Cannot create system group, groupId: " + groupId);
            return;
        }

        this.groupName = name;

        // Each mandatory event gets the default actions for that event. If the capability lists
        // failed to load, the list is null and the group has no events.
        ArrayList eventList = ProfileCapability.getInstance(context).getMandatoryEventList();
        if (eventList != null) {
            eventActionInfoMap = new HashMap();
            for (String e : (ArrayList<String>) eventList) {
                ActionInfo ai = new ActionInfo(context, e);
                eventActionInfoMap.put(e, ai);
            }
        }
    }

    /**
     * For example, 9999 is a system group and 10000 is not. Negative ids also return false.
     */
    public boolean isSystemGroup() {
        if (groupId >= 0
                && groupId < 10000) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isValidGroup() {
        if (groupId < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Stores any value without checking it and always returns true.
     */
    public boolean setGroupType(int type) {
        groupType = type;
        return true;
    }

    /**
     * Resets everything except the three flags. Each nested ActionInfo is cleared before the map
     * is dropped.
     */
    public void clearProfileResource() {
        groupObj = null;
        groupId = -1;
        groupType = 1;
        groupName = null;

        if (appList != null) {
            appList.clear();
            appList = null;
        }

        if (eventActionInfoMap != null) {
            for (Object e : eventActionInfoMap.values()) {
                ((ActionInfo) e).clearProfileResource();
            }
            eventActionInfoMap.clear();
            eventActionInfoMap = null;
        }
    }

    /** Get object: App-List */
    public ArrayList getAppList() {
        // Returns a copy, so callers must use addApp, removeApp or setAppList to change the stored
        // list.
        return appList != null ? new ArrayList(appList) : null;

    }

    /** Set object: App-List */
    public boolean setAppList(Context context, ArrayList applist) {
        // Stores a copy, so later changes to the caller's list do not reach the group. applist
        // must be non-null.
        appList = new ArrayList(applist);
        return true;
    }

    public boolean addApp(String packName) {
        if (appList == null) {
            appList = new ArrayList();
        }

        // Duplicates are rejected. Adding a package that is already present returns false and
        // leaves the list unchanged.
        if (appList.contains(packName)) {
            return false;
        } else {
            appList.add(packName);
            return true;
        }

    }

    public boolean removeApp(String packName) {
        if (appList != null && appList.contains(packName)) {
            // Removing the last package leaves an empty list, not null. Both forms serialise to an
            // empty app_list.
            appList.remove(packName);
            return true;
        } else {
            return false;
        }
    }

    /** Get event list */
    public ArrayList getEventList() {
        // A copy of the keys in HashMap order.
        return eventActionInfoMap != null ? new ArrayList(eventActionInfoMap.keySet()) : null;
    }

    public ActionInfo getActionInfo(String event_name) {
        if (eventActionInfoMap != null && eventActionInfoMap.containsKey(event_name)) {
            // Returns a clone, so edits to the result are not stored unless passed back through
            // setEventActionInfo.
            return (ActionInfo) (((ActionInfo) eventActionInfoMap.get(event_name)).clone());
        } else {
            return null;
        }
    }

    public boolean setEventActionInfo(String event_name, ActionInfo ai) {
        if (eventActionInfoMap == null) {
            eventActionInfoMap = new HashMap();
        }

        // Stores a clone so the caller's object stays detached. This replaces any existing entry
        // for the event, and ai must be non-null.
        ai = (ActionInfo) (ai.clone());
        eventActionInfoMap.put(event_name, ai);

        return true;
    }

    public boolean removeEvent(String event_name) {
        if (eventActionInfoMap != null && eventActionInfoMap.containsKey(event_name)) {
            ((ActionInfo) (eventActionInfoMap.get(event_name))).clearProfileResource();
            eventActionInfoMap.remove(event_name);
            // Reverts to null when the last event is removed, matching the parse convention.
            if (eventActionInfoMap.size() == 0) {
                eventActionInfoMap = null;
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean changeActionInfo(String event_name, String param_name, String param_value) {
        // Edits the stored ActionInfo in place. An unknown event returns false and is not created.
        if (eventActionInfoMap != null && eventActionInfoMap.containsKey(event_name)) {
            ((ActionInfo) (eventActionInfoMap.get(event_name))).updateActionInfo(param_name,
                    param_value);
            return true;
        }

        return false;

    }

    public boolean getBackgroundData() {
        return backgroundDataEnable;
    }

    public boolean getBackgroundLocation() {
        return backgroundLocationEnable;
    }

    public boolean getKeyguardNotification() {
        return keyguardNotificationEnable;
    }

    /**
     * Build the JSON form of this group.
     * 
     * @return null : failed obj:JSONObject
     */
    public JSONObject getJSONObject() {
        // Returns null for a negative id.
        if (!isValidGroup()) {
            Log.e(TAG, "getJSONObject, Invalid groupId: " + groupId);
            return null;
        }

        JSONObject obj = null;
        if(groupType == 0) {
            // Type 0 returns the stored raw object as it is.
            obj = groupObj;
        } else {
            if (isSystemGroup()) {
                // System groups write into the stored object in place. Keys not written here
                // survive, and the caller receives the same object the group holds.
                obj = groupObj;
            } else {
                obj = new JSONObject();
            }

            try {
                obj.put("group_id", Integer.toString(groupId));
                obj.put("group_type", Integer.toString(groupType));
                obj.put("group_name", groupName);

                /** save app-list */
                JSONArray jsonAppArray = new JSONArray();
                JSONObject jsonAppObj = null;
                if (appList != null) {
                    for (String packName : (List<String>) appList) {
                        jsonAppObj = new JSONObject();
                        jsonAppObj.put("package_name", packName);
                        jsonAppArray.put(jsonAppObj);
                    }
                }
                // A null or empty list is written as an empty array.
                obj.put("app_list", jsonAppArray);

                /** save event-action list */
                JSONArray jsonEventArray = new JSONArray();
                JSONObject jsonEventObj = null;
                if (eventActionInfoMap != null) {

                    // For example, a map with foreground_change and full_screen_enter writes
                    // foreground_change, full_screen_enter and full_screen_exit, where the last
                    // one carries the foreground_change actions. The order follows HashMap
                    // iteration.
                    for (String eventName : (Set<String>) eventActionInfoMap.keySet()) {

                        jsonEventObj = new JSONObject();

                        /*** Add full_screen_exit & stop_charging event in JSON obj ***/
                        String tempEvent = null;
                        // Each enter event is followed by its exit or stop counterpart when
                        // foreground_change is present, reversing the skip made when parsing.
                        if (eventName.equals("full_screen_enter"))
                            tempEvent = "full_screen_exit";
                        else if (eventName.equals("start_charging"))
                            tempEvent = "stop_charging";
                        else
                            tempEvent = null;

                        jsonEventObj.put("event_name", eventName);
                        jsonEventObj.put("action_list", ((ActionInfo) eventActionInfoMap
                                .get(eventName)).getJSONArray());
                        jsonEventArray.put(jsonEventObj);

                        if (tempEvent != null
                                && eventActionInfoMap.get("foreground_change") != null) {
                            jsonEventObj = new JSONObject();
                            jsonEventObj.put("event_name", tempEvent);
                            jsonEventObj.put("action_list", ((ActionInfo) eventActionInfoMap
                                    .get("foreground_change")).getJSONArray());
                            jsonEventArray.put(jsonEventObj);
                        }
                    }
                }
                obj.put("event_actions", jsonEventArray);
            } catch (JSONException e) {
                // A failure resets the whole group, so later calls return null because the id is
                // invalid.
                initDefaultVariable();
                Log.e(TAG, "getJSONObject JSONException e:" + e.getMessage());
                obj = null;
            }
        }
        return obj;
    }

}
