/*
 * Samples the current network type and signal strength for the high-temperature data collection.
 * checkTarget hands the work to the shared fixed thread pool and returns true at once. The pooled
 * task clears the previous modem and Wi-Fi values, runs netWorkUtil, and then tells CheckHightTemp
 * this check has finished, so its countdown drops by one. netWorkUtil stores either a Wi-Fi
 * percentage or a mobile signal level in CollectionData and keeps the last type and strength in
 * fields for logging.
 */
package com.miui.powerkeeper.thermal.dfscheck;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.thermal.dfsreport.ThermalDfsInterface;
import com.miui.powerkeeper.thermal.dfsreport.ThermalDfsThreadPool;

import java.util.concurrent.ExecutorService;

public class CheckNetWorkFunction implements ThermalDfsInterface.dfsCheck {
    private static final String TAG = "powerkeeper.dfsnetwork";
    private CollectionData mCollectionData;
    private String mNetworkType = "";
    /**
     * These hold the last sampled values. When a sample ends early they keep the previous round's
     * values, and -1 means no strength has been taken yet.
     */
    private int mSignalStrength = -1;
    private static CheckNetWorkFunction mCheckNetWorkFunctionInstance;
    private ExecutorService mFixThreadPool;

    public static synchronized CheckNetWorkFunction getCheckNetWorkFunctionInstance() {
        if (mCheckNetWorkFunctionInstance == null) {
            mCheckNetWorkFunctionInstance = new CheckNetWorkFunction();
        }
        return mCheckNetWorkFunctionInstance;
    }

    private CheckNetWorkFunction() {
        mCollectionData = CollectionData.getCollectionDataInstance();
        mFixThreadPool = ThermalDfsThreadPool.getThermalDfsThreadPoolInstance().getFixThreadPool();
    }

    @Override
    public boolean checkTarget() {
        Log.d(TAG, "network");
        mFixThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Clearing first means a round with no active network, or a failed manager lookup,
                // leaves both values cleared instead of stale.
                mCollectionData.clearModem();
                mCollectionData.clearWifi();
                netWorkUtil(PowerKeeperApplication.getAppContext());
                // Called only after sampling, so the countdown drops once the data has been
                // stored.
                CheckHightTemp.getCheckHighTempInstance().finshCallback(TAG);
                Log.d(TAG, "type " + mNetworkType + " signalstrength " + mSignalStrength);
            }
        });
        return true;
    }

    public void netWorkUtil(Context context) {
        int networkCode = 0;
        int networkStrength = 0;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // These early returns store nothing, but the task in checkTarget still reports completion
        // afterwards.
        if (cm == null || telephonyManager == null) {
            Log.e(TAG, "can not get manager");
            return;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            Log.e(TAG, "not have activate net");
            return;
        }

        networkCode = info.getType();

        if (networkCode == ConnectivityManager.TYPE_WIFI) {
            mNetworkType = "wifi";
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            Log.d(TAG, "wifi" + " strength:" + wifiInfo.getRssi() + " speed:" + wifiInfo.getLinkSpeed());
            // Maps RSSI into five buckets, 0 to 4, and then to a percentage: level 3 gives 3/4*100
            // = 75, and level 4 gives 100.
            int level = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
            mSignalStrength = networkStrength = (int) ( (level / (double)4) * 100);
            mCollectionData.setWifi(mSignalStrength);
        } else if (networkCode == ConnectivityManager.TYPE_MOBILE) {
            // Only LTE and NR set a label, so other mobile types keep whatever label the previous
            // sample left.
            if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                mNetworkType = "4G";
            } else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_NR) {
                mNetworkType = "5G";
            }
            SignalStrength signalStrength = telephonyManager.getSignalStrength();
            if (signalStrength != null) {
                // Unlike Wi-Fi, the mobile value stays a raw level rather than a percentage. If no
                // SignalStrength is available, nothing is stored and the logged strength stays 0.
                mSignalStrength = networkStrength = signalStrength.getLevel();
                mCollectionData.setModem(networkStrength);
            }
        }

        Log.d(TAG, "networkType: "+ networkCode);
        Log.d(TAG, "networkStrength: "+ networkStrength);
    }
}
