/*
 * Holds the actions for one profile event as a map from action name to parameter string. The map
 * can be built from a JSON array of action_name/action_param objects, filled from the
 * ProfileCapability defaults for a known event name, or edited through updateActionInfo.
 * getJSONArray writes it back in the same JSON shape and leaves out entries whose parameter is
 * null or "none". GroupInfo keeps one instance per event and hands out clones, so callers never
 * hold the stored instance.
 */
package com.miui.powerkeeper.ui.profile;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionInfo implements Cloneable{

    private static final String TAG = "ActionInfo";

    /**
     * Keys are action names and values are parameter strings. Null means no actions. The JSON
     * constructor and clearProfileResource set it to null rather than leaving an empty map, but
     * the event-name constructor can leave an empty map.
     */
    public HashMap actionMap;

    private void initDefaultVariable() {
        actionMap = null;
    }

    /**
     * After this call, getJSONArray returns an empty array and updateActionInfo starts a fresh
     * map.
     */
    public void clearProfileResource() {
        if(actionMap != null) {
            actionMap.clear();
            actionMap = null;
        }
    }

    public ActionInfo() {
        initDefaultVariable();
    }

    /**
     * @param jsonActionArray
     *            array of action_name / action_param objects, may be null
     */
    public ActionInfo(JSONArray jsonActionArray) {
        initDefaultVariable();

        if (jsonActionArray != null) {
            try {
                String action_name = null, action_param = null;

                // If an action_name appears twice, the later entry overwrites the earlier one; for
                // example, two set_lcd_mode objects keep only the second parameter.
                actionMap = new HashMap();

                for (int i = 0; i < jsonActionArray.length(); i++) {

                    action_name = jsonActionArray.getJSONObject(i).getString("action_name");
                    action_param = jsonActionArray.getJSONObject(i).getString("action_param");

                    actionMap.put(action_name, action_param);
                }

                // An empty input array gives a null map, the same as passing null.
                if (actionMap.size() == 0) {
                    actionMap = null;
                }
            } catch (JSONException e) {
                // A non-object element or a missing key discards everything parsed so far, so the
                // result is all or nothing.
                initDefaultVariable();
                Log.e(TAG, "ActionInfo:" + e.getMessage());
            }
        }
    }

    /**
     * eventName must not be null. An unrecognised event leaves an empty map, not null. If the
     * default map has no value for a name, a null value is stored, and getJSONArray later drops
     * it.
     */
    public ActionInfo(Context context, String eventName) {
        initDefaultVariable();

        actionMap = new HashMap();
        ProfileCapability pc = ProfileCapability.getInstance(context);
        if (eventName.equals("foreground_change") ||
                eventName.equals("full_screen_enter") ||
                eventName.equals("start_charging")) {

            actionMap.put("set_cpu_powermode",
                    pc.getDefaultAcionParamMap().get("set_cpu_powermode"));
            actionMap.put("set_lcd_mode",
                    pc.getDefaultAcionParamMap().get("set_lcd_mode"));

        } else if (eventName.equals("background_change")) {
            actionMap.put("set_data_connection",
                    pc.getDefaultAcionParamMap().get("set_data_connection"));
            actionMap.put("set_location",
                    pc.getDefaultAcionParamMap().get("set_location"));
            actionMap.put("set_sync_alarm",
                    pc.getDefaultAcionParamMap().get("set_sync_alarm"));
            actionMap.put("set_bg_data_delay_time",
                    pc.getDefaultAcionParamMap().get("set_bg_data_delay_time"));

        } else if (eventName.equals("idle_enter")) {
            actionMap.put("set_idle_notification",
                    pc.getDefaultAcionParamMap().get("set_idle_notification"));

            actionMap.put("set_keyguard_notification",
                    pc.getDefaultAcionParamMap().get("set_keyguard_notification"));
        }
    }

    /**
     * Convert the action info into json array structure.
     * Actions with a null or "none" parameter are skipped.
     *
     * @return JSONArray.
     */
    public JSONArray getJSONArray() {
        JSONObject jsonActionObj = null;
        JSONArray jsonActionArray = new JSONArray();

        if (actionMap != null) {
            // HashMap iteration order is unspecified, so the order of the output array can differ
            // from the input order.
            for (Object e : actionMap.keySet()) {
                jsonActionObj = new JSONObject();

                if(actionMap.get(e) == null){
                    continue;
                }else{
                    String action = (String) actionMap.get(e);
                    if(action.equals("none"))
                        continue;
                }

                try {
                    jsonActionObj.put("action_name", (String) e);
                    jsonActionObj.put("action_param", actionMap.get(e));
                } catch (JSONException ex) {
                    Log.e(TAG, "getJSONArray:" + ex.getMessage());
                    // Skips appending a half-filled object when a put fails.
                    continue;
                }
                jsonActionArray.put(jsonActionObj);
            }
        }

        return jsonActionArray;
    }

    /**
     * Creates the map on demand, and the same name overwrites. Setting a parameter to "none" keeps
     * the entry, but getJSONArray omits it.
     */
    public void updateActionInfo(String actionName, String actionParam) {
        if (actionMap == null) {
            actionMap = new HashMap();
        }
        actionMap.put(actionName, actionParam);
    }

    @Override
    public Object clone() {
        // Copies the entries into a new map, so updateActionInfo on the clone leaves the
        // original's map untouched. The key and value objects are shared. A null map stays null in
        // the clone.
        ActionInfo cloneObj = new ActionInfo();

        if (actionMap != null) {
            cloneObj.actionMap = new HashMap();
            for (Object e : actionMap.keySet()) {
                cloneObj.actionMap.put(e, actionMap.get(e));
            }
        }

        return cloneObj;
    }
}
