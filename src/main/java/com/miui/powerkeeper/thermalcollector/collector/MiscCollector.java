/*
 * Tracks USB connection state from system broadcasts and reports it, with the last attached
 * device's protocol, when collected. The receiver is registered in the constructor and
 * unregistered in prepareBeDestroy, which BaseCollector calls only once no event uses the
 * collector. onReceive updates mUsbState and mDeviceProtocol; collect only copies those fields
 * into the JSON object and does not query USB itself.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.miui.powerkeeper.thermalcollector.CollectorManager;

import org.json.JSONObject;

public class MiscCollector extends BaseCollector {

    private static final String TAG = "CollectorMisc";

    private static final String KEY_USB_CONNECTED = "usb_connected";
    private static final String KEY_DEVICE_PROTOCOL = "device_protocol";

    /**
     * Values written under usb_connected: 0 when nothing is attached, 1 for an attached USB
     * device, 2 for an attached accessory.
     */
    private static final int USB_UNCONNECTED = 0;
    private static final int USB_DEVICE = 1;
    private static final int USB_ACCESSORY = 2;

    private final UsbReceiver mUsbReceiver = new UsbReceiver();

    private int mUsbState = USB_UNCONNECTED;
    /**
     * Only set when a device is attached and never cleared, so after a detach it keeps the
     * previous device's protocol while mUsbState reads 0.
     */
    private int mDeviceProtocol = 0;

    public MiscCollector() {
        super("CollectorMisc");
        registerBroadcast();
    }

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered without a handler argument, so onReceive runs on the application's main
        // thread.
        mContext.registerReceiver(mUsbReceiver, intentFilter);
    }

    private void unregisterBroadcast() {
        mContext.unregisterReceiver(mUsbReceiver);
    }

    @Override
    public void collect() {
        JSONObject data = getJson();
        try {
            data.put(KEY_USB_CONNECTED, mUsbState);
            data.put(KEY_DEVICE_PROTOCOL, mDeviceProtocol);
        } catch (Exception e) {
            CollectorManager.getHistory().log(e.getMessage());
        }
    }

    @Override
    protected void prepareBeDestroy() {
        unregisterBroadcast();
    }

    private class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                // Accessory attach sets state 2 but leaves mDeviceProtocol untouched.
                case UsbManager.ACTION_USB_ACCESSORY_ATTACHED:
                    mUsbState = USB_ACCESSORY;
                    break;
                // Either kind of detach resets to 0; only one state is kept, so detaching one
                // while the other is still attached also reads 0.
                case UsbManager.ACTION_USB_ACCESSORY_DETACHED:
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    mUsbState = USB_UNCONNECTED;
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    mUsbState = USB_DEVICE;
                    // For example, a device reporting protocol 1 yields usb_connected 1 and
                    // device_protocol 1 on the next collect.
                    UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    mDeviceProtocol = usbDevice.getDeviceProtocol();
                    break;
                default:
                    break;
            }
        }
    }
}
