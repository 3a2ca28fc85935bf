// Stand-in for the vendor settings search framework's com.miui.internal.search.SettingsTree: one node of the settings search index.
package com.miui.internal.search;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A node is built from its JSON item; its columns are the item's fields. A status of 0 hides the
 * node from search; the base status is 1 (shown).
 */
public class SettingsTree {
    protected final Context mContext;
    private final JSONObject mItem;
    private final List<SettingsTree> mSons = new ArrayList<>();

    protected SettingsTree(Context context, JSONObject item, SettingsTree parent, boolean dedup) {
        mContext = context;
        mItem = item;
    }

    public static SettingsTree newInstance(Context context, JSONObject item, SettingsTree parent) {
        return new SettingsTree(context, item, parent, false);
    }

    public String getColumnValue(String column) {
        return mItem.has(column) ? mItem.optString(column) : null;
    }

    public Intent getIntent() {
        JSONObject json = mItem.optJSONObject("intent");
        if (json == null) {
            return null;
        }
        Intent intent = new Intent(json.optString("action", null));
        String pkg = json.optString("package", null);
        String cls = json.optString("class", null);
        if (pkg != null && cls != null) {
            intent.setClassName(pkg, cls);
        } else if (pkg != null) {
            intent.setPackage(pkg);
        }
        return intent;
    }

    public void addSon(SettingsTree son) {
        mSons.add(son);
    }

    public boolean initialize() {
        for (SettingsTree son : mSons) {
            son.initialize();
        }
        return true;
    }

    protected int getStatus() {
        return 1;
    }
}
