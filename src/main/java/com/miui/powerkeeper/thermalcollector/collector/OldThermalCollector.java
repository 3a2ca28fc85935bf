/*
 * Snapshots battery capacity, plug type, board, battery and ambient temperatures, two timestamps
 * and a flag for a board temperature at or above the exception level into the JSON object from
 * getJson on each collect. Plug type and battery temperature are not read at collect time: the
 * constructor registers a battery listener on mHandler, and its callback caches them in two fields
 * that collect later reads. prepareBeDestroy unregisters that listener, so it must run before the
 * collector is dropped.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;
import com.miui.powerkeeper.feedbackcontrol.ThermalManager;

import org.json.JSONObject;

public class OldThermalCollector extends BaseCollector {
    private static final String TAG = "CollectorOldThermal";

    private static final String KEY_CAPACITY = "capend";
    private static final String KEY_PLUG_TYPE = "e_plug_type";
    private static final String KEY_BROAD_TEMP = "xo_temp";
    private static final String KEY_BATTERY_TEMP = "bt_temp";
    private static final String KEY_AMBIENT = "ambient";
    private static final String KEY_TIMESTAMP = "toet";
    private static final String KEY_APP_END_TIME = "apet";
    private static final String KEY_EXCEP = "excep";
    /**
     * Compared against the board reading multiplied by 1000; a reading of 48 gives 48000 and is
     * flagged, while 47 gives 47000 and is not.
     */
    private static final int  BROAD_TEMP_EXCEP_LEVEL = 48000;

    private PowerKeeperInterface.BatteryChangedCallback mBatteryChangedCallback;
    private int mPlugType = 0;
    /**
     * Both stay 0 until the first battery callback arrives, so a collect that runs earlier reports
     * 0 for each.
     */
    private int mBatteryTemp = 0;


    public OldThermalCollector() {
        super(TAG);
        registerListener();
    }

    private void registerListener() {
        mBatteryChangedCallback = new PowerKeeperInterface.BatteryChangedCallback(mHandler, mBatteryStatusReceiver);
        PowerKeeperManager.getInstance().registerBatteryChangedListener(mBatteryChangedCallback);
    }

    private void unregisterListener() {
        PowerKeeperManager.getInstance().unregisterBatteryChangedListener(mBatteryChangedCallback);
    }

    @Override
    protected void prepareBeDestroy() {
        unregisterListener();
    }

    @Override
    protected void collect() {
        JSONObject mJSONObject = getJson();
        try {
            //a broad temp no less than 48000 is reported as an exception
            boolean isException = ThermalManager.ThermalTempInfoHelper.getXoThermalTemp() * 1000 >= BROAD_TEMP_EXCEP_LEVEL;
            mJSONObject.put(KEY_CAPACITY, ThermalInfoUtils.getCurrentCapacity());
            mJSONObject.put(KEY_PLUG_TYPE, mPlugType);
            // The board temperature is read again here, so the reported value and the exception
            // flag come from two separate reads.
            mJSONObject.put(KEY_BROAD_TEMP, ThermalManager.ThermalTempInfoHelper.getXoThermalTemp());
            mJSONObject.put(KEY_BATTERY_TEMP, mBatteryTemp);
            mJSONObject.put(KEY_AMBIENT, ThermalManager.ThermalTempInfoHelper.getAmbientTemp());
            mJSONObject.put(KEY_TIMESTAMP, System.currentTimeMillis());
            mJSONObject.put(KEY_APP_END_TIME,System.currentTimeMillis());
            mJSONObject.put(KEY_EXCEP,isException);

        }catch (Exception e) {
            // A failing put stops the remaining puts but leaves the keys written before it in the
            // object; the error is only printed, not rethrown.
            e.printStackTrace();
        }
    }

    private PowerKeeperInterface.BatteryStatusListener mBatteryStatusReceiver = new PowerKeeperInterface.BatteryStatusListener() {
        @Override
        public void onBatteryChanged(int i, int i2, int i3, int temperature, int plugType, int i6) {
            mBatteryTemp = temperature;
            mPlugType = plugType;
        }
    };
}
