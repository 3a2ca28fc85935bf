/*
 * Rebuilds the same package-to-group map as its parent from thermal_group and
 * key_optimize_game_names, leaving out the video chat config. Unlike the parent, it does not
 * re-evaluate the current foreground app after the rebuild. The state therefore changes only on
 * the next foreground event, which is handled by the inherited elementChanged and
 * onForegroundChanged; initCurrentState, init and uninstall are also inherited unchanged.
 */
package com.miui.powerkeeper.thermal.listener;

import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.ScenarioManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

public class ForegroundSimpleListener extends ForegroundGroupListener {
    @Override
    public void updateCloudData() {
        String json = SimpleSettings.Misc.getString(getContext(),
                "thermal_group", "");
        String data = SimpleSettings.Misc.getString(getContext(),
                "key_optimize_game_names", "");
        // If parsing fails, the stack trace is logged to the scenario history and the method
        // returns, keeping the previous map.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            ScenarioManager.getHistory().log(stringWriter.toString());
        }
        if (jsonObject == null) {
            return;
        }

        // Cleared only once the JSON has parsed.
        mForegroundMap.clear();

        // Each list overwrites earlier ones with put, so the last list that names a package
        // decides its group; for example, "camera" (7) after "game2" (10) turns a package in both
        // into 7.
        int type;
        type = 3;
        String gameList = jsonObject.optString("game", "");
        // Skipped when absent, because splitting an empty string would add an empty key.
        if (!gameList.isEmpty()) {
            String[] gameApps = gameList.split(",");
            for (int i = 0; i < gameApps.length; i++) {
                mForegroundMap.put(gameApps[i], type);
            }
        }

        type = 6;
        String pubgList = jsonObject.optString("pubg", "");
        if (!pubgList.isEmpty()) {
            String[] gameApps = pubgList.split(",");
            for (int i = 0; i < gameApps.length; i++) {
                mForegroundMap.put(gameApps[i], type);
            }
        }

        type = 10;
        String game2List = jsonObject.optString("game2", "");
        if (!game2List.isEmpty()) {
            String[] gameApps = game2List.split(",");
            for (int i = 0; i < gameApps.length; i++) {
                mForegroundMap.put(gameApps[i], type);
            }
        }

        type = 12;
        String ysList = jsonObject.optString("yuanshen", "");
        if (!ysList.isEmpty()) {
            String[] gameApps = ysList.split(",");
            for (int i = 0; i < gameApps.length; i++) {
                mForegroundMap.put(gameApps[i], type);
            }
        }

        type = 7;
        String cameraList = jsonObject.optString("camera", "");
        if (!cameraList.isEmpty()) {
            String[] cameraApps = cameraList.split(",");
            for (int i = 0; i < cameraApps.length; i++) {
                mForegroundMap.put(cameraApps[i], type);
            }
        }

        type = 4;
        String evaluationList = jsonObject.optString("evaluation", "");
        if (!evaluationList.isEmpty()) {
            String[] evaluationApps = evaluationList.split(",");
            for (int i = 0; i < evaluationApps.length; i++) {
                mForegroundMap.put(evaluationApps[i], type);
            }
        }

        type = 5;
        String classzeroList = jsonObject.optString("class0", "");
        if (!classzeroList.isEmpty()) {
            String[] classzeroApps = classzeroList.split(",");
            for (int i = 0; i < classzeroApps.length; i++) {
                mForegroundMap.put(classzeroApps[i], type);
            }
        }

        type = 8;
        String youtubeList = jsonObject.optString("youtube", "");
        if (!youtubeList.isEmpty()) {
            String[] youtubeApps = youtubeList.split(",");
            for (int i = 0; i < youtubeApps.length; i++) {
                mForegroundMap.put(youtubeApps[i], type);
            }
        }

        type = 9;
        String arvrList = jsonObject.optString("arvr", "");
        if (!arvrList.isEmpty()) {
            String[] arvrApps = arvrList.split(",");
            for (int i = 0; i < arvrApps.length; i++) {
                mForegroundMap.put(arvrApps[i], type);
            }
        }

        type = 11;
        String navigationList = jsonObject.optString("navigation", "");
        if (!navigationList.isEmpty()) {
            String[] navigationApps = navigationList.split(",");
            for (int i = 0; i < navigationApps.length; i++) {
                mForegroundMap.put(navigationApps[i], type);
            }
        }

        type = 13;
        String videoList = jsonObject.optString("video", "");
        if (!videoList.isEmpty()) {
            String[] videoApps = videoList.split(",");
            for (int i = 0; i < videoApps.length; i++) {
                mForegroundMap.put(videoApps[i], type);
            }
        }

        type = 1;
        String huanjiList = jsonObject.optString("huanji", "");
        if (!huanjiList.isEmpty()) {
            String[] huanjiApps = huanjiList.split(",");
            for (int i = 0; i < huanjiApps.length; i++) {
                mForegroundMap.put(huanjiApps[i], type);
            }
        }

        type = 14;
        String demoList = jsonObject.optString("demo", "");
        if (!demoList.isEmpty()) {
            String[] demoApps = demoList.split(",");
            for (int i = 0; i < demoApps.length; i++) {
                mForegroundMap.put(demoApps[i], type);
            }
        }

        // "abnormal" is applied last among the JSON lists, so it overrides every other group for a
        // package it names.
        type = 2;
        String abnormalList = jsonObject.optString("abnormal", "");
        if (!abnormalList.isEmpty()) {
            String[] abnormalApps = abnormalList.split(",");
            for (int i = 0; i < abnormalApps.length; i++) {
                mForegroundMap.put(abnormalApps[i], type);
            }
        }

        // putIfAbsent keeps any group already set above, so only packages not listed in the JSON
        // get 16.
        String[] gameNames = data.split(",");
        for (String name : gameNames) {
            mForegroundMap.putIfAbsent(name, 16);
        }
    }
}
