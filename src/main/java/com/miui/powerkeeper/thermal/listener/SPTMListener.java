/*
 * Turns an internal state broadcast into 98 or 99, gated per device by cloud configuration. init
 * registers an exported receiver that accepts only senders holding the given permission. onReceive
 * does nothing until mEnable is true. updateCloudData reads mEnable from a boolean setting when
 * the semicolon-separated cloud list names this device or contains "ALL_DEVICES". Otherwise it
 * forces mEnable to false.
 */
package com.miui.powerkeeper.thermal.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.miui.powerkeeper.cloudcontrol.AutoRegister;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.provider.SimpleSettings;

public class SPTMListener extends ElementListener {

    /**
     * Written only by updateCloudData, so broadcasts that arrive before that method runs are
     * ignored.
     */
    private boolean mEnable;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mEnable) {
                return;
            }
            if (intent != null && intent.getAction() != null
                    && intent.getAction().equals("com.miui.powerkeeper.SPTM_STATE")) {
                // A true extra gives 98; a false or missing extra gives 99.
                int state = 99;
                boolean sptmState = intent.getBooleanExtra("sptm_state", false);
                if (sptmState) {
                    state = 98;
                }
                modifyCurrentState(state);
            }
        }
    };

    @Override
    public int initCurrentState() {
        return 99;
    }

    @Override
    void init() {
        IntentFilter filter = new IntentFilter("com.miui.powerkeeper.SPTM_STATE");
        // The permission argument restricts who may send to this receiver. The null handler means
        // onReceive runs on the main thread.
        AutoRegister.getContext().registerReceiver(mReceiver, filter,
                "miui.permission.USE_INTERNAL_GENERAL_API", null, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void elementChanged(int eventId, Object obj, int arg1, int arg2) {

    }

    @Override
    public void uninstall() {
        super.uninstall();
        AutoRegister.getContext().unregisterReceiver(mReceiver);
    }

    @Override
    public void updateCloudData() {
        Context context = AutoRegister.getContext();
        String enableDevicesName = CloudFunctionConfig
                .getFunctionParameters(context, "thermal_sptm_config_enable", "")
                .trim();
        // Entries are compared exactly, without trimming, so "a; b" matches device "a" but not
        // device "b".
        String[] deviceNames = enableDevicesName.split(";");
        String deviceName = Build.DEVICE;
        for (String dn : deviceNames) {
            if (dn.equals(deviceName) || dn.equals("ALL_DEVICES")) {
                // Both conditions must hold: the device must be listed, and this setting under the
                // same key name must be true.
                mEnable = SimpleSettings.Misc.getBoolean(context, "thermal_sptm_config_enable", false);
                return;
            }
        }
        mEnable = false;
    }
}
