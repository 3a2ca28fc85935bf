/*
 * Records which Bluetooth devices are connected on each sample. getBluetoothDevices encodes three
 * states, and collect turns them into text: null means the adapter is off, an empty list means no
 * connection, and otherwise the list holds the connected bonded devices.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class BluetoothInfo extends LogCollector {
    private final String TAG = "BluetoothInfoCollector";
    private final String TABLE = "Bluetooth Info:";

    public BluetoothInfo(Context context) {
        super(context);
        mLog.d(TAG,"create");
    }

    /**
     * Only bonded devices are examined, so a device connected without bonding is not listed. The
     * per-device check runs only when the adapter reports STATE_CONNECTED.
     */
    private List<BluetoothDevice> getBluetoothDevices() {
        List<BluetoothDevice> deviceName;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            deviceName = null;
        } else if (bluetoothAdapter.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            deviceName = bluetoothAdapter.getBondedDevices()
                    .stream().filter(BluetoothDevice::isConnected).collect(Collectors.toList());
        } else {
            deviceName = new ArrayList<>();
        }
        return deviceName;
    }

    @Override
    public void collect() {
        if(!mPublicSpace.isContinueCollect()) {
            return;
        }
        mLog.d(TAG,"collect");
        List<BluetoothDevice> devices = getBluetoothDevices();
        StringBuilder append = new StringBuilder().append(TABLE);
        append.append("[");
        if (devices == null) {
            append.append("bluetooth is not enabled");
        } else if (devices.size() == 0) {
            append.append("bluetooth not connected");
        } else {
            // Each name is followed by a space, so two devices give "Bluetooth Info:[A B ] ".
            devices.stream().map(BluetoothDevice::getName).forEach(
                    item -> {
                        append.append(item);
                        append.append(" ");
                    });
        }
        append.append("]").append(" ");
        mCache.append(append.toString());
    }

    @Override
    public void logout() {
        mLog.d(TAG,"logout");
    }
}
