/*
 * Background service that applies push-heartbeat alarm alignment settings from a downloaded
 * profile through the whetstone activity manager binder. Package changes, user changes, boot and a
 * "cloud_update" start action are all turned into messages for one background HandlerThread, so
 * the work runs one pass at a time. A cloud update first compares a remote digest with the saved
 * one and, only when they differ, downloads and stores a new profile before applying it. Applying
 * reads the profile through PushAligProfileManager, sets the alarm property of each listed package
 * for every running user and the XSpace user, sets it to false for every MiPush receiver, and
 * registers one leader package. The binder proxy is cached in mWSProxy and looked up again on each
 * start command.
 */
package com.miui.powerkeeper.pushaligpolicy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperInterface.IPackageManagerListener;
import com.miui.powerkeeper.PowerKeeperInterface.IUserStatusChangedListener;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.UserCheckManager;
import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.cloudcontrol.HttpUtils;
import com.miui.powerkeeper.utils.Device;
import com.miui.powerkeeper.utils.PackageUtil;
import com.miui.powerkeeper.utils.PowerKeeperPackageManager;
import com.miui.powerkeeper.utils.SharedPrefUtil;
import com.miui.powerkeeper.utils.Utils;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHBAligPolicyService extends Service {
    private static final String TAG = PushHBAligPolicyService.class.getSimpleName();

    /**
     * POLICY and BOOT_COMPLETED do the same work; CLOUD_UPDATE applies settings only after a
     * successful download.
     */
    private static final int MSG_SET_Push_Alig_POLICY = 1;
    private static final int MSG_SET_Push_Alig_BOOT_COMPLETED = 2;
    private static final int MSG_SET_Push_Alig_CLOUD_UPDATE = 3;
    /**
     * Cached binder proxy; refreshed on every onStartCommand and looked up lazily while null.
     */
    private IWhetstoneActivityManager mWSProxy = null;
    private UserCheckManager mUserCheckManager = null;
    private PowerKeeperPackageManager mPackageManager = null;
    private Handler mHandler = null;
    private PowerKeeperInterface.PackageManagerCallback mPackageManagerCallback = null;
    private PowerKeeperInterface.UserStatusChangedCallback mUserStatusChangedCallback = null;
    private IPackageManagerListener mPackageReceiver = null;
    private IUserStatusChangedListener mUserStatusChangedListener = null;

    @Override
    public IBinder onBind(Intent intent) {
        Utils.logi(TAG, "onBind()");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.logi(TAG, "onCreate()");
        // Package and user callbacks and start commands all post here, so binder calls and network
        // access stay off the main thread and run one pass at a time.
        HandlerThread handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return onMessageHandler(msg);
            }
        });
        // Installs, removals and a user's ready packages each trigger a full reapply; onUidRemoved
        // does nothing.
        mPackageReceiver = new IPackageManagerListener() {
            @Override
            public void onRegistered() {
            }

            @Override
            public void onUserReadyPackageAdded(int userId, Map packageUids){
                sendMsgToUpdatePushAligCfg();
            }

            @Override
            public void onPackageAdded(int userId, String pkgName, int uid){
                sendMsgToUpdatePushAligCfg();
            }

            @Override
            public void onPackageRemoved(int userId, String pkgName, int uid){
                sendMsgToUpdatePushAligCfg();
            }

            @Override
            public void onUidRemoved(int userId, int uid){

            }
        };

        // XSpace and running-state changes reapply the policy; foreground and enable changes are
        // ignored.
        mUserStatusChangedListener = new IUserStatusChangedListener() {

            @Override
            public void onXSpaceStatusChange(int userId, boolean isRunning) {
                sendMsgToUpdatePushAligCfg();
            }

            @Override
            public void onUserForegroundStatusChange(int userId, boolean isForeground) {
            }

            @Override
            public void onUserEnableStatusChange(int userId, boolean isEnable) {

            }

            @Override
            public void onUserRunningStatusChange(int userId, boolean isRunning) {
                sendMsgToUpdatePushAligCfg();
            }
        };

        // Both callbacks are built with mHandler, so the handler must exist before this line.
        mUserStatusChangedCallback = new PowerKeeperInterface.UserStatusChangedCallback(mHandler, mUserStatusChangedListener);
        mPackageManagerCallback = new PowerKeeperInterface.PackageManagerCallback(mHandler, mPackageReceiver);

        mUserCheckManager = UserCheckManager.getInstance(getApplicationContext());
        mPackageManager = PowerKeeperPackageManager.getInstance(getApplicationContext(), mUserCheckManager);
        // Registration comes last, after the handler and listeners exist, since a callback may
        // arrive as soon as it is registered.
        mUserCheckManager.registerUserStatusChangeListener(mUserStatusChangedCallback);
        mPackageManager.registerPackageChangedListener(mPackageManagerCallback);
    }

    /**
     * Returning false lets the Handler's own handleMessage run as well, which for a plain Handler
     * does nothing.
     */
    final boolean onMessageHandler(Message msg) {
        switch (msg.what) {
            case MSG_SET_Push_Alig_POLICY:
                Utils.logi(TAG, "onMessageHandler() MSG_SET_Push_Alig_POLICY");
                // Applications are configured before the leader; each method reads and parses the
                // profile file separately.
                setPuhsBHPolicyForApplications(this);
                setPuhsBHPolicyForLeader(this);
                break;
            case MSG_SET_Push_Alig_BOOT_COMPLETED:
                Utils.logi(TAG, "onMessageHandler() MSG_SET_Push_Alig_BOOT_COMPLETED");
                setPuhsBHPolicyForApplications(this);
                setPuhsBHPolicyForLeader(this);
                break;
            case MSG_SET_Push_Alig_CLOUD_UPDATE:
                Utils.logi(TAG, "onMessageHandler() MSG_SET_Push_Alig_CLOUD_UPDATE");
                // Only a new, stored download leads to reapplying; an unchanged digest or a failed
                // fetch leaves current settings in place.
                if(startCloudUpdate(this)) {
                    setPuhsBHPolicyForApplications(this);
                    setPuhsBHPolicyForLeader(this);
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // mHandler is nulled below, which turns later sendMsg calls from callbacks into no-ops.
        mWSProxy = null;
        mUserCheckManager.unregisterUserStatusChangeListener(mUserStatusChangedCallback);
        mPackageManager.unregisterPackageChangedListener(mPackageManagerCallback);
        mUserCheckManager = null;
        mPackageManager = null;
        mUserStatusChangedCallback = null;
        mPackageManagerCallback = null;
        mPackageReceiver = null;
        mUserStatusChangedListener = null;
        mHandler = null;
        Utils.logi(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.logi(TAG, "onStartCommand()");

        // A null intent or one without an action only keeps the service sticky; no work is queued.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }

        // needUpdate true forces a fresh ServiceManager lookup, replacing a proxy left over from
        // an earlier start.
        checkWhetstoneAMProxy(true);
        String action = intent.getAction();
        if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            sendMsgToBootComplete();
        } else if(action.equals("cloud_update")){
            sendMsgToCloudUpdate();
        }
        return START_STICKY;
    }

    /**
     * Fetches the digest URL (preference override or Constants default, with the device type
     * appended) and reads the JSON "data" field. That value is compared case-insensitively with
     * the saved digest, so saved "AB12" against remote "ab12" skips the download and returns
     * false. On a mismatch the content URL is fetched. Returns true only when that content is
     * non-empty and has been stored. Network, JSON or other exceptions are logged and give false.
     */
    private boolean startCloudUpdate(Context context) {
        boolean ret = false;
        String md5Url = getString(context, "key_pushHBAlig_md5_url", Constants.CLOUD_PUSH_HB_ALIG_MD5_URL);
        md5Url += Device.getInstance().getType(this);
        Log.i(TAG, "startCloudUpdate url = " + md5Url);
        String result = HttpUtils.httpGet(md5Url, "EypPyshsl");

        try {
            if (result != null && !(result.isEmpty())) {
                JSONObject json = new JSONObject(result);
                String md5 = json.getString("data");
                String oldMd5 = getString(context, "key_pushHBAlig_last_data_md5", "");
                if (oldMd5.equalsIgnoreCase(md5)) {
                    Log.i(TAG, "No need to get remote data: " + md5);
                } else {
                    String contentUrl = getString(context, "key_pushHBAlig_content_url", Constants.CLOUD_PUSH_HB_ALIG_CONTENT_URL);
                    contentUrl += Device.getInstance().getType(context);
                    result = HttpUtils.httpGet(contentUrl, "EypPyshsl");
                    if (result != null && !result.isEmpty()) {
                        // The raw response body becomes the profile; the apply methods expect a
                        // JSON object whose "data" field is itself a JSON string.
                        PushAligProfileManager.clearFile(context);
                        PushAligProfileManager.write(context, result);
                        // the md5 is saved only with the content, so a failed download is tried again
                        saveString(context, "key_pushHBAlig_last_data_md5", md5);
                        ret = true;
                    } else {
                        Log.i(TAG, "get remote data failed " + " url = " + contentUrl + " result = " + result);
                    }
                }
            } else {
                Log.i(TAG, "startCloudUpdate result is " + result + " url = " + md5Url);
            }
        } catch (JSONException e) {
            Log.e(TAG, "startCloudUpdate", e);
        } catch(Exception e){
            Log.e(TAG, "startCloudUpdate", e);
        }
        return ret;
    }

    /**
     * Reads the profile; inside the nested "data" string, "push_hb_group" is an array of objects
     * with pkg_name, alarm_action and status. A missing file resets the saved digest to a single
     * space, so the next cloud update downloads again. A parse error stops the loop at that entry:
     * earlier entries stay applied and the MiPush step is skipped.
     */
    private void setPuhsBHPolicyForApplications(Context context){
        try {
            String localData = PushAligProfileManager.read(context);
            if(localData == null) {
                Log.i(TAG, "local data is null");
                saveString(context, "key_pushHBAlig_last_data_md5", " ");
            } else {
                //parse String into json
                JSONObject jsonListener = new JSONObject(localData);
                String data = jsonListener.getString("data");
                JSONObject localJsonList = new JSONObject(data);
                Log.i(TAG, "local data localData = " + localJsonList);

                JSONArray pushGroupList = localJsonList.getJSONArray("push_hb_group");
                for (int i = 0; i < pushGroupList.length(); i++) {
                    JSONObject object = pushGroupList.getJSONObject(i);
                    String pkgName = object.getString("pkg_name");
                    String action = object.getString("alarm_action");
                    boolean status = object.getBoolean("status");
                    Log.i(TAG, "cfg data: pkgName = "+pkgName+" action = "+action+" status = "+status);
                    cfgAppPushAlarmProperty(context, pkgName, action, status);
                }
                // Runs after the group loop, so for a package listed with the same RECEIVE_MESSAGE
                // action, this later false call is the last one sent.
                setMiPushAppAlarmProperty(context);
            }
        } catch(JSONException e) {
            Log.e(TAG, "setPushBHPolicy", e);
        } catch(Exception e) {
            Log.e(TAG, "setPushBHPolicy", e);
        }
    }

    /**
     * Reads the single "push_hb_leader" object from the same nested "data"; if the key or a field
     * is missing, JSONException is logged and no leader is set.
     */
    private void setPuhsBHPolicyForLeader(Context context) {
        try {
            String localData = PushAligProfileManager.read(context);
            if (localData == null) {
                Log.i(TAG, "local data is null");
                saveString(context, "key_pushHBAlig_last_data_md5", " ");
            } else {
                //parse String into json
                JSONObject jsonListener = new JSONObject(localData);
                String data = jsonListener.getString("data");
                JSONObject localJsonList = new JSONObject(data);

                JSONObject pushLeaderList = localJsonList.getJSONObject("push_hb_leader");
                String pkgName = pushLeaderList.getString("pkg_name");
                String action = pushLeaderList.getString("alarm_action");

                cfgAppPushLeaderProperty(context, pkgName, action);
            }
        } catch (JSONException e) {
            Log.e(TAG, "setPushBHPolicy", e);
        } catch (Exception e) {
            Log.e(TAG, "setPushBHPolicy", e);
        }
    }

    private String getString(Context context, String key, String defaultValue) {
        return SharedPrefUtil.getInstance(context).getStringValue(key, defaultValue);
    }
    private void saveString(Context context, String key, String value) {
        SharedPrefUtil.getInstance(context).setStringValue(key, value);
    }

    /**
     * With needUpdate false, the cached proxy is reused and a lookup happens only while it is
     * null. Returns false only when the lookup yields null.
     */
    public boolean checkWhetstoneAMProxy(boolean needUpdate) {
        if (mWSProxy == null || needUpdate == true) {
            mWSProxy =
                    IWhetstoneActivityManager.Stub
                            .asInterface(ServiceManager.getService("whetstone.activity"));
            if (mWSProxy == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every package that has a receiver for the MiPush RECEIVE_MESSAGE action is configured in all
     * running users and the XSpace user through cfgAppPushAlarmProperty.
     */
    private void setMiPushAppAlarmProperty(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE");
        List<ResolveInfo> piList = packageManager.queryBroadcastReceivers(intent, 0);
        for(ResolveInfo ri : piList){
            cfgAppPushAlarmProperty(context, ri.activityInfo.packageName, intent.getAction(), false);
        }
    }

    /**
     * For each running user, then for the XSpace user if it is running, scans that user's
     * package-to-uid map for pkgName and sends a new Intent with action for the matching uid. A
     * package installed in user 0 and in a running XSpace produces two calls with different uids.
     * It also replaces mUserCheckManager with the singleton for context.
     */
    public void cfgAppPushAlarmProperty(Context context, String pkgName, String action, boolean status) {
        mUserCheckManager = UserCheckManager.getInstance(context);
        int[] userList = mUserCheckManager.getRunningUsers();
        for (int i = 0; i < userList.length; i++) {
            int userId = userList[i];
            Map<String, Integer> map = PowerKeeperManager.getInstance(context).getPackageUidsMap(userId);
            Set<String> packageList = map.keySet();
            for (String list : packageList) {
                Integer uid = map.get(list);
                if(pkgName.equals(list)) {
                    // isApp limits calls to application uids, so packages running under system
                    // uids are skipped.
                    if (UserHandle.isApp(uid)) {
                        Intent intent = new Intent(action);
                        setAppPushAlarmProperty(uid, intent, status);
                    }
                }
            }
        }
        if(mUserCheckManager.isXSpaceRunning()){
            int userId = mUserCheckManager.getXSpaceUserId();
            Map<String, Integer> map = PowerKeeperManager.getInstance(context).getPackageUidsMap(userId);
            Set<String> packageList = map.keySet();
            for (String list : packageList) {
                Integer uid = map.get(list);
                if(pkgName.equals(list)) {
                    if (UserHandle.isApp(uid)) {
                        Intent intent = new Intent(action);
                        setAppPushAlarmProperty(uid, intent, status);
                    }
                }
            }
        }
    }

    private void setAppPushAlarmProperty(int uid, Intent intent, boolean status) {
        // When no proxy can be obtained the call is skipped silently; a RemoteException is only
        // logged.
        if( true == checkWhetstoneAMProxy(false) ) {
            try {
                mWSProxy.getPowerKeeperPolicy().setAppPushAlarmProperty(uid, intent, status);
            } catch (RemoteException e) {
                Log.e(TAG, "IWhetstoneActivityManager work abnormal" + e);
            }
        }
    }

    public void setAppPushAlarmLeader(int uid, Intent intent) {
         if (true == checkWhetstoneAMProxy(false)) {
            try {
                mWSProxy.getPowerKeeperPolicy().setAppPushAlarmLeader(uid, intent);
            } catch (RemoteException e) {
                Log.e(TAG, "IWhetstoneActivityManager work abnormal");
            }
        }
    }

    private void cfgAppPushLeaderProperty(Context context, String pkgName, String action){
        // The leader is resolved to one uid through PackageUtil, not per running user like the
        // per-app settings.
        int uid = PackageUtil.getUidByPackageName(context,pkgName,0);
        Intent intent = new Intent(action);
        setAppPushAlarmLeader(uid, intent);

        Log.d(TAG, "leader: leader uid = " + uid + "\u3000leader intent = " + intent);
    }

    /**
     * Bursts of package or user events collapse into one pass: if a POLICY message is already
     * queued, the new one is not sent, since each pass rereads the whole profile anyway.
     */
    final void sendMsgToUpdatePushAligCfg(){
        if (mHandler != null) {
            Message message = Message.obtain(mHandler, MSG_SET_Push_Alig_POLICY);
            if (!mHandler.hasMessages(MSG_SET_Push_Alig_POLICY)) {
                mHandler.sendMessage(message);
            }
        }
    }

    /**
     * Cloud and boot messages are not collapsed; each start command queues its own pass.
     */
    private void sendMsgToCloudUpdate(){
        if (mHandler != null) {
            Message message = Message.obtain(mHandler, MSG_SET_Push_Alig_CLOUD_UPDATE);
            mHandler.sendMessage(message);
        }
    }

    private void sendMsgToBootComplete(){
        if (mHandler != null) {
            Message message = Message.obtain(mHandler, MSG_SET_Push_Alig_BOOT_COMPLETED);
            mHandler.sendMessage(message);
        }
    }
}
