/*
 * Keeps the system's network-provider location policy in step with a minimum interval that is held
 * in SimpleSettings.Misc. On boot it applies the stored interval at once. On a "cloud_update"
 * action it first fetches a checksum from a remote endpoint. Only when that checksum differs from
 * the stored one does it download the content, save its "network_min_interval" value, and then
 * re-apply the policy. Both request URLs are a base string, taken from default shared preferences
 * or a Constants fallback, with the device type appended.
 */
package com.miui.powerkeeper.locationpolicy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.location.LocationPolicy;
import android.location.LocationPolicyManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.collect.Lists;
import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.cloudcontrol.HttpUtils;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Device;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, onHandleIntent runs on a worker thread and handles queued intents one at a
 * time, so the cloud update and the policy update never overlap within this service.
 */
public class LocationPolicyService extends IntentService {
    private static final String TAG = LocationPolicyService.class.getSimpleName();

    /**
     * These preference keys end in TAG, the simple class name, so base-URL overrides are kept
     * under keys specific to this class in the default preferences.
     */
    private static final String KEY_LOCATION_MD5_URL = "key_location_md5_url_" + TAG;
    private static final String KEY_LOCATION_CONTENT_URL = "key_location_content_url_" + TAG;
    private static final String KEY_LOCATION_LAST_DATA_MD5 = "key_location_last_data_md5_" + TAG;
    /**
     * This key lives in SimpleSettings.Misc, not in the default preferences: startCloudUpdate
     * writes it and setLocationPolicy reads it.
     */
    private static final String KEY_NETWORK_MIN_INTERVAL = "key_network_min_interval";

    public LocationPolicyService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Any action other than these two is ignored.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            setLocationPolicy(this);
        } else if (action.equals("cloud_update")) {
            // The policy is re-applied only after a new interval has been stored; a matching
            // checksum, an empty response or a parse failure leaves the current policies as they
            // are.
            if (startCloudUpdate(this)) {
                setLocationPolicy(this);
            }
        }

    }

    private boolean startCloudUpdate(Context context) {
        Log.i(TAG, "startCloudUpdate");
        boolean isSuccess = false;

        // The URL is the stored base, or Constants.CLOUD_LOCATION_MD5_URL when none is stored,
        // followed by the device type string.
        String url = getString(context, KEY_LOCATION_MD5_URL, Constants.CLOUD_LOCATION_MD5_URL) + Device.getInstance().getType(this);
        String response = HttpUtils.httpGet(url, "APP_ID_PLACEHOLDER");
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String data = jsonObject.getString("data");
                String lastMd5 = getString(context, KEY_LOCATION_LAST_DATA_MD5, "");
                // The comparison ignores case, and a match skips the second request entirely, so
                // isSuccess stays false.
                if (lastMd5.equalsIgnoreCase(data)) {
                    Log.i(TAG, "No need to get remote data: " + data);
                } else {
                    url = getString(context, KEY_LOCATION_CONTENT_URL, Constants.CLOUD_LOCATION_CONTENT_URL) + Device.getInstance().getType(context);
                    response = HttpUtils.httpGet(url, "APP_ID_PLACEHOLDER");
                    if (response != null && !response.isEmpty()) {
                        Log.i(TAG, "Receive remote data succeed");

                        // The payload is wrapped twice: the outer object's "data" field is itself
                        // a JSON string, parsed again below, e.g.
                        // {"data":"{\"network_min_interval\":\"60000\"}"}.
                        jsonObject = new JSONObject(response);
                        data = jsonObject.getString("data");

                        jsonObject = new JSONObject(data);

                        // A missing field makes getString throw a JSONException, which is caught
                        // below, so nothing is stored and false is returned.
                        String networkMinInterval = jsonObject.getString("network_min_interval");
                        SimpleSettings.Misc.putString(context, KEY_NETWORK_MIN_INTERVAL, networkMinInterval);

                        isSuccess = true;
                    }

                }
            } catch (JSONException ex) {
                Log.e(TAG, "startCloudUpdate", ex);
            } catch (Exception e) {
                Log.e(TAG, "startCloudUpdate", e);
            }
        }

        return isSuccess;
    }


    private void setLocationPolicy(Context context) {
        try {
            // The stored string is parsed as an int, or "0" is used when nothing is stored; a
            // non-numeric value throws and is caught at the end, so no policies are changed.
            LocationPolicy locationPolicy = LocationPolicy.getLocationPolicy(
                    LocationManager.NETWORK_PROVIDER,
                    Integer.parseInt(SimpleSettings.Misc.getString(context, KEY_NETWORK_MIN_INTERVAL, "0"))
            );
            // Existing policies that match the network provider are dropped and all others are
            // kept, so after the new one is appended the list holds exactly one network policy.
            LocationPolicy[] locationPolicyArray = LocationPolicyManager.from(context).getLocationPolicies();
            List<LocationPolicy> list = Lists.newArrayList();
            list.clear();
            if (locationPolicyArray != null) {
                for (LocationPolicy lp : locationPolicyArray) {
                    if (!lp.matches(LocationManager.NETWORK_PROVIDER)) {
                        list.add(lp);
                    }
                }
            }
            list.add(locationPolicy);
            locationPolicyArray = list.toArray(new LocationPolicy[list.size()]);
            // The whole policy array is replaced in a single call, not updated entry by entry.
            LocationPolicyManager.from(context).setLocationPolicies(locationPolicyArray);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The value is read from the app's default SharedPreferences, where the URL overrides and the
     * last checksum are kept.
     */
    private static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    private static void saveString(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }
}
