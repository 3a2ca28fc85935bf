/*
 * Records battery capacity, plug type, board, battery and ambient temperatures and a wall-clock
 * timestamp into the JSON object from getJson on every collect. Capacity and the board and ambient
 * temperatures are read at collect time, while plug type and battery temperature come from a
 * battery listener registered on mHandler in the constructor, which caches them in two fields.
 * prepareBeDestroy unregisters that listener and must run before the collector is dropped.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;
import com.miui.powerkeeper.feedbackcontrol.ThermalManager;
import com.miui.powerkeeper.thermalcollector.CollectorManager;

import org.json.JSONObject;

public class ThermalCollector extends BaseCollector {
    public static final String TAG = "CollectorThermal";

    public static final String KEY_PLUG_TYPE = "plug_type";
    public static final String KEY_CAPACITY = "capacity";
    public static final String KEY_BROAD_TEMP = "broad_temp";
    public static final String KEY_BATTERY_TEMP = "battery_temp";
    public static final String KEY_AMBIENT = "ambient_temp";
    public static final String KEY_TIMESTAMP = "timestamp";

    private PowerKeeperInterface.BatteryChangedCallback mBatteryChangedCallback;
    private int mPlugType = 0;
    /**
     * Both keep 0 until the first battery change callback, and that 0 is what collect reports if
     * it runs earlier.
     */
    private int mBatteryTemp = 0;

    public ThermalCollector() {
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
    public void collect() {
        JSONObject mJSONObject = getJson();
        try {
            mJSONObject.put(KEY_CAPACITY, ThermalInfoUtils.getCurrentCapacity());
            mJSONObject.put(KEY_PLUG_TYPE, mPlugType);
            mJSONObject.put(KEY_BROAD_TEMP, ThermalManager.ThermalTempInfoHelper.getXoThermalTemp());
            mJSONObject.put(KEY_BATTERY_TEMP, mBatteryTemp);
            mJSONObject.put(KEY_AMBIENT, ThermalManager.ThermalTempInfoHelper.getAmbientTemp());
            mJSONObject.put(KEY_TIMESTAMP, System.currentTimeMillis());
        }catch (Exception e) {
            // Any failing put stops the remaining puts, leaving the earlier keys in place, and
            // only the message is logged.
            CollectorManager.getHistory().log(e.getMessage());
        }
    }

    private PowerKeeperInterface.BatteryStatusListener mBatteryStatusReceiver = new PowerKeeperInterface.BatteryStatusListener() {
        @Override
        public void onBatteryChanged(int i, int i2, int i3, int temperature, int plugType, int i6) {
            // Only the temperature and plug type arguments are kept; the other four are ignored.
            mBatteryTemp = temperature;
            mPlugType = plugType;
        }
    };
}
