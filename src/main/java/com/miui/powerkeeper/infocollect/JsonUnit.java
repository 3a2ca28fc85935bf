/*
 * Wraps a single-entry JSONObject built from one key and value, and flattens lists or maps of
 * these units into one keyed JSON array for dumps.
 */
package com.miui.powerkeeper.infocollect;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUnit {
    private static final String TAG = JsonUnit.class.getSimpleName();

    private JSONObject mJSONObject;

    public JsonUnit() {
        mJSONObject = new JSONObject();
    }

    /**
     * If the put throws, the error is logged and the unit holds an empty object.
     */
    public JsonUnit(String key, String value) {
        this();
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
    }

    public JsonUnit(String key, long value) {
        this();
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
    }

    public JsonUnit(String key, JSONObject value) {
        this();
        try {
            mJSONObject.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Returns the wrapped object itself, so a later change to it shows in every array that holds
     * it.
     */
    public JSONObject toJsonObject() {
        return mJSONObject;
    }

    /**
     * Casts each raw list element to JsonUnit and produces {key:[{...},{...}]}; an empty list
     * gives {key:[]}.
     */
    public static JSONObject convert2Json(String key, ArrayList infoList) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        Iterator<JsonUnit> iterator = infoList.iterator();
        while (iterator.hasNext()) {
            jsonArray.put(iterator.next().toJsonObject());
        }
        try {
            jsonObject.put(key, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Produces {key:[{pkg:[...]},...]} with one element per map key, in HashMap iteration order
     * rather than insertion order.
     */
    public static JSONObject convert2Json(String key, HashMap infoMap) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        Iterator<String> iterator = infoMap.keySet().iterator();
        while (iterator.hasNext()) {
            String pkg = iterator.next();
            jsonArray.put(convert2Json(pkg, (ArrayList) infoMap.get(pkg)));
        }
        try {
            jsonObject.put(key, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
