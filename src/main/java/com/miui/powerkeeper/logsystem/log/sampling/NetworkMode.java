/*
 * Logs the active network's type name and signal strength at each sample and prints the collected
 * entries on flush. Both values come from the ConnectivityManager obtained in the constructor.
 * Each sample becomes one timestamped entry in mList, which the base class clears after catchLog
 * writes the entries.
 */
package com.miui.powerkeeper.logsystem.log.sampling;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.miui.powerkeeper.logsystem.utils.LSUtils;

public class NetworkMode extends SamplingCatchedLog {

    ConnectivityManager mManager;

    public NetworkMode(Context context) {
        super(context);
        mManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public String getInterfaceName() {
        return "network mode";
    }

    @Override
    public int getInterfaceLogType() {
        return 2097152;
    }

    class NMData extends Data {
        String networkType;
        int signalStrength;
    }

    /**
     * Returns "unknown" when there is no active network; otherwise it returns the type name
     * reported by NetworkInfo.
     */
    private String getNetworkType() {
        NetworkInfo networkInfo = mManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return "unknown";
        }
        return networkInfo.getTypeName();
    }

    /**
     * Reads the capabilities of the active network and logs 0 when there are none.
     * NetworkCapabilities.getSignalStrength needs API 29, which matches the annotation.
     */
    @TargetApi(29)
    private int getSignalStrength() {
        Network network = mManager.getActiveNetwork();
        NetworkCapabilities capabilities  = mManager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return 0;
        }
        return capabilities.getSignalStrength();
    }

    @Override
    protected boolean realProduceSystemLog(String cmd) {
        NMData data = new NMData();
        data.time = System.currentTimeMillis();

        data.networkType = getNetworkType();
        data.signalStrength = getSignalStrength();

        mList.add(data);
        return true;
    }

    @Override
    public void catchLog() {
        for (Data localD : mList) {
            addContent("Time: " + LSUtils.getStringDate(localD.time));
            NMData data = (NMData) localD;
            addContent("NetworkType: " + data.networkType);
            addContent("SignalStrength: " + data.signalStrength);
        }
        super.catchLog();
    }

}
