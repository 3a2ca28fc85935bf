// Stand-in for the OneTrack SDK's com.xiaomi.onetrack.DataConverter.
package com.xiaomi.onetrack;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataConverter {
    /** The object's top-level fields as a map; nested objects and arrays stay JSON values. */
    public static Map<String, Object> fromJson(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.opt(key));
            }
        }
        return map;
    }
}
