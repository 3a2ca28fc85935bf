/*
 * Fetches a profile of numbered configs from the cloud server, stores each config as a JSON string
 * in SimpleSettings, and posts it to the callbacks registered for that number. startCloudUpdate
 * builds the request and passes a 200 reply to onCloudProfile. Only after that does it store the
 * reply's upid, so a reply whose profile fails to parse leaves the old upid in place. Callbacks
 * live in a SparseArray of lists that is locked on itself. Readers skip that state and parse the
 * stored string again on every call; the many getters and checks are plain aliases of getCloudData
 * and hasConfig.
 */
package cloud;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.cloudcontrol.HttpUtils;
import com.miui.powerkeeper.cloudcontrol.LocalUpdateUtils;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Device;
import com.miui.powerkeeper.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The cloud configs of the newer cloud server (regionName cloud_observer), one JSON object per
 * CloudConfigKeys key. Each is kept in SimpleSettings Misc ("cloud_observer_<key>"), and the
 * callbacks of a key hear every new config on the background thread.
 */
public class CloudObserver {
    private static final String TAG = "CloudObserver";
    /**
     * Name under which LocalUpdateUtils reads and stores the last upid of this region.
     */
    private static final String UPID_KEY = "cloud_observer_upid";

    public interface CloudChangeCallback {
        void onChanged(JSONObject cloudData);
    }

    /**
     * Created on first use inside the class lock that getInstance holds.
     */
    private static CloudObserver sInstance;

    /**
     * Maps each key to its callbacks in registration order. Access is guarded by synchronizing on
     * this array, and a callback registered twice stays in the list twice.
     */
    private final SparseArray<List<CloudChangeCallback>> mCallbacks = new SparseArray<>();

    public static synchronized CloudObserver getInstance() {
        if (sInstance == null) {
            sInstance = new CloudObserver();
        }
        return sInstance;
    }

    /**
     * For example, key 12 gives "cloud_observer_12".
     */
    private static String settingName(int key) {
        return "cloud_observer_" + key;
    }

    /**
     * The config of key, or null when the cloud gave none.
     */
    public JSONObject getCloudData(int key) {
        // Reads through Utils.APP_CONTEXT, not a caller's context. Each call builds a new
        // JSONObject, so a caller may change the result without touching what is stored.
        String json = SimpleSettings.Misc.getString(Utils.APP_CONTEXT, settingName(key));
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            Log.e(TAG, "getCloudData " + key, e);
            return null;
        }
    }

    /**
     * This getter and the four below it return exactly what getCloudData returns.
     */
    public JSONObject getConfig(int key) {
        return getCloudData(key);
    }

    public JSONObject getJsonConfig(int key) {
        return getCloudData(key);
    }

    public JSONObject getConfigObject(int key) {
        return getCloudData(key);
    }

    public JSONObject getObject(int key) {
        return getCloudData(key);
    }

    public JSONObject getCloudConfig(int key) {
        return getCloudData(key);
    }

    /**
     * True only when a config is stored and parses. isConfigEnabled and the other checks below
     * only test presence; none of them reads any flag inside the config.
     */
    public boolean hasConfig(int key) {
        return getCloudData(key) != null;
    }

    public boolean hasKey(int key) {
        return hasConfig(key);
    }

    public boolean isConfigValid(int key) {
        return hasConfig(key);
    }

    public boolean isConfigAvailable(int key) {
        return hasConfig(key);
    }

    public boolean isConfigEnabled(int key) {
        return hasConfig(key);
    }

    public boolean isNewCloudConfigured(int key) {
        return hasConfig(key);
    }

    /**
     * The list is created on the first registration of a key. Duplicates are not filtered, so a
     * callback registered twice is called twice per change.
     */
    public void registerCallback(int key, CloudChangeCallback callback) {
        synchronized (mCallbacks) {
            List<CloudChangeCallback> list = mCallbacks.get(key);
            if (list == null) {
                list = new ArrayList<>();
                mCallbacks.put(key, list);
            }
            list.add(callback);
        }
    }

    public void registerObserver(int key, CloudChangeCallback callback) {
        registerCallback(key, callback);
    }

    /**
     * True once a callback listens to key.
     */
    public boolean isObserving(int key) {
        synchronized (mCallbacks) {
            List<CloudChangeCallback> list = mCallbacks.get(key);
            return list != null && !list.isEmpty();
        }
    }

    /**
     * Keeps each config of the profile ({"<key>": {...}}) and tells that key's callbacks.
     */
    public void onCloudProfile(Context context, JSONObject profile) {
        Iterator<String> keys = profile.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            // optJSONObject gives null for a member that is not an object. Such a member is
            // skipped, but only after its name has passed the number check.
            final JSONObject config = profile.optJSONObject(name);
            final int key;
            try {
                // Any integer name is accepted, not only the CloudConfigKeys values: "12" gives
                // key 12, while "misc" is logged and skipped.
                key = Integer.parseInt(name);
            } catch (NumberFormatException e) {
                Log.w(TAG, "unknown cloud key " + name);
                continue;
            }
            if (config == null) {
                continue;
            }
            // The config is stored before any callback is posted, so a callback that calls
            // getCloudData sees the new config.
            SimpleSettings.Misc.putString(context, settingName(key), config.toString());
            List<CloudChangeCallback> list;
            synchronized (mCallbacks) {
                // The list is copied under the lock and the posts are made from the copy, so a
                // registerCallback running at the same time cannot disturb this loop.
                list = mCallbacks.get(key) == null ? new ArrayList<>() : new ArrayList<>(mCallbacks.get(key));
            }
            Handler handler = BackgroundThread.getHandler();
            for (final CloudChangeCallback callback : list) {
                // Every callback receives the same JSONObject, so a change one callback makes is
                // seen by the others. onChanged runs later on the background thread, possibly
                // after this method has returned.
                handler.post(() -> callback.onChanged(config));
            }
        }
    }

    /**
     * Asks the newer cloud server for the configs; a reply with msgCode 200 carries the new
     * profile and its upid.
     */
    public void startCloudUpdate(Context context, boolean force) {
        // The base URL comes from LocalUpdateUtils and the query is appended straight to it. force
        // is only passed on to getUPID.
        String url = LocalUpdateUtils.getURL(context, "key_md5_url", Constants.CLOUD_NEW_SERVER)
                + "uuid=" + LocalUpdateUtils.getUUID(context)
                + "&upid=" + LocalUpdateUtils.getUPID(context, UPID_KEY, force)
                + "&regionName=cloud_observer&bucketName=cloud_observer&typeReg="
                + Device.getInstance().getType(context);
        // The reply is the return value, so this method waits for the request on the caller's
        // thread.
        String result = HttpUtils.httpGet(url, Constants.CLOUD_POWER_SID);
        // A null or empty reply ends the update quietly, with no config or upid change.
        if (result == null || result.isEmpty()) {
            return;
        }
        try {
            JSONObject root = new JSONObject(result);
            // A reply with no msgCode throws here and is logged by the catch below.
            if (root.getInt("msgCode") != 200) {
                Log.i(TAG, "no new cloud configuration, returnCode = " + root.getInt("msgCode"));
                return;
            }
            // The profile arrives as a JSON string inside the reply, so it is parsed a second
            // time.
            onCloudProfile(context, new JSONObject(root.getString("profile")));
            // Stored last, so any failure before this line keeps the old upid for the next
            // request.
            LocalUpdateUtils.storeUPID(context, UPID_KEY, root.getString("upid"));
        } catch (Exception e) {
            Log.e(TAG, "startCloudUpdate", e);
        }
    }
}
