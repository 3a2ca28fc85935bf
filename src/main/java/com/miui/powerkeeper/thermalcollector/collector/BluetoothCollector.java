/*
 * Reports whether Bluetooth is connected or connecting, the connected device type, and an RSSI
 * taken from a field that starts at -1, the same sentinel as BaseCollector.VALUE_DEFAULT.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.thermalcollector.CollectorManager;
import com.miui.powerkeeper.utils.Utils;

import org.json.JSONObject;

public class BluetoothCollector extends BaseCollector {

    private static final String TAG = "CollectorBluetooth";

    private int mBlueToothRssi = -1;

    private static final String KEY_BLUETOOTH_STATE = "bluetooth";
    private static final String KEY_OT_RSSI = "ot_rssi";
    private static final String KEY_OT_DEVICE_TYPE = "ot_device_type";

    public BluetoothCollector() {
        super("CollectorBluetooth");
    }

    @Override
    public void collect() {
        JSONObject data = getJson();
        try {
            // The connection check uses the application context; if it throws, none of the three
            // keys is updated on this call and their previous values remain.
            data.put(KEY_BLUETOOTH_STATE, Utils.isBlueToothConnectedOrConnecting(mContext));
            data.put(KEY_OT_RSSI, mBlueToothRssi);
            data.put(KEY_OT_DEVICE_TYPE, Utils.getBlueToothType(mContext));
        } catch (Exception e) {
            CollectorManager.getHistory().log(e.getMessage());
        }
    }

    /**
     * Holds no listeners or receivers, so nothing needs releasing once readyBeDestroy finds no
     * event using it.
     */
    @Override
    protected void prepareBeDestroy() {
    }

}
