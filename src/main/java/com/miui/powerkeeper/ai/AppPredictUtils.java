/*
 * Static helpers for the app-prediction code: a battery report read through dumpsys as JSON, a
 * package-to-launch-count map from the last day of usage stats, a path joined onto a content URI,
 * and a coarse low-memory test. None of the methods keeps state between calls.
 */
package com.miui.powerkeeper.ai;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.powerkeeper.utils.PowerLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPredictUtils {
    private static final String TAG = "AppPredictUtils";
    private static String BATTERY_TPP = "com.miui.powerkeeper/.powerchecker.PowerCheckerService battery_tpp";

    public static JSONObject getBatteryUsageTPP() {
        JSONObject jobj = null;
        try {
            StringBuffer tpp = new StringBuffer();
            BufferedReader reader = null;
            // Keeps every dumpsys output line except the "SERVICE" header and "  Client:" lines,
            // and joins them with no separator before parsing them as one JSON object. Empty
            // output, an I/O error or invalid JSON all yield null.
            Process p = Runtime.getRuntime().exec("dumpsys activity service " + BATTERY_TPP);
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;

            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("SERVICE") && !line.startsWith("  Client:")) {
                    tpp.append(line);
                }
            }

            if (!tpp.toString().equals("")) {
                jobj = new JSONObject(tpp.toString());

                if (PowerLog.V)
                    PowerLog.v(TAG,"getBatteryUsageTPP " + jobj.toString());
            }
        } catch (IOException e) {
            if (PowerLog.V)
                PowerLog.v(TAG, "getBatteryUsageTPP IOException e:" + e.getMessage());
        } catch (JSONException e) {
            if (PowerLog.V)
                PowerLog.v(TAG, "getBatteryUsageTPP JSONException e:" + e.getMessage());
        }

        return jobj;
    }

    public static HashMap<String, Integer> getStatsList(Context mContext) {
        Calendar beginTime = Calendar.getInstance();
        // The window is the 24 hours before now, found by stepping the calendar back one day.
        beginTime.add(Calendar.DAY_OF_YEAR, -1);
        List<UsageStats> statsMap = ((UsageStatsManager) mContext.getSystemService("usagestats")).queryUsageStats(UsageStatsManager.INTERVAL_BEST, beginTime.getTimeInMillis(), System.currentTimeMillis());
        // Callers get null, not an empty map, when the query gives null.
        if (statsMap == null) {
            return null;
        }
        HashMap<String, Integer> retMap = new HashMap<String, Integer>();
        // A package can appear in several entries; put overwrites, so the last entry's count is
        // kept rather than a sum. Entries with an empty name or a negative count are left out.
        for (UsageStats stats : statsMap) {
            String pkg = stats.getPackageName();
            int launchCount = stats.mLaunchCount;
            if (!TextUtils.isEmpty(pkg) && launchCount > -1) {
                retMap.put(pkg, Integer.valueOf(launchCount));
            } else if (!TextUtils.isEmpty(pkg)) {
                if (PowerLog.V)
                    PowerLog.v(TAG,"getStatsList error, launchCount:" + launchCount);
            } else {
                if (PowerLog.V)
                    PowerLog.v(TAG,"getStatsList error, pkg is empty");
            }
        }
        StringBuilder str = new StringBuilder();
        // The log string lists only positive counts, for example "com.a:3,".
        for (Map.Entry<String, Integer> entry : retMap.entrySet()) {
            if (((Integer) entry.getValue()).intValue() > 0) {
                str.append(((String) entry.getKey()));
                str.append(":");
                str.append(entry.getValue() + ",");
            }
        }
        if (PowerLog.V)
            PowerLog.v(TAG,"getStatsList map:" + str.toString());
        return retMap;
    }

    public static Uri getUriFor(Uri base, String path) {
        return Uri.withAppendedPath(base, path);
    }

    public static boolean isLowMemory() {
        // True when free memory is below a tenth of total: with total 8000 and free 700, 7000 <
        // 8000 is true; with free 800, 8000 is not less, so the result is false.
        long freeMemory = android.os.Process.getFreeMemory() * 10;
        long totalMemory = android.os.Process.getTotalMemory();
        return freeMemory < totalMemory;
    }
}
