/*
 * Reports network context: connection type, Wi-Fi and modem signal, hotspot status and whether GPS
 * is enabled. GPS signal strength and the L1, L5 and B1 means are not measured here; those four
 * keys always hold VALUE_DEFAULT (-1). Like the other collectors, it writes into the JSON object
 * that BaseCollector reuses across calls.
 */
package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;
import com.miui.powerkeeper.thermalcollector.CollectorManager;
import com.miui.powerkeeper.thermalcollector.source.CollectorUtils;
import com.miui.powerkeeper.utils.CommonAdapter;

import org.json.JSONObject;

public class NetCollector extends BaseCollector {

    private static final String TAG = "CollectorNet";

    private static final String KEY_NET_TYPE = "net_type";
    private static final String KEY_WIFI_SIG = "wifi_sig";
    private static final String KEY_MODEM_SIG = "modem_sig";
    private static final String KEY_WIFI_AP = "wifi_ap";
    private static final String KEY_GPS = "gps";
    private static final String KEY_GPS_RSSI = "gps_rssi";
    private static final String KEY_L1_GPS_MEAN = "L1_gps_mean";
    private static final String KEY_L5_GPS_MEAN = "L5_gps_mean";
    private static final String KEY_B1_GPS_MEAN = "B1_gps_mean";

    public NetCollector() {
        super("CollectorNet");
    }

    @Override
    public void collect() {
        JSONObject data = getJson();
        try {
            // These reads run in order with the application context; the first one that throws
            // stops the rest, and keys not reached keep whatever an earlier collect wrote,
            // including the -1 defaults.
            data.put(KEY_NET_TYPE, ThermalInfoUtils.getNetType(mContext));
            data.put(KEY_WIFI_SIG, ThermalInfoUtils.getWifiSignal(mContext));
            data.put(KEY_MODEM_SIG, ThermalInfoUtils.getModemSignal(mContext));
            data.put(KEY_WIFI_AP, CollectorUtils.getWifiApStatus(mContext));
            data.put(KEY_GPS, CommonAdapter.isGpsEnabled(mContext));
            // Each of the four GPS metrics gets -1, so a consumer should read -1 as no measurement
            // rather than as a signal value.
            data.put(KEY_GPS_RSSI, VALUE_DEFAULT);
            data.put(KEY_L1_GPS_MEAN, VALUE_DEFAULT);
            data.put(KEY_L5_GPS_MEAN, VALUE_DEFAULT);
            data.put(KEY_B1_GPS_MEAN, VALUE_DEFAULT);
        } catch (Exception e) {
            CollectorManager.getHistory().log(e.getMessage());
        }
    }

    /**
     * No listeners are registered, so there is nothing to release when destroy is allowed.
     */
    @Override
    protected void prepareBeDestroy() {
    }
}
