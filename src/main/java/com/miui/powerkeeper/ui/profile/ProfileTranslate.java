package com.miui.powerkeeper.ui.profile;

import android.content.Context;

import com.miui.powerkeeper.R;

import java.util.HashMap;

/**
 * Display texts for the profile's own names: the system groups' names and the actions'
 * parameters. The arrays group_name / action_param hold the names ("action:param" for a
 * parameter) and the *_translate arrays the texts in the same order. A name without a text is
 * shown as it is.
 */
public class ProfileTranslate {
    private static ProfileTranslate sInstance;

    private final HashMap<String, String> mGroupNames = new HashMap<String, String>();
    private final HashMap<String, String> mActionParams = new HashMap<String, String>();

    private ProfileTranslate(Context context) {
        put(mGroupNames, context.getResources().getStringArray(R.array.group_name),
                context.getResources().getStringArray(R.array.group_name_translate));
        put(mActionParams, context.getResources().getStringArray(R.array.action_param),
                context.getResources().getStringArray(R.array.action_param_translate));
    }

    private static void put(HashMap<String, String> map, String[] names, String[] texts) {
        for (int i = 0; i < names.length && i < texts.length; i++) {
            map.put(names[i], texts[i]);
        }
    }

    public static synchronized ProfileTranslate getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ProfileTranslate(context.getApplicationContext());
        }
        return sInstance;
    }

    public String getGroupName(String groupName) {
        String text = mGroupNames.get(groupName);
        return text != null ? text : groupName;
    }

    public String getActionParam(String actionName, String param) {
        String text = mActionParams.get(actionName + ":" + param);
        return text != null ? text : param;
    }

    /**
     * The texts of the given parameters of one action, in the same order; null for null.
     */
    public CharSequence[] getActionParamTextArray(String actionName, CharSequence[] params) {
        if (params == null) {
            return null;
        }
        CharSequence[] texts = new CharSequence[params.length];
        for (int i = 0; i < params.length; i++) {
            texts[i] = getActionParam(actionName, params[i].toString());
        }
        return texts;
    }
}
