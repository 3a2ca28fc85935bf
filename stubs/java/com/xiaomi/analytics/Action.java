// Stand-in for the analytics SDK's com.xiaomi.analytics.Action: one event's parameters.
package com.xiaomi.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class Action {
    /** The parameters added, in a JSON object. */
    public final JSONObject mParams = new JSONObject();

    private Action put(String key, Object value) {
        try {
            mParams.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    public Action addParam(String key, String value) {
        return put(key, value);
    }

    public Action addParam(String key, int value) {
        return put(key, value);
    }

    public Action addParam(String key, long value) {
        return put(key, value);
    }

    public Action addParam(String key, JSONObject value) {
        return put(key, value);
    }
}
