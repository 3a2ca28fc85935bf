package com.miui.powerkeeper.cloudcontrol;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import cloud.CloudObserver;

import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.perfengine.PeCloudUpdate;
import com.miui.powerkeeper.perfshielder.PerfshielderCloudUpdate;
import com.miui.powerkeeper.provider.BroadcastManageCloudAppConfigure;
import com.miui.powerkeeper.provider.CloudAppConfigure;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.SharedPrefUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The local side of the cloud update: server addresses, the md5 and time of the last update,
 * and writing what the cloud sent to the configure provider.
 */
public class LocalUpdateUtils {
    private static final String TAG = "LocalUpdateUtils";

    private static final String KEY_UUID = "key_cloud_uuid";

    /**
     * The services that fetch their own cloud data on the cloud_update action.
     */
    private static final String[] CLOUD_UPDATE_SERVICES = {
            "com.miui.powerkeeper.PowerKeeperBackgroundService",
            "com.miui.powerkeeper.broadcastControl.BroadcastManageService",
            "com.miui.powerkeeper.locationpolicy.LocationPolicyService",
            "com.miui.powerkeeper.pushaligpolicy.PushHBAligPolicyService",
    };

    /**
     * A URL on Constants.CLOUD_SERVER moved to the server that SimpleSettings
     * cloud_current_enviroment names (CloudInfoActivity sets it); unchanged when that is unset
     * or there is no context yet.
     */
    public static String onCurrentServer(Context context, String url) {
        if (context == null) {
            return url;
        }
        String server = SimpleSettings.Misc.getString(context, "cloud_current_enviroment", "");
        if (!TextUtils.isEmpty(server) && url != null && url.startsWith(Constants.CLOUD_SERVER)) {
            return server + url.substring(Constants.CLOUD_SERVER.length());
        }
        return url;
    }

    /**
     * The address stored under key (the POWERKEEPER_CLOUD_TEST extras), else defaultUrl.
     */
    public static String getURL(Context context, String key, String defaultUrl) {
        return SharedPrefUtil.getInstance(context).getStringValue(key, defaultUrl);
    }

    public static void putURL(Context context, String key, String url) {
        SharedPrefUtil.getInstance(context).setStringValue(key, url);
    }

    public static boolean isLocalDataOld(Context context, String remoteDataMd5) {
        String lastMd5 = SharedPrefUtil.getInstance(context).getStringValue(Constants.LAST_DATA_MD5, "");
        return !lastMd5.equalsIgnoreCase(remoteDataMd5);
    }

    public static void saveLastDataMD5(Context context, String md5) {
        SharedPrefUtil.getInstance(context).setStringValue(Constants.LAST_DATA_MD5, md5);
    }

    public static void saveLastUpdateTime(Context context) {
        SharedPrefUtil.getInstance(context).setLongValue(Constants.LAST_UPDATE_TIME, System.currentTimeMillis());
    }

    /**
     * The local time of the last update, or null when there was none.
     */
    public static String getLastUpdateTime(Context context) {
        long time = SharedPrefUtil.getInstance(context).getLongValue(Constants.LAST_UPDATE_TIME, 0);
        if (time <= 0) {
            return null;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    public static boolean hasSuccessfulCloudSync(Context context) {
        return SharedPrefUtil.getInstance(context).getLongValue(Constants.LAST_UPDATE_TIME, 0) > 0;
    }

    /**
     * True when the build differs from the one of the last sync (setLastBuildVersion).
     */
    public static boolean isOtaUpgrade(Context context) {
        String last = SharedPrefUtil.getInstance(context).getStringValue(Constants.KEY_BUILD_VERSION, null);
        return last != null && !last.equals(Build.FINGERPRINT);
    }

    public static void setLastBuildVersion(Context context) {
        SharedPrefUtil.getInstance(context).setStringValue(Constants.KEY_BUILD_VERSION, Build.FINGERPRINT);
    }

    /**
     * Only the newer cloud server answers uuid/upid queries; it is used unless the current
     * server was switched (cloud_current_enviroment is read by getURL callers).
     */
    public static boolean useNewCloudControl() {
        return true;
    }

    public static String getUUID(Context context) {
        SharedPrefUtil prefs = SharedPrefUtil.getInstance(context);
        String uuid = prefs.getStringValue(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.setStringValue(KEY_UUID, uuid);
        }
        return uuid;
    }

    /**
     * The profile id last received under key; "0" asks for any profile when force is set or
     * none came yet.
     */
    public static String getUPID(Context context, String key, boolean force) {
        return force ? "0" : SharedPrefUtil.getInstance(context).getStringValue(key, "0");
    }

    public static void storeUPID(Context context, String key, String upid) {
        SharedPrefUtil.getInstance(context).setStringValue(key, upid);
    }

    public static ContentValues getCloudAppContentValues(Context context, PowerKeeperCloudControlApp app) {
        return new ContentValues(app.values);
    }

    public static ContentValues getCloudFeatureContentValues(Context context, PowerKeeperCloudControlFeature feature) {
        return getFeatureValues(feature.name, feature.value);
    }

    /**
     * The top-level features of the hide-mode config; the hot-feedback ones go under the names
     * PowerKeeperAppConfigure reads.
     */
    public static ContentValues getGlobalCloudFeatureContentValues(Context context, String name, String value) {
        if ("hot_feedback".equals(name)) {
            name = "hotFeedbackFeature";
        } else if ("location_delay_hot".equals(name)) {
            name = "l_delay_hot";
        } else if ("kill_delay_hot".equals(name)) {
            name = "k_delay_hot";
        }
        return getFeatureValues(name, value);
    }

    private static ContentValues getFeatureValues(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        return values;
    }

    private static ContentResolver getResolver(Context context) {
        return ContextHelper.getContentResolverForUser(context, UserHandle.OWNER);
    }

    /**
     * Replaces all rows of cloudAppTable.
     */
    public static void setCloudAppRule(Context context, List cloudAppList) {
        ContentResolver resolver = getResolver(context);
        resolver.delete(CloudAppConfigure.CONTENT_URI, null, null);
        resolver.bulkInsert(CloudAppConfigure.CONTENT_URI,
                (ContentValues[]) cloudAppList.toArray(new ContentValues[cloudAppList.size()]));
    }

    public static void setCloudFeatureRule(Context context, List cloudFeatureList) {
        GlobalFeatureConfigureHelper.setCloudFeatures(context, (List<ContentValues>) cloudFeatureList);
    }

    /**
     * Replaces all rows of BcCloudAppTable.
     */
    public static void setBroadcastCloudFeatureRule(Context context, List cloudFeatureRules) {
        ContentResolver resolver = getResolver(context);
        resolver.delete(BroadcastManageCloudAppConfigure.CONTENT_URI, null, null);
        resolver.bulkInsert(BroadcastManageCloudAppConfigure.CONTENT_URI,
                (ContentValues[]) cloudFeatureRules.toArray(new ContentValues[cloudFeatureRules.size()]));
    }

    /**
     * Starts every cloud updater: the services on the cloud_update action, the perf-engine and
     * perfshielder updaters and CloudObserver; force asks them for the newest data whatever they hold.
     */
    public static void startCloudSyncData(Context context, boolean force) {
        Log.i(TAG, "startCloudSyncData, force: " + force);
        for (String service : CLOUD_UPDATE_SERVICES) {
            Intent intent = new Intent(Constants.CLOUD_UPDATE);
            intent.setClassName(context, service);
            context.startServiceAsUser(intent, UserHandle.OWNER);
        }
        PeCloudUpdate.startUpdate(context, force);
        PerfshielderCloudUpdate.startCloudUpdate(context, force);
        CloudObserver.getInstance().startCloudUpdate(context, force);
    }
}
