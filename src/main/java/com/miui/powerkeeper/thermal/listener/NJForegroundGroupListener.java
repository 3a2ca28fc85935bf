/*
 * Adds package groups from a settings string on top of the inherited foreground grouping.
 * updateCloudData first runs the base update. It then parses the "thermal_group" JSON and maps
 * each package in the "douyin" list to 18 and each package in the "update" list to 19. On a
 * foreground event, a package found in that map sets the state directly to its mapped value. Any
 * other package goes to the inherited onForegroundChanged.
 */
package com.miui.powerkeeper.thermal.listener;

import android.content.Context;

import com.miui.powerkeeper.cloudcontrol.AutoRegister;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.ScenarioManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import miui.process.ForegroundInfo;

import org.json.JSONObject;

public class NJForegroundGroupListener extends ForegroundGroupListener {
    public static final int ELEMENT_FOREGROUND_DOUYIN = 18;
    public static final int ELEMENT_FOREGROUND_UPDATE = 19;
    /**
     * Maps a package name to a state value. Only updateCloudData fills it, so it stays empty until
     * that method has run.
     */
    private final Map<String, Integer> mAppendForegroundMap = new HashMap<>();

    @Override
    public void elementChanged(int eventId, Object obj, int arg1, int arg2) {
        switch (eventId) {
            // Event -9 carries a ForegroundInfo; every other event id falls through untouched.
            case -9:
                ForegroundInfo foregroundInfo = (ForegroundInfo) obj;
                String packageName = foregroundInfo.mForegroundPackageName;
                if (!mAppendForegroundMap.containsKey(packageName)) {
                    onForegroundChanged(packageName);
                } else {
                    modifyCurrentState(mAppendForegroundMap.getOrDefault(packageName, 97));
                }
                break;
        }
    }

    @Override
    public void updateCloudData() {
        super.updateCloudData();
        Context context = AutoRegister.getContext();
        String str = SimpleSettings.Misc.getString(context, "thermal_group", "");
        JSONObject bigFilterJSONObject = null;
        try {
            bigFilterJSONObject = new JSONObject(str);
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            ScenarioManager.getHistory().log(errors.toString());
        }
        // A parse failure writes the stack trace to the scenario history and returns before the
        // clear below, so the groups from the last good parse stay in effect.
        if (bigFilterJSONObject == null) {
            return;
        }
        mAppendForegroundMap.clear();

        String douyin = bigFilterJSONObject.optString("douyin", "");
        if (!douyin.isEmpty()) {
            // The list is split on commas with no trimming: "a,b" gives keys "a" and "b", but "a,
            // b" stores " b" with its leading space.
            String[] douyinArray = douyin.split(",");
            for (int i = 0; i < douyinArray.length; i++) {
                mAppendForegroundMap.put(douyinArray[i], ELEMENT_FOREGROUND_DOUYIN);
            }
        }

        String update = bigFilterJSONObject.optString("update", "");
        if (!update.isEmpty()) {
            // A package named in both lists ends up with 19, because these entries are put after
            // the "douyin" ones and overwrite them.
            String[] updateArray = update.split(",");
            for (int i = 0; i < updateArray.length; i++) {
                mAppendForegroundMap.put(updateArray[i], ELEMENT_FOREGROUND_UPDATE);
            }
        }
    }
}
