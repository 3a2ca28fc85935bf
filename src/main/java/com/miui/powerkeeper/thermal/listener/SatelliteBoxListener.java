/*
 * Follows a Bluetooth box connection broadcast and reports 1, 2 or 99. initCurrentState first
 * reads a secure setting. The value "0,1" counts as car mode and starts the state at 1; anything
 * else starts it at 99. After init registers the permission-guarded exported receiver, each
 * broadcast maps its "type" and "state" extras and pushes the result only when it differs from
 * mCurrentState. uninstall runs the base cleanup and then unregisters the receiver.
 */
package com.miui.powerkeeper.thermal.listener;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Slog;

import com.miui.powerkeeper.cloudcontrol.AutoRegister;

public class SatelliteBoxListener extends ElementListener {
    public static final String ACTION_BLUETOOTH_CONNECTION_STATE =
            "com.xiaomi.bluetooth.action.box_connection_state";
    public static final String BOX_CONNECTION_STATE = "box_connection_state";

    public static final int BOX_CONNECTION_CAR = 1;          //车机模式
    public static final int BOX_CONNECTION_APP = 2;          //手机app模式
    private final int DEFAULT_VALUE = 99;

    /**
     * Holds the last raw setting string read by judgeIsCarMode.
     */
    private String mSettingSource = "";
    /**
     * This class's own copy of the last pushed state. initCurrentState sets it to 1 in car mode,
     * so a later car broadcast is not pushed twice.
     */
    private int mCurrentState = DEFAULT_VALUE;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(ACTION_BLUETOOTH_CONNECTION_STATE)) {
                int state;
                int type = intent.getIntExtra("type", 0);
                int connect = intent.getIntExtra("state", 0);
                // type 0 with state 1 gives 1, and type 1 with state 1 gives 2. Any other pair
                // gives 99, including missing extras, which both read as 0.
                if (type == 0 && connect == 1) {
                    state = BOX_CONNECTION_CAR;
                } else if (type == 1 && connect == 1) {
                    state = BOX_CONNECTION_APP;
                } else {
                    state = DEFAULT_VALUE;
                }
                // Example: starting from 99, the broadcasts (0,1), (0,1), (1,0) push 1 once and
                // then push 99.
                if (state != mCurrentState) {
                    mCurrentState = state;
                    modifyCurrentState(mCurrentState);
                }
            }
        }
    };

    @Override
    public int initCurrentState() {
        if (judgeIsCarMode()) {
            Slog.d("SatelliteBoxListener", "judgeIsCarMode:true");
            mCurrentState = BOX_CONNECTION_CAR;
            return BOX_CONNECTION_CAR;
        } else {
            return DEFAULT_VALUE;
        }
    }

    @Override
    void init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_BLUETOOTH_CONNECTION_STATE);
        AutoRegister.getContext().registerReceiver(mReceiver, filter,
                "miui.permission.USE_INTERNAL_GENERAL_API", null, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void elementChanged(int eventId, Object obj, int arg1, int arg2) {
    }

    public boolean judgeIsCarMode() {
        ContentResolver cr = AutoRegister.getContext().getContentResolver();
        mSettingSource = Settings.Secure.getString(cr, BOX_CONNECTION_STATE);
        // A missing or empty setting means not car mode.
        if (mSettingSource == null || mSettingSource.isEmpty()) {
            return false;
        }

        // The setting must be exactly two comma-separated parts, "0" then "1". So "0,1" gives
        // true, while "0,1,2", "1,1" and "0, 1" (no trimming) all give false.
        String[] values = mSettingSource.split(",");
        if (values != null && values.length == 2
                && values[0].equals("0") && values[1].equals("1")) {
            Slog.d("SatelliteBoxListener", "values[0]=0,values[1]=1");
            return true;
        }
        return false;
    }

    @Override
    public void uninstall() {
        super.uninstall();
        AutoRegister.getContext().unregisterReceiver(mReceiver);
    }
}
