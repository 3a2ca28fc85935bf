/*
 * Handles MiPush callbacks: pass-through messages may trigger a cloud-control profile update, and
 * command results drive setup after registration. The pass-through path runs
 * onReceivePassThroughMessage, then parsePassThrough on the shared background thread, which checks
 * the wrapper, module name and version, then parseCommmands, which broadcasts to
 * CloudUpdateReceiver for each updateCloudControl command. A successful register result sets an
 * alias built from the MD5 of the device ID, unless the device is in the EU region without privacy
 * consent. It also subscribes to model, build and version topics not already held, and records a
 * summary in PowerLog.
 */
package com.miui.powerkeeper.mipush;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.cloudcontrol.CloudUpdateReceiver;
import com.miui.powerkeeper.utils.Device;
import com.miui.powerkeeper.utils.PowerLog;
import com.miui.powerkeeper.utils.Utils;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiPushMessageReceiver extends PushMessageReceiver {
    private static final String TAG = "PowerKeeper.Push";
    private final String POWERKEEPER_PASS_THROUGH_MESSAGE = "PowerKeeperPassThroughMessage";
    /**
     * Read once when the class loads; it gates the verbose subscribe logs without a lookup on each
     * call.
     */
    private static final boolean D = Log.isLoggable(TAG, Log.DEBUG);

    @Override
    public void onReceivePassThroughMessage(final Context context, final MiPushMessage testPassThrough) {
        PowerLog.recordKey("mipush receive msg");
        // Content and flag are read on the callback thread, while the JSON work and any broadcast
        // are posted to BackgroundThread so the callback returns at once.
        final String content = testPassThrough.getContent();
        final int passThrough = testPassThrough.getPassThrough();
        BackgroundThread.getHandler().post(new Runnable() {
            public void run() {
                // parse only pass-through messages that carry content
                if (passThrough == 1
                        && !TextUtils.isEmpty(content)) {
                    parsePassThrough(context, testPassThrough);
                }
            }
        });
    }

    /**
     * Each array element is read as a string and parsed as its own JSON object with a "command"
     * field. Each "updateCloudControl" entry sends one explicit update_profile broadcast, so two
     * such entries send two. One try covers the whole loop, so a bad element stops the remaining
     * ones but keeps broadcasts already sent.
     */
    private void parseCommmands(Context context, JSONArray commandArray) {
        if (commandArray == null) {
            Log.d(TAG, "commandArray is NULL");
            return;
        }
        try {
            for (int i = 0; i < commandArray.length(); i++) {
                String json = commandArray.getString(i);
                JSONObject commandDetail = new JSONObject(json);
                String command = commandDetail.getString("command");
                if (!TextUtils.isEmpty(command) && TextUtils.equals(command, "updateCloudControl")) {
                    Intent intent = new Intent("update_profile");
                    intent.setClass(context, CloudUpdateReceiver.class);
                    context.sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "parseCommands: " + e.getMessage());
        }
    }

    /**
     * Expects content shaped like
     * {"PowerKeeperPassThroughMessage":{"moduleName":"PowerKeeper","version":1,"commands":[...]}}.
     * A missing wrapper returns quietly. A missing or wrongly typed moduleName, version or
     * commands field throws a JSONException, which the catch logs, and content that is not JSON
     * ends in the same catch.
     */
    private void parsePassThrough(Context context, MiPushMessage message) {
        if (context == null || message == null) {
            return;
        }
        try {
            String content = message.getContent();
            JSONObject jsonObject = new JSONObject(content);
            Log.d(TAG, "passThrough: " + content);
            if (!jsonObject.has(POWERKEEPER_PASS_THROUGH_MESSAGE)) {
                Log.d(TAG, "not included json: POWERKEEPER_PASS_THROUGH_MESSAGE");
                return;
            }
            jsonObject = jsonObject.getJSONObject(POWERKEEPER_PASS_THROUGH_MESSAGE);
            String moduleName = jsonObject.getString("moduleName");
            int version = jsonObject.getInt("version");
            // The name match is case-sensitive, so "powerkeeper" is ignored just like any version
            // other than 1.
            if (!"PowerKeeper".equals(moduleName) || version != 1) {
                //not powerkeeper || version not 1
                return;
            }
            parseCommmands(context, jsonObject.getJSONArray("commands"));
        } catch (Exception e) {
            Log.d(TAG, "passThroughPaser" + e.getMessage());
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        String record;
        if ("register".equals(command)) {
            // A result code of 0 takes the setup branch, and any other code records a failure.
            if (message.getResultCode() == 0L) {
                String regId = null;
                List<String> cmdArgs = message.getCommandArguments();
                // The registration ID is the first command argument; with no arguments it stays
                // null and shows as "null" in the record.
                if (cmdArgs != null && cmdArgs.size() > 0) {
                    regId = cmdArgs.get(0);
                }
                if (cmdArgs != null && cmdArgs.size() > 1) {
                    String alias = cmdArgs.get(1);
                }

                String deviceId = "";
                String md5DeviceId = "";
                //if in eea,don't set anything
                if (Utils.isInEURegion() && !Utils.isUserExperienceAndPrivacyAllowed(context)) {
                    // do nothing
                } else {
                    // The alias is the MD5 of the device ID, not the raw ID. Only the last four
                    // characters of the raw ID reach the log (an ID ending in ab12 logs "ab12"),
                    // and an ID of four or fewer characters is logged whole.
                    deviceId = Utils.getUniqueConstantDeviceId(context);
                    if (!TextUtils.isEmpty(deviceId)) {
                        md5DeviceId = Utils.MD5(deviceId);
                        if (!TextUtils.isEmpty(md5DeviceId)) {
                            MiPushClient.setAlias(context, md5DeviceId, null);
                            int length = deviceId.length();
                            Log.d(TAG, "set alias " + (length > 4 ? deviceId.substring(length - 4, length) : deviceId) + " md5=" + md5DeviceId);
                        }
                    } else {
                        Log.d(TAG, "ignore alias ");
                    }
                }

                // Topic name joins the new-style model and the version with an underscore.
                String name = Device.getModelNew() + "_" + Device.getVersion();
                // The topic list is fetched once and reused for all three checks: a null list
                // subscribes all three topics, and a topic already held is not subscribed again.
                List<String> myTopics = MiPushClient.getAllTopic(context);
                if (myTopics == null || !myTopics.contains(name)) {
                    // subscribe device name
                    MiPushClient.subscribe(context, name, null);
                    if (D) {
                        Log.d(TAG, "subscribe deviceName=" + name);
                    }

                }
                if (myTopics == null || !myTopics.contains(Build.VERSION.INCREMENTAL)) {
                    MiPushClient.subscribe(context, Build.VERSION.INCREMENTAL, null);
                    if (D) {
                        Log.d(TAG, "subscribe VERSION=" + Build.VERSION.INCREMENTAL);
                    }
                }
                String modelName = Device.getModel();
                if (myTopics == null || !myTopics.contains(modelName)) {
                    MiPushClient.subscribe(context, modelName, null);
                    if (D) {
                        Log.d(TAG, "subscribe model=" + modelName);
                    }
                }
                if (D) {
                    Log.d(TAG, "registet mRegId: " + regId + " registet name: " + name
                            + " registet version: " +
                            Build.VERSION.INCREMENTAL + " device model: " + Device.getModel()
                            + "mipush register success topics=" + myTopics);
                }

                // When the alias step was skipped, md5DeviceId and deviceId stay empty, so the
                // record shows an empty a= value.
                record = "mipush success r=" + regId
                        + " a=" + md5DeviceId + " i=" + Utils.getLastCharacters(deviceId, 3);
            } else {
                Log.d(TAG, "mipush register failed");
                record = "mipush failed";
            }
            PowerLog.recordKey(record);
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                record = "mipush register alias success";
            } else {
                record = "mipush register alias failed";
            }
            Log.d(TAG, record);
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                record = "mipush register subscrible topic  success";
            } else {
                record = "mipush register subscrible topic failed";
            }
            Log.d(TAG, record);
        }
    }
}
