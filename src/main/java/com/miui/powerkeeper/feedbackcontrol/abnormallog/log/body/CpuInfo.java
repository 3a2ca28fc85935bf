/*
 * Samples the top five processes by CPU rate and appends them to the cache. It also decides
 * whether the other collectors keep sampling. It does not check the continue-collect flag itself
 * but sets it on every call.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body;

import android.content.Context;

import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;
import com.miui.powerkeeper.feedbackcontrol.ThermalManager;

import java.util.List;
import java.util.stream.Collectors;

public class CpuInfo extends LogCollector {
    private final String TAG = "CpuInfoCollector";
    private final String TABLE = "Cpu Freq:";
    private final int CPU_COUNT = 5;

    public CpuInfo(Context context) {
        super(context);
        mLog.d(TAG,"create");
    }

    private boolean isAbNormal(List<ThermalManager.ProcessInfo> processInfos) {
        // True when at least one listed process has mPercent above 850; an empty list gives false,
        // which turns collection off for the other collectors.
        return !(processInfos.stream().filter(P -> P.mPercent > 850).collect(Collectors.toList())).isEmpty();
    }

    @Override
    public void collect() {
        mLog.d(TAG,"collect");
        List<ThermalManager.ProcessInfo> processInfos = ThermalInfoUtils.getTopProcessInfoByCpuRate(CPU_COUNT);
        boolean isAbNormal = isAbNormal(processInfos);
        mPublicSpace.setContinueCollect(isAbNormal);
        mCache.append(TABLE + "[" + processInfos.toString() + "Is Abnormal:" + isAbNormal + "] ");
    }

    @Override
    public void logout() {
        mLog.d(TAG,"logout");
    }
}
