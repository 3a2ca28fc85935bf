/*
 * Turns traffic counters into per-interval speeds and appends them with the network type and
 * signals. The last counter values and their time are kept between calls, so each speed covers the
 * gap since the previous call. Wifi traffic is derived as total traffic minus mobile traffic.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body;

import android.content.Context;
import android.net.TrafficStats;

import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;

public class NetworkInfo extends LogCollector {
    private final String TAG = "NetworkInfoCollector";
    private final String TABLE = "Network Info:";
    private final String[] NET_TYPES = {"4G", "5G", "wifi", "wifi6"};

    private long mLastTime = 0;
    private long mLastMobileDownBytes = 0;
    private long mLastMobileUpBytes = 0;
    private long mLastWifiDownBytes = 0;
    private long mLastWifiUpBytes = 0;
    private long mMobileUpSpeed = 0;
    private long mMobileDownSpeed = 0;
    private long mWifiUpSpeed = 0;
    private long mWifiDownSpeed = 0;


    public NetworkInfo(Context context) {
        super(context);
        // Seeds the stored counters and time, so the first collect measures from construction. The
        // speeds from this seeding call use a stored time of 0 and are replaced by the first
        // collect.
        calculateNetworkSpeed();
        mLog.d(TAG,"create");
    }

    private void calculateNetworkSpeed() {
        mLog.d(TAG,"calculate network speed");
        long currentMobileBytesOut = TrafficStats.getMobileTxBytes();
        long currentMobileBytesIn = TrafficStats.getMobileRxBytes();
        long currentWifiBytesOut = TrafficStats.getTotalTxBytes() - currentMobileBytesOut;
        long currentWifiBytesIn = TrafficStats.getTotalRxBytes() - currentMobileBytesIn;
        long time = System.currentTimeMillis();
        // Bytes are divided by milliseconds, which equals thousands of bytes per second. For
        // example, 500000 bytes over 2000 ms gives 250. Integer division drops the remainder.
        mMobileUpSpeed = (currentMobileBytesOut - mLastMobileUpBytes) / (time - mLastTime);
        mMobileDownSpeed = (currentMobileBytesIn - mLastMobileDownBytes) / (time - mLastTime);
        mWifiUpSpeed = (currentWifiBytesOut - mLastWifiUpBytes) / (time - mLastTime);
        mWifiDownSpeed = (currentWifiBytesIn - mLastWifiDownBytes) / (time - mLastTime);
        mLastMobileUpBytes = currentMobileBytesOut;
        mLastMobileDownBytes = currentMobileBytesIn;
        mLastWifiUpBytes = currentWifiBytesOut;
        mLastWifiDownBytes = currentWifiBytesIn;
        mLastTime = time;
        mLog.d(TAG,"mMobileUpSpeed: " + String.valueOf(mMobileUpSpeed)
                + " mMobileDownSpeed: " + String.valueOf(mMobileDownSpeed) + " mWifiUpSpeed: "
                + String.valueOf(mWifiUpSpeed) + " mWifiDownSpeed: " + String.valueOf(mWifiDownSpeed)
                + " mLastMobileUpBytes: " + String.valueOf(mLastMobileUpBytes)
                + " mLastMobileDownBytes: " + String.valueOf(mLastMobileDownBytes)
                + " mLastWifiUpBytes: " + String.valueOf(mLastWifiUpBytes)
                + " mLastWifiDownBytes: " + String.valueOf(mLastWifiDownBytes));
    }

    @Override
    public void collect() {
        if(!mPublicSpace.isContinueCollect()) {
            return;
        }
        mLog.d(TAG,"collect");
        calculateNetworkSpeed();
        int netType = ThermalInfoUtils.getNetType(mContext);
        int modemSignal = ThermalInfoUtils.getModemSignal(mContext);
        int wifiSignal = ThermalInfoUtils.getWifiSignal(mContext);
        // getNetType must return 0 to 3, the indices of NET_TYPES. The speeds are the ones just
        // computed above.
        mCache.append(TABLE + "[" + "Network type:" + NET_TYPES[netType] +
                " Modem Signal:" + modemSignal +
                " Wifi Signal:" + wifiSignal +
                " Wifi Up Speed:" + mWifiUpSpeed + "kb/s" +
                " Wifi Down Speed:" + mWifiDownSpeed + "kb/s" +
                " Mobile Up Speed:" + mMobileUpSpeed + "kb/s" +
                " Mobile Down Speed:" + mMobileDownSpeed + "kb/s] ");
    }

    @Override
    public void logout() {
        mLog.d(TAG,"logout");
    }
}
