/*
 * Fetches on/off function toggles for this device type over HTTP and passes each one to the
 * callback registered under its function name. The constructor registers a cloud-update listener
 * whose onCloudUpdate calls getCloudFunctionConfig, which downloads the config and hands the body
 * to parseResult. Each parsed entry becomes a MSG_HANDLE_CONFIG message on a handler bound to
 * BackgroundThread's looper. That handler looks the name up in mCallbacks and calls
 * onFuncToggleParsed on that thread. The same handler is also handed over with the cloud-update
 * listener registration.
 */
package com.miui.powerkeeper.generalcontrol;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.HttpUtils;
import com.miui.powerkeeper.utils.Device;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import android.os.Handler;
import android.os.Looper;

public class CloudFunctionToggles {
    private static final String TAG = "PowerKeeper.Toggle";
    private static boolean DEBUG = true;
    private final String FUNC = "func";
    private final String ENABLED = "enabled";
    Context mContext;
    private MyHandler mHandler;
    /**
     * Maps a function name (String) to its FuncToggleCallback; written by
     * registerFuncToggleCallback and read by MyHandler on the background looper.
     */
    HashMap mCallbacks = new HashMap();

    static final int MSG_HANDLE_CONFIG = 1;

    public CloudFunctionToggles(Context context) {
        mContext = context;
        mHandler = new MyHandler(this, BackgroundThread.getHandler().getLooper());
        PowerKeeperInterface.CloudUpdateCallback cloudUpdateCallback =
                new PowerKeeperInterface.CloudUpdateCallback();
        cloudUpdateCallback.handler = mHandler;
        cloudUpdateCallback.listener = mCloudUpdateListener;
        PowerKeeperManager.getInstance(context).registerCloudUpdateListener(cloudUpdateCallback);
    }

    /**
     * The first callback for a name wins: a second registration leaves the stored callback in
     * place and returns false. A callback registered after a config was parsed hears nothing until
     * the next cloud update.
     */
    public boolean registerFuncToggleCallback(String func, FuncToggleCallback callback) {
        if (mCallbacks.containsKey(func)) {
            Log.d(TAG, "this func already registered");
            return false;
        } else {
            mCallbacks.put(func, callback);
            return true;
        }
    }

    // Refetches the toggles whenever the cloud config is updated
    private PowerKeeperInterface.ICloudUpdateListener mCloudUpdateListener =
            new PowerKeeperInterface.ICloudUpdateListener() {
        @Override
        public void onCloudUpdate() {
            getCloudFunctionConfig(mContext);
        }
    };

    /**
     * The device type from Device is appended to the base path, so each device type reads its own
     * toggle set; the response body goes to parseResult unchecked.
     */
    final void getCloudFunctionConfig(Context context) {
        String result = "";
        String url = "https://config.vendor.example/api/v1/base/profile/powertoggles/toggle/";
        String type = Device.getInstance().getType(context);
        url += type;

        if (DEBUG) Log.d(TAG, "getCloudFunctionToggle from : " + url);

        result = HttpUtils.httpGet(url, "APP_ID_PLACEHOLDER");
        parseResult(result);
    }

    /**
     * The body must hold a string field "data" that itself contains JSON, which is parsed a second
     * time: {"data":"{\"functions\":{\"doze\":true}}"} dispatches doze=true. Any exception, such
     * as a missing key or a non-boolean value, is logged and returns false, but entries dispatched
     * before the failure stay sent.
     */
    private boolean parseResult(String result) {
        if (DEBUG) Log.d(TAG, "result = " + result);
        try {
            JSONObject jsonObj = new JSONObject(result);
            String data = jsonObj.getString("data");
            Log.d(TAG, data);
            JSONObject configs = new JSONObject(data);
            JSONObject child = configs.getJSONObject("functions");
            Iterator<String> it = child.keys();
            while (it.hasNext()) {
                String func = it.next();
                boolean enabled = child.getBoolean(func);
                if (DEBUG) Log.d(TAG, "parse from json: func=" + func + ":" + enabled);
                handleConfig(func, enabled);
            }
            return true;
        } catch (JSONException e) {
            Log.d(TAG, "parse cloud config error");
            return false;
        } catch (Exception e) {
            Log.d(TAG, "parse cloud config error");
            return false;
        }
    }

    /**
     * The Bundle keys and the message code must match what MyHandler reads: "func", "enabled" and
     * case 1.
     */
    private void handleConfig(String func, boolean enabled) {
        Bundle bundle = new Bundle();
        bundle.putString(FUNC, func);
        bundle.putBoolean(ENABLED, enabled);
        Message msg = mHandler.obtainMessage(CloudFunctionToggles.MSG_HANDLE_CONFIG, bundle);
        mHandler.sendMessage(msg);
    }

    public interface FuncToggleCallback {

      public abstract void onFuncToggleParsed(boolean enabled);
    }

    static final class MyHandler extends Handler {
      final CloudFunctionToggles toggles;

      MyHandler(CloudFunctionToggles toggles, Looper looper) {
        super(looper);
        this.toggles = toggles;
      }

      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          default:
            break;
          case 1: 
            Bundle bundle = (Bundle) msg.obj;
            String func = bundle.getString("func");
            boolean enabled = bundle.getBoolean("enabled");
            // Toggles whose name has no registered callback are dropped without notice.
            if (toggles.mCallbacks.containsKey(func)) {
              Log.d("PowerKeeper.Toggle", "notify " + func + " " + enabled);
              FuncToggleCallback cb =
                  (FuncToggleCallback) toggles.mCallbacks.get(func);
              cb.onFuncToggleParsed(enabled);
            }
            break;
        }
      }
    }
}
