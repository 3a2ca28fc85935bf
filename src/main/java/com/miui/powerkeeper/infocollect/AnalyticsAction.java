/*
 * Pairs a configuration key with an analytics Action, assembled through the nested builder. The
 * builder starts from a new custom action. If it was given a sub key, every added parameter goes
 * into one JSON object, and build() attaches that object to the action under the sub key. Without
 * a sub key, parameters go straight onto the action. AnalyticsManager later uses the key to pick
 * the tracker that records the action.
 */
package com.miui.powerkeeper.infocollect;

import android.util.Log;

import com.xiaomi.analytics.Action;
import com.xiaomi.analytics.Actions;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsAction {
    static final String TAG = AnalyticsAction.class.getSimpleName();
    private Action mAction;
    private String mKey;

    /**
     * Package-private, so outside this package instances come only from
     * AnalyticsActionBuilder.build().
     */
    AnalyticsAction(String key, Action action) {
        mKey = key;
        mAction = action;
    }

    public String getKey() {
        return mKey;
    }

    public Action getAction() {
        return mAction;
    }

    /**
     * Which mode the builder is in is fixed at construction: a non-null mSubKey routes every
     * addParam call into mJObj instead of the action.
     */
    public static class AnalyticsActionBuilder {
        private Action mBuilderAction;
        private String mConfigKey;
        private JSONObject mJObj;
        private String mSubKey;

        public AnalyticsActionBuilder(String configKey) {
            mConfigKey = configKey;
            mBuilderAction = Actions.newCustomAction();
        }

        /**
         * The sub-key mode needs mJObj, so it is created only here; mJObj stays null in the
         * single-argument constructor because nothing reads it when mSubKey is null.
         */
        public AnalyticsActionBuilder(String configKey, String subKey) {
            this(configKey);
            mSubKey = subKey;
            mJObj = new JSONObject();
        }

        public AnalyticsAction build() {
            if (mSubKey != null) {
                // The whole JSON object becomes a single parameter named by the sub key, and the
                // action returned by addParam is what gets wrapped.
                return new AnalyticsAction(mConfigKey, mBuilderAction.addParam(mSubKey, mJObj));
            }
            return new AnalyticsAction(mConfigKey, mBuilderAction);
        }

        public AnalyticsActionBuilder addParam(String key, JSONObject value) {
            if (mSubKey != null) {
                try {
                    // putOpt skips the entry when the key or value is null; a JSONException is
                    // only logged, so a failed parameter is dropped while the builder keeps going.
                    mJObj.putOpt(key, value);
                } catch (JSONException e) {
                    Log.e(AnalyticsAction.TAG, "", e);
                }
            } else {
                mBuilderAction.addParam(key, value);
            }
            return this;
        }

        public AnalyticsActionBuilder addParam(String key, boolean value) {
            if (mSubKey != null) {
                try {
                    mJObj.put(key, value);
                } catch (JSONException e) {
                    Log.e(AnalyticsAction.TAG, "", e);
                }
            } else {
                // Booleans reach the action as the strings "true" or "false", while in sub-key
                // mode they stay JSON booleans.
                mBuilderAction.addParam(key, value ? "true" : "false");
            }
            return this;
        }

        public AnalyticsActionBuilder addParam(String key, int value) {
            if (mSubKey != null) {
                try {
                    mJObj.put(key, value);
                } catch (JSONException e) {
                    Log.e(AnalyticsAction.TAG, "", e);
                }
            } else {
                mBuilderAction.addParam(key, value);
            }
            return this;
        }

        public AnalyticsActionBuilder addParam(String key, long value) {
            if (mSubKey != null) {
                try {
                    mJObj.put(key, value);
                } catch (JSONException e) {
                    Log.e(AnalyticsAction.TAG, "", e);
                }
            } else {
                mBuilderAction.addParam(key, value);
            }
            return this;
        }

        public AnalyticsActionBuilder addParam(String key, String value) {
            if (mSubKey != null) {
                try {
                    // As with the JSONObject overload, a null String value is silently left out of
                    // the nested object.
                    mJObj.putOpt(key, value);
                } catch (JSONException e) {
                    Log.e(AnalyticsAction.TAG, "", e);
                }
            } else {
                mBuilderAction.addParam(key, value);
            }
            return this;
        }
    }
}
