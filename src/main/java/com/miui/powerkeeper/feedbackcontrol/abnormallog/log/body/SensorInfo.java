/*
 * Records the type and temperature reading of each thermal zone under the thermal sysfs directory.
 * The constructor starts a background thread that counts the zone entries and reads each zone's
 * type line into mTypeList in index order. collect then reads each zone's temp line and pairs it
 * with the type at the same index, so two zones give Ntc Info:[<type0>:<temp0> <type1>:<temp1> ].
 * Until that thread stores the count, mNtcNum stays -1 and collect emits only the empty brackets.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SensorInfo extends LogCollector{

    private final String TAG = "SensorInfoCollector";
    private final String TABLE = "Ntc Info:";
    private final String THERMAL_PATH = "sys/class/thermal/";
    private final String THERMAL_ZONE = "thermal_zone";

    /**
     * -1 means the zone count is not known yet; every loop over zones then runs zero times.
     */
    private int mNtcNum = -1;
    private final List<String> mTypeList = new ArrayList<>();

    public SensorInfo(Context context) {
        super(context);

        mLog.d(TAG, "create");

        new Thread(new Runnable() {
            @Override
            public void run() {
                mNtcNum = (int)getThermalZoneNum();

                mLog.d(TAG, "ntc num: " + mNtcNum);

                for (int i = 0; i < mNtcNum; i++) {
                    String modePath = THERMAL_PATH + THERMAL_ZONE + i + "/type";
                    File file = new File(modePath);
                    if (!file.exists()) {
                        mLog.e(TAG, "ntc type error");
                    }
                    try (BufferedReader reader =
                                 new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                        String str = reader.readLine();
                        mTypeList.add(str);
                    } catch (Exception e) {
                        mLog.e(TAG, "error at num: " + i);
                        e.printStackTrace();
                    }
                }
            }
        }
        ).start();
    }

    private long getThermalZoneNum() {
        File path = new File(THERMAL_PATH);
        File[] files = path.listFiles();
        if (files == null || files.length == 0) return 0;
        // Counts every directory entry whose name contains thermal_zone anywhere in it. A missing
        // or empty directory yields 0.
        return Arrays.stream(files).filter(f -> Pattern.matches(".*" + THERMAL_ZONE + ".*", f.getName())).count();
    }

    @Override
    public void collect() {
        if (!mPublicSpace.isContinueCollect()) return;

        mLog.d(TAG, "collect");

        StringBuilder sb = new StringBuilder();

        sb.append(TABLE + "[");

        // Each temp file is read fresh on every call; a failed read is logged and that zone is
        // left out of the record.
        for (int i = 0; i < mNtcNum; i++) {

            String modePath = THERMAL_PATH + THERMAL_ZONE + i + "/temp";

            File file = new File(modePath);
            if (!file.exists()) {
                mLog.e(TAG, "ntc temp error");
            }

            try (BufferedReader reader =
                         new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                String tempStr = reader.readLine();
                sb.append(mTypeList.get(i)).append(":").append(tempStr).append(" ");
            } catch (Exception e) {
                mLog.d(TAG, "error at num: " + i);
                e.printStackTrace();
            }
        }

        sb.append("]");

        mCache.append(sb.toString());
    }

    /**
     * Returns -1 until the counting thread has stored its result.
     */
    public int getNtcNum() { return mNtcNum; }

    @Override
    public void logout() {
        mLog.d(TAG, "logout");
    }
}
