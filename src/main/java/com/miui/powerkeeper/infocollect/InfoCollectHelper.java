/*
 * Gathers device information for reporting: parameter-name constants, the busiest processes from
 * one run of the shell top command, and network throughput from cumulative byte totals.
 * getNetworkSpeed keeps the previous sample's time and byte total in fields, so each call measures
 * the interval since the call before it, and the first call returns 0. Byte totals come from a
 * network-assistant content provider and fall back to TrafficStats when the provider cannot be
 * read.
 */
package com.miui.powerkeeper.infocollect;

import android.content.Context;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class InfoCollectHelper {
    private static final String BOOT_COMPLETED = "sys.boot_completed";
    public static final String CONFIG_KEY = "powerkeeper_hidemodeinfo";
    public static final String KEY_ACTIVE = "active";
    public static final String KEY_AFTER = "after";
    public static final String KEY_BACKGROUND = "bg";
    public static final String KEY_BEFORE = "before";
    public static final String KEY_DOZE = "doze";
    public static final String KEY_ENTER = "enter";
    public static final String KEY_EXIT = "exit";
    public static final String KEY_FORCE_IDLE = "force_idle";
    public static final String KEY_FOREGROUND = "fg";
    public static final String KEY_FREEZE = "freeze";
    public static final String KEY_GPS = "gps";
    public static final String KEY_INFO = "info_collect";
    public static final String KEY_NET_SPEED = "net_speed";
    public static final String KEY_NET_TYPE = "net_type";
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_PAROLED = "paroled";
    public static final String KEY_SCREEN = "screen";
    public static final String KEY_SCREEN_LIGHT = "screen_light";
    public static final String KEY_SCREEN_OFF = "screen_off";
    public static final String KEY_SCREEN_ON = "screen_on";
    public static final String KEY_SETTINGS = "settings";
    public static final String KEY_STANDBY = "standby";
    public static final String KEY_SYNC = "sync";
    public static final String KEY_SYSTEM_DOZE = "system_doze";
    public static final String KEY_TEMP = "temperature";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_TOP = "top";
    public static final String KEY_WAKELOCK = "wakelock";
    public static final String TAG = InfoCollectHelper.class.getSimpleName();
    public static final String TOTAL_RX_BYTE = "total_rx_byte";
    public static final String TOTAL_TX_BYTE = "total_tx_byte";
    /**
     * Queried by getTotalByte; the first row is expected to hold the total_tx_byte and
     * total_rx_byte columns.
     */
    private static final String URI_NA_TRAFFIC_STATS = "content://com.miui.networkassistant.provider/na_traffic_stats";
    private static InfoCollectHelper sInstance = null;
    private Context mContext;
    private Uri mNetworkUri;
    private long mLastTime;
    private long mTotalBytes;

    private InfoCollectHelper(Context context) {
        mContext = context;
        mNetworkUri = Uri.parse(URI_NA_TRAFFIC_STATS);
        mLastTime = 0;
    }

    /**
     * Keeps the application context, so the shared instance never holds the context of whichever
     * caller created it first.
     */
    public static synchronized InfoCollectHelper getInstance(Context context) {
        InfoCollectHelper infoCollectHelper;
        synchronized (InfoCollectHelper.class) {
            if (sInstance == null) {
                sInstance = new InfoCollectHelper(context.getApplicationContext());
            }
            infoCollectHelper = sInstance;
        }
        return infoCollectHelper;
    }

    public String getTopPackages(int topN) {
        StringBuilder topPackStr = new StringBuilder();
        // For topN 5 this runs "top -n 1 -d 1 -m 5": one refresh limited to five process entries.
        String cmd = new StringBuilder("top -n 1 -d 1 -m ").append(topN).toString();
        List<String> lines = new ArrayList<>();
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(cmd).getInputStream()));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Takes the last topN output lines as the process rows. If output has fewer lines than
        // that, for example when exec threw and nothing was read, it returns null; topN 0 gives an
        // empty string.
        int startPosition = lines.size() - topN;
        if (startPosition < 0) {
            return null;
        }
        for (int i = startPosition; i < lines.size(); i++) {
            String line2 = (String) lines.get(i);
            if (!(line2 == null || line2.length() == 0)) {
                // Splits on runs of spaces and appends fields 9 and 2 as "(field9:field2)". Lines
                // with fewer than ten fields are skipped, not reported.
                String[] lalbDetails = line2.split(" +");
                if (!(lalbDetails == null || lalbDetails.length < 10)) {
                    topPackStr.append("(").append(lalbDetails[9]).append(":").append(lalbDetails[2]).append(")");
                }
            }
        }
        return topPackStr.toString();
    }

    private long getTotalByte() {
        long totalByte = 0;
        // Only an exact "0" skips the query and returns 0; any other value, including an unset
        // property, goes on to read the provider.
        if (SystemProperties.get(BOOT_COMPLETED).equals("0")) {
            Log.d(TAG, "not boot complete yet\uff01");
        } else {
            Cursor dataCursor = this.mContext.getContentResolver().query(this.mNetworkUri, null, null, null, null);
            boolean queryFailed = false;
            if (dataCursor != null) {
                try {
                    if (dataCursor.moveToFirst()) {
                        // Reads only the first row and sums transmitted and received bytes; an
                        // empty cursor leaves the total at 0 without using the fallback.
                        totalByte = dataCursor.getLong(dataCursor.getColumnIndex(TOTAL_TX_BYTE));
                        totalByte = dataCursor.getLong(dataCursor.getColumnIndex(TOTAL_RX_BYTE)) + totalByte;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "InfoCollectHelper getTotalByte:", e);
                    queryFailed = true;
                } finally {
                    dataCursor.close();
                }
            }
            // fall back to the system counters when the provider can't be read
            if (queryFailed || dataCursor == null) {
                totalByte = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
            }
            Log.d(TAG, "totalByte:" + totalByte);
        }
        return totalByte;
    }

    public long getNetworkSpeed() {
        long currTime = System.currentTimeMillis();
        long totalByte = getTotalByte();
        long speed = 0;
        // A zero reading clears the stored baseline and reads once more. Because mLastTime is then
        // 0, this call returns 0 and the new reading becomes the next baseline.
        if (totalByte == 0) {
            this.mTotalBytes = 0;
            this.mLastTime = 0;
            totalByte = getTotalByte();
        }
        // A speed is computed only when both samples are nonzero, the clock moved forward and the
        // byte total grew; a counter reset or a clock step back yields 0. Example: 1,000,000 bytes
        // before and 1,500,000 now, 2000 ms apart, gives 500,000 × 1000 / 2000 = 250,000 bytes per
        // second.
        if (!(this.mLastTime == 0 || currTime <= this.mLastTime || this.mTotalBytes == 0 || totalByte == 0 || totalByte <= this.mTotalBytes)) {
            speed = ((totalByte - this.mTotalBytes) * 1000) / (currTime - this.mLastTime);
        }
        // The baseline is replaced on every call, even when the speed came out 0, so the next
        // interval always starts from this sample.
        this.mLastTime = currTime;
        this.mTotalBytes = totalByte;
        return speed;
    }
}
