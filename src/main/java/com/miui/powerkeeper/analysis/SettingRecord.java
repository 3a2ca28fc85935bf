/*
 * Collects a snapshot of power-saving settings and uploads it as one Analytics custom event.
 * startRecord reads the thermal choice, sleep mode, smart-save configuration, per-app background
 * controls and preload state into fields, then marks recording active. endRecord builds the JSON
 * through toJson and uploads it, once per startRecord. Each toJson call also reads and zeroes the
 * stored wireless charging count.
 */
package com.miui.powerkeeper.analysis;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.provider.UserConfigureHelper;
import com.miui.powerkeeper.utils.SharedPrefUtil;
import com.miui.powerkeeper.utils.Utils;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.LogEvent;
import com.xiaomi.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingRecord {

	private static String TAG = "AnalysisUpload";
	private static final String ANALYTICS_POWERKEEPER_SETTING_KEY = "powerkeeper_setting";
	private String ANALYSIS_KEY_FEATURE = "fea";
	private String ANALYSIS_KEY_THERMAL_CONFIG = "thermal";
	private String ANALYSIS_KEY_SLEEP_MODE = "sleep";
	private String ANALYSIS_KEY_APP_INTELLIGENT_SAVE_POWER = "smart_save";
	private String ANALYSIS_KEY_APP_DESIGN = "user_appl";
	private String ANALYSIS_KEY_WIRELESS_CHARGING = "wireless_charging";
	private String ANALYSIS_KEY_APP_PRELOAD = "preload";

	private String mThermalConfig;
	private String mSleepMode;
	private String mIntelligentSavePower;
	private boolean mAppPreloadConfig = false;
	private ArrayList<JSONObject> userConfigJSONObjectList;
	private Context mContext;
	private boolean mInRecording = false;

	public SettingRecord(Context context) {
		mContext = context;
	}

	/**
	 * Skips null values and empty strings and ignores JSON errors, so a missing field leaves its
	 * key out.
	 */
	private void addJsonObject(JSONObject root, String key, Object value) {
		if (root != null && value != null) {
			if (value instanceof String) {
				if (!((String) value).isEmpty()) {
					try {
						root.put(key, value);
					} catch (JSONException e) {
					}
				}
			} else {
				try {
					root.put(key, value);
				} catch (JSONException e) {
				}
			}
		}
	}

	/**
	 * Returns the saved count and resets it to 0; no write happens when it is already 0.
	 */
	private int getAndClearWirelessChargingCount() {
		int wirelessCharging = 0;
		SharedPrefUtil spu = SharedPrefUtil.getInstance(mContext);
		wirelessCharging = spu.getIntValue(
				"pref_wireless_charging_count", 0);
		if (wirelessCharging != 0) {
			spu.save("pref_wireless_charging_count", 0);
		}
		return wirelessCharging;
	}

	private void getAppPreloadConfig() {
        // Reads the preload setting for user 0; any non-zero value counts as enabled.
        mAppPreloadConfig = Settings.System.getIntForUser(mContext.getContentResolver(), "ai_preload_user_state", 0, 0) != 0;
        Log.d(TAG, "getAppPreloadConfig---->" + mAppPreloadConfig);
	}

	private void getIntelligentSavePowerConfig() {
		mIntelligentSavePower = GlobalFeatureConfigureHelper.getUserConfigure(mContext);
		Log.d(TAG, "getIntelligentSavePowerConfig---->" + mIntelligentSavePower);
	}

	private void getThermalConfig() {
		String selcResult = SimpleSettings.Misc.getString(mContext,
            "key_thermal_configure", "default");
		Log.d(TAG, "selcResult------>" + selcResult);
		String clickTag = SimpleSettings.Misc.getString(mContext,
            "key_is_click_thermal_switch",
            "false");
		Log.d(TAG, "clickTag------>" + clickTag);
		// Maps the thermal setting to a code: a non-default choice gives 1, and default gives -1
		// if the switch was clicked, else 0.
		if (selcResult.equals("default")) {
			if (clickTag.equals("true")) {
				mThermalConfig = "-1";
			} else {
				mThermalConfig = "0";
			}
		} else {
			mThermalConfig = "1";
		}
		Log.d(TAG, "getThermalConfig---->" + mThermalConfig);
	}

    private void getUserAppList() {
		List<UserConfigureHelper> appConfigList = UserConfigureHelper.createFromTable(mContext);
        userConfigJSONObjectList = new ArrayList<JSONObject>();
		// A JSON error ends the loop and keeps the entries added so far.
		try {
			for (int i = 0; i < appConfigList.size(); i++) {
				appConfigList.get(i).getPackageName();
				// Apps on miuiAuto are left out; e.g. three apps with one on miuiAuto give two
				// entries.
				if ( ! "miuiAuto".equals(appConfigList.get(i).getBgControl())) {
					JSONObject appObject = new JSONObject();
					appObject.put("pkg", appConfigList.get(i).getPackageName());
					appObject.put("bgCtl",appConfigList.get(i).getBgControl());
					userConfigJSONObjectList.add(appObject);
					Log.d(TAG, "appObject---->" + appConfigList.get(i).getPackageName()+ "---"+ appConfigList.get(i).getBgControl());
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, "getUserAppList---->" + e);
		}
	}

	private void uploadRecord() {
        // With upload control value 8 refused, toJson is never called, so the wireless charging
        // count stays stored.
        if (!Utils.canUploadAnalytics(mContext, 8)) {
            Log.d(TAG, "not record analytics");
            return;
        }
        Analytics analytics = Analytics.getInstance(mContext);
        if (analytics == null) {
            return;
        }
        Tracker tracker = analytics.getTracker(ANALYTICS_POWERKEEPER_SETTING_KEY);
        if (tracker == null) {
            return;
        }
        Log.d(TAG, "record");
        tracker.track(
                Actions.newCustomAction().addParam("info", toJson()),
                LogEvent.IdType.TYPE_GUID);
	}

	public void endRecord() {
		// Nothing is uploaded without a prior startRecord; the flag is cleared even when the
		// upload returns early.
		if (mInRecording) {
			uploadRecord();
			mInRecording = false;
		}
	}

	public void startRecord() {
		mInRecording = true;
		getThermalConfig();
		mSleepMode = Utils.isSleepModeEnabled(mContext) ? "on" : "off";
		getIntelligentSavePowerConfig();
		getUserAppList();
		getAppPreloadConfig();
	}

	public JSONObject toJson() {

		JSONObject root = new JSONObject();
		try {
			JSONObject featureJson = new JSONObject();
			featureJson.put(ANALYSIS_KEY_THERMAL_CONFIG, mThermalConfig);
			featureJson.put(ANALYSIS_KEY_SLEEP_MODE, mSleepMode);
			featureJson.put(ANALYSIS_KEY_APP_INTELLIGENT_SAVE_POWER,mIntelligentSavePower);
			featureJson.put(ANALYSIS_KEY_APP_PRELOAD, mAppPreloadConfig);
			// Reading the count here clears it, so each toJson call takes the stored value.
			int chargingCount = getAndClearWirelessChargingCount();
			featureJson.put(ANALYSIS_KEY_WIRELESS_CHARGING, chargingCount);
			addJsonObject(root, ANALYSIS_KEY_FEATURE, featureJson);
			// The user_appl key is added only after getUserAppList has run; before that the list
			// is null and the key is left out.
			addJsonObject(root, ANALYSIS_KEY_APP_DESIGN, userConfigJSONObjectList == null
					? null : new JSONArray(userConfigJSONObjectList));
			Log.d(TAG, "toJson()---->" + root.toString());
		} catch (JSONException e) {
		}
		return root;
	}
}
