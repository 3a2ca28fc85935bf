/*
 * Pushes per-uid wakelock block rules, taken from a package list fetched from a cloud service,
 * into the wakelock manager interface that PowerKeeperManager supplies. startCloudUpdate fetches a
 * hash first and downloads the full content only when that hash differs from the stored one. It
 * keeps the content, hash and update time in one SharedPreferences file. Package, user and cloud
 * events post MSG_SET_WAKELOCK_POLICY to a private background handler thread. That handler
 * re-reads the stored content through getPkgTagSet and sends block or allow calls for each uid of
 * each running user, plus the XSpace user when it is running.
 */
package com.miui.powerkeeper;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.util.IndentingPrintWriter;
import com.google.android.collect.Lists;
import com.google.android.collect.Maps;
import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.cloudcontrol.HttpUtils;
import com.miui.powerkeeper.utils.Device;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WakelockPolicyManager {
    private static final String TAG = WakelockPolicyManager.class.getSimpleName();
    /**
     * SharedPreferences file name shared by getString and saveString, so every key below lives in
     * one private file.
     */
    private static final String SHARED_FILE_NAME = "wakelock_cloud";
    private static final String KEY_WAKELOCK_MD5_URL = "key_wakelock_md5_url";
    private static final String KEY_WAKELOCK_CONTENT_URL = "key_wakelock_content_url";
    private static final String KEY_WAKELOCK_LAST_DATA_MD5 = "key_wakelock_last_data_md5";
    private static final String KEY_WAKELOCK_CLOUD_UPDATE_TIME = "key_wakelock_cloud_update_time";
    private static final String KEY_WAKELOCK_CLOUD_CONTENT = "key_wakelock_cloud_content";
    private static final int MSG_SET_WAKELOCK_POLICY = 1;
    /**
     * Retry interval in milliseconds (10 s) used while the wakelock manager interface is not yet
     * available.
     */
    private static final long LOOP_DELAY_TIME = 10000;

    /**
     * Source of the wakelock manager interface and the per-user package-to-uid maps that
     * setWakelockPolicy reads.
     */
    private PowerKeeperManager mPowerKeeperManager;
    /**
     * Caller identity passed with every setWakelockBlock call, built from this class's component
     * name.
     */
    private ComponentName mUser;
    Context mContext;
    Handler mHandler;
    private UserCheckManager mUserCheckManager;
    private PowerKeeperInterface.IPackageManagerListener mPackageReceiver = new PowerKeeperInterface.IPackageManagerListener() {

        @Override
        public void onUserReadyPackageAdded(int userId, Map map) {
            // Any package change may add or remove uids, so the whole policy is rebuilt rather
            // than patched for one package.
            mHandler.sendEmptyMessage(MSG_SET_WAKELOCK_POLICY);
        }

        @Override
        public void onRegistered() {
        }

        @Override
        public void onPackageAdded(int userId, String packageName, int uid) {
            mHandler.sendEmptyMessage(MSG_SET_WAKELOCK_POLICY);
        }

        @Override
        public void onPackageRemoved(int userId, String packageName, int uid) {
            mHandler.sendEmptyMessage(MSG_SET_WAKELOCK_POLICY);
        }

        @Override
        public void onUidRemoved(int userId, int uid) {

        }
    };
    private PowerKeeperInterface.CloudUpdateCallback mCloudUpdateCallback;
    private PowerKeeperInterface.PackageManagerCallback mPackageManagerCallback;
    private PowerKeeperInterface.IUserStatusChangedListener mUserStatusChangedListener = new PowerKeeperInterface.IUserStatusChangedListener() {

        @Override
        public void onXSpaceStatusChange(int userId, boolean enable) {
            mHandler.sendEmptyMessage(MSG_SET_WAKELOCK_POLICY);
        }

        @Override
        public void onUserForegroundStatusChange(int userId, boolean isForeground) {
        }

        @Override
        public void onUserEnableStatusChange(int userId, boolean enable) {
        }

        @Override
        public void onUserRunningStatusChange(int userId, boolean isRunning) {
            mHandler.sendEmptyMessage(MSG_SET_WAKELOCK_POLICY);
        }
    };
    protected PowerKeeperInterface.UserStatusChangedCallback mUserStatusChangedCallback;

    /**
     * Message handling needs mHandler, so the thread and handler are created before the callbacks
     * that wrap it are built and registered.
     */
    public WakelockPolicyManager(Context context, PowerKeeperManager powerKeeperManager) {
        mContext = context;
        mPowerKeeperManager = powerKeeperManager;
        mUserCheckManager = mPowerKeeperManager.getUserCheckManager();
        mUser = new ComponentName(mContext, WakelockPolicyManager.class);
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Handler.Callback cb = new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                return onMessageHandler(msg);
            }
        };
        mHandler = new Handler(thread.getLooper(), cb);
        mCloudUpdateCallback = new PowerKeeperInterface.CloudUpdateCallback(mHandler, mCloudUpdateListener);
        mPackageManagerCallback = new PowerKeeperInterface.PackageManagerCallback(mHandler, mPackageReceiver);
        mUserStatusChangedCallback = new PowerKeeperInterface.UserStatusChangedCallback(mHandler,
                mUserStatusChangedListener);

        mPowerKeeperManager.registerCloudUpdateListener(mCloudUpdateCallback);
        mPowerKeeperManager.registerPackageChangedListener(mPackageManagerCallback);
        mUserCheckManager.registerUserStatusChangeListener(mUserStatusChangedCallback);
        // Applies whatever content is already stored, so rules from an earlier cloud fetch take
        // effect at startup without a network call.
        mHandler.sendEmptyMessage(MSG_SET_WAKELOCK_POLICY);
    }

    private PowerKeeperInterface.ICloudUpdateListener mCloudUpdateListener = new PowerKeeperInterface.ICloudUpdateListener() {
        @Override
        public void onCloudUpdate() {
            // Rebuilds the policy only when new content was actually saved; an unchanged hash or a
            // failed fetch leaves the applied rules alone.
            if (startCloudUpdate(mContext)) {
                mHandler.sendEmptyMessage(MSG_SET_WAKELOCK_POLICY);
            }
        }
    };

    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        IndentingPrintWriter pw = new IndentingPrintWriter(writer, "  ");
        pw.println("#######dump WakelockPolicyManager#######");
        pw.increaseIndent();
        // Lists the stored rules rather than what the wakelock manager holds, so this output
        // reflects the last saved cloud content.
        Map<String, List<String>> packageTagsMap = getPkgTagSet();
        for (String packageName : packageTagsMap.keySet()) {
            pw.print("package: " + packageName);
            List<String> tags = packageTagsMap.get(packageName);
            // An empty tag list comes from an empty "tag" field and is sent as an empty list with
            // the block call; the dump reports it as all tags blocked.
            if (tags.size() == 0) {
                pw.print(", all tags blocked");
            } else {
                pw.print(", tag:");
                for (String str : tags) {
                    pw.print(" " + str);
                }
            }
            pw.println();
        }
        String cloudUpdateTime = getString(mContext, KEY_WAKELOCK_CLOUD_UPDATE_TIME, null);
        if (cloudUpdateTime == null) {
            pw.println("None Cloud Update");
        } else {
            pw.println("CloudUpdateTime is " + cloudUpdateTime);
        }
        pw.decreaseIndent();
        pw.println("end#######dump WakelockPolicyManager#######end");
    }

    /**
     * Returning false lets the Handler run its own handleMessage as well after this callback.
     */
    final boolean onMessageHandler(Message msg) {
        switch (msg.what) {
            case MSG_SET_WAKELOCK_POLICY:
                IWakelockManager wakelockManager = mPowerKeeperManager.getWakelockManagerInterface();
                if (wakelockManager == null) {
                    // Keeps polling every LOOP_DELAY_TIME until the interface appears, and nothing
                    // is applied in the meantime.
                    mHandler.sendEmptyMessageDelayed(MSG_SET_WAKELOCK_POLICY, LOOP_DELAY_TIME);
                    break;
                }
                setWakelockPolicy(wakelockManager);
                break;
        }
        return false;
    }

    /**
     * Returns true only when new content has been parsed and saved; any network, empty-response or
     * JSON failure returns false with the stored data unchanged.
     */
    final boolean startCloudUpdate(Context context) {
        Log.i(TAG, "startCloudUpdate");
        boolean update = false;

        // The stored URL overrides the built-in default, and the device type is appended so each
        // device type gets its own data.
        String remoteUrl = getString(context, KEY_WAKELOCK_MD5_URL, Constants.CLOUD_WAKELOCK_MD5_URL);
        remoteUrl += Device.getInstance().getType(mContext);
        String dataMd5 = HttpUtils.httpGet(remoteUrl, "YOUR_APP_KEY");
        if (dataMd5 == null || dataMd5.isEmpty()) {
            return update;
        }
        try {
            JSONObject obj = new JSONObject(dataMd5);
            String hash = obj.getString("data");
            // The comparison ignores case, so a stored "ab12" matches a remote "AB12" and skips
            // the download. A missing stored hash defaults to "", which a real hash never matches.
            if (getString(context, KEY_WAKELOCK_LAST_DATA_MD5, "").equalsIgnoreCase(hash)) {
                Log.i(TAG, "No need to get remote data: " + hash);
                return update;
            }

            String url = getString(context, KEY_WAKELOCK_CONTENT_URL, Constants.CLOUD_WAKELOCK_CONTENT_URL);
            url += Device.getInstance().getType(context);
            String data = HttpUtils.httpGet(url, "YOUR_APP_KEY");
            if (data == null || data.isEmpty()) {
                return update;
            }
            Log.i(TAG, "Receive remote data succeed");
            // The response's "data" field is itself a JSON string. It is parsed once here only to
            // check it; a JSONException stops the method before anything is saved.
            obj = new JSONObject(data);
            String wakelockData = obj.getString("data");
            obj = new JSONObject(wakelockData);
            saveString(context, KEY_WAKELOCK_CLOUD_CONTENT, wakelockData);

            // The hash is saved after the content, so if content saving fails the next call
            // downloads again instead of treating stale content as current.
            saveString(context, KEY_WAKELOCK_LAST_DATA_MD5, hash);
            long time = System.currentTimeMillis();
            String date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(time));
            saveString(context, KEY_WAKELOCK_CLOUD_UPDATE_TIME, date);
            update = true;

        } catch (JSONException e) {
            Log.e(TAG, "startCloudUpdate", e);
        } catch (Exception e) {
            Log.e(TAG, "startCloudUpdate", e);
        }

        return update;
    }

    /**
     * Builds the whole rule set from scratch on each call. Uids of listed packages go to blockSet
     * with their tag list, and every other uid goes to allowSet.
     */
    private void setWakelockPolicy(IWakelockManager wakelockManager) {
        Log.i(TAG, "setWakelockPolicy");
        int[] userIds = mUserCheckManager.getRunningUsers();
        SparseArray<List<String>> blockSet = new SparseArray<List<String>>();
        SparseArray<String> allowSet = new SparseArray<String>();
        Map<String, List<String>> pkgTags = getPkgTagSet();
        Set<String> packageNames = pkgTags.keySet();

        for (int i = 0; i < userIds.length; i++) {
            int userId = userIds[i];
            Map<String, Integer> maps = mPowerKeeperManager.getPackageUidsMap(userId);
            for (String pkgName : maps.keySet()) {
                Integer uid = maps.get(pkgName);
                if (packageNames.contains(pkgName)) {
                    // The SparseArray is keyed by uid, so when two listed packages share a uid the
                    // later one's tag list replaces the earlier.
                    blockSet.put(uid, pkgTags.get(pkgName));
                } else {
                    allowSet.put(uid, null);
                }
            }
        }

        // The XSpace user is handled separately, which suggests getRunningUsers may not report it.
        if (mUserCheckManager.isXSpaceRunning()) {
            int userId = mUserCheckManager.getXSpaceUserId();
            Map<String, Integer> maps = mPowerKeeperManager.getPackageUidsMap(userId);
            for (String pkgName : maps.keySet()) {
                Integer uid = maps.get(pkgName);
                if (packageNames.contains(pkgName)) {
                    blockSet.put(uid, pkgTags.get(pkgName));
                } else {
                    allowSet.put(uid, null);
                }
            }
        }

        // Allowed uids get an unblock call so that rules removed from the cloud list are lifted.
        for (int i = 0; i < allowSet.size(); i++) {
            try {
                wakelockManager.setWakelockBlock(false, mUser, allowSet.keyAt(i), null);
            } catch (Exception e) {
                Log.e(TAG, "setWakelockPolicy", e);
            }
        }
        for (int i = 0; i < blockSet.size(); i++) {
            try {
                // Each blocked uid is unblocked first so that tags dropped from its list do not
                // stay blocked. Then the current tag list is applied.
                wakelockManager.setWakelockBlock(false, mUser, blockSet.keyAt(i), null);
                wakelockManager.setWakelockBlock(true, mUser, blockSet.keyAt(i), blockSet.valueAt(i));
            } catch (Exception e) {
                Log.e(TAG, "setWakelockPolicy", e);
            }
        }

    }

    /**
     * Parses the stored content, shaped like {"wakelock":[{"pkg":...,"tag":"a:b"}]}, into a
     * package-to-tags map. A repeated pkg keeps its last entry, and a parse error returns the
     * entries read before it.
     */
    private Map<String, List<String>> getPkgTagSet() {
        Map<String, List<String>> maps = Maps.newHashMap();
        String content = getString(mContext, KEY_WAKELOCK_CLOUD_CONTENT, "");
        if (content == null || "".equals(content)) {
            return maps;
        }
        JSONObject root;
        try {
            root = new JSONObject(content);
            JSONArray wakeLockArray = root.getJSONArray("wakelock");
            for (int i = 0; i < wakeLockArray.length(); i++) {
                JSONObject obj = wakeLockArray.getJSONObject(i);
                String pkg = obj.getString("pkg");
                String tags = obj.getString("tag");
                List<String> list = getTagList(tags);
                maps.put(pkg, list);
            }
        } catch (JSONException e) {
            Log.e(TAG, "getPkgTagSet", e);
        } catch (Exception e) {
            Log.e(TAG, "getPkgTagSet", e);
        }
        return maps;
    }

    /**
     * Splits colon-separated tags. For example "a:b" gives [a, b], ":a" gives ["", a], and "a::"
     * gives [a] because split drops trailing empty strings.
     */
    private List<String> getTagList(String tags) {
        List<String> list = Lists.newArrayList();
        if (tags == null || "".equals(tags)) {
            return list;
        }
        String[] tagArray = tags.split(":");
        for (int i = 0; i < tagArray.length; i++) {
            list.add(tagArray[i]);
        }
        return list;
    }

    private static String getString(Context context, String key, String defaultValue) {
        SharedPreferences shared = context.getSharedPreferences(SHARED_FILE_NAME, Context.MODE_PRIVATE);
        return shared.getString(key, defaultValue);
    }

    private static void saveString(Context context, String key, String value) {
        SharedPreferences shared = context.getSharedPreferences(SHARED_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        editor.commit();
    }
}
