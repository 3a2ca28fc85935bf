// Stand-in for the vendor settings search framework's com.miui.internal.search.TinyIntent: an intent as JSON.
package com.miui.internal.search;

import org.json.JSONException;
import org.json.JSONObject;

public class TinyIntent {
    private String mAction;

    public TinyIntent setAction(String action) {
        mAction = action;
        return this;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (mAction != null) {
            json.put("action", mAction);
        }
        return json;
    }
}
