/*
 * Maps the foreground package name to a group number and keeps that number as the state, using 97
 * for unlisted packages. updateCloudData rebuilds mForegroundMap from the thermal_group JSON, the
 * key_optimize_game_names list and the video chat config, then re-evaluates the current foreground
 * app. Foreground events (message -9) look the new package up in the same map. init subscribes to
 * the DBObserver key and to foreground info, and uninstall removes both.
 */
package com.miui.powerkeeper.thermal.listener;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.thermal.ScenarioManager;
import com.miui.powerkeeper.thermal.resource.DBObserver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import miui.process.ForegroundInfo;

import org.json.JSONObject;

public class ForegroundGroupListener extends ElementListener {
    /**
     * Package name to group number; protected so that subclasses can rebuild it in their own
     * updateCloudData.
     */
    protected final Map<String, Integer> mForegroundMap = new HashMap<>();

    @Override
    public int initCurrentState() {
        ForegroundInfo foregroundInfo = PowerKeeperManager.getInstance()
                .getEventsAggregator().getForegroundInfo();
        // With no foreground info yet, the state starts at 97.
        if (foregroundInfo != null) {
            return mForegroundMap.getOrDefault(foregroundInfo.mForegroundPackageName,
                    97);
        } else {
            return 97;
        }
    }

    @Override
    public void updateCloudData() {
        String json = SimpleSettings.Misc.getString(getContext(),
                "thermal_group", "");
        String data = SimpleSettings.Misc.getString(getContext(),
                "key_optimize_game_names", "");
        String video_chat_data = CloudFunctionConfig.getFunctionParameters2(getContext(),
                "thermal_videochat_config_enable", "");
        // If parsing fails, the stack trace goes to the scenario history and the method returns
        // before clearing, so the previous map stays in use.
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

        // Cleared only after the JSON parses, so entries dropped from the cloud data do not
        // linger.
        mForegroundMap.clear();

        // Lists are applied in this order with put, so a package in several lists keeps the last
        // one's number: a package in both "game" (3) and "abnormal" (2) ends up as 2.
        int type;
        type = 3;
        String gameList = jsonObject.optString("game", "");
        // The guard skips absent lists, since splitting an empty string yields one empty entry.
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

        type = 2;
        String abnormalList = jsonObject.optString("abnormal", "");
        if (!abnormalList.isEmpty()) {
            String[] abnormalApps = abnormalList.split(",");
            for (int i = 0; i < abnormalApps.length; i++) {
                mForegroundMap.put(abnormalApps[i], type);
            }
        }

        // putIfAbsent lets groups from thermal_group win: a package already in "game" stays 3 and
        // does not become 16.
        String[] gameNames = data.split(",");
        for (String name : gameNames) {
            mForegroundMap.putIfAbsent(name, 16);
        }

        // put overrides every earlier group, so video chat packages always end up as 15.
        String[] videochats = video_chat_data.split(",");
        for (String videochat : videochats) {
            mForegroundMap.put(videochat, 15);
        }

        //check latest foreground info
        ForegroundInfo foregroundInfo = PowerKeeperManager.getInstance()
                .getEventsAggregator().getForegroundInfo();
        if (foregroundInfo != null) {
            onForegroundChanged(foregroundInfo.mForegroundPackageName);
        }
    }


    @Override
    public void elementChanged(int what, Object obj, int arg1, int arg2) {
        switch (what) {
            // Foreground events carry a ForegroundInfo whose package name is looked up in the map.
            case -9:
                ForegroundInfo foregroundInfo = (ForegroundInfo) obj;
                onForegroundChanged(foregroundInfo.mForegroundPackageName);
                break;
            default:
                break;
        }
    }

    protected void onForegroundChanged(String foreground) {
        // Unlisted packages give 97, and modifyCurrentState ignores a repeat of the current value.
        modifyCurrentState(mForegroundMap.getOrDefault(foreground, 97));
    }

    @Override
    void init() {
        // Registers under the same settings key that updateCloudData reads game names from.
        DBObserver.getInstance().registerUser("key_optimize_game_names", this);
        PowerKeeperManager.getInstance().getEventsAggregator().registerForForegroundInfo(
                mElementHandler);
    }

    @Override
    public void uninstall() {
        // Detaches from the cloud control manager first, then from the DBObserver key.
        super.uninstall();
        DBObserver.getInstance().unregisterUser("key_optimize_game_names", this);
    }

    public boolean isGameModeApp(String pkname) {
        // Only the "game" (3), "pubg" (6) and "game2" (10) lists count, so a package known only
        // from key_optimize_game_names (16) returns false.
        int type = mForegroundMap.getOrDefault(pkname, 97);
        return type == 3 || type == 6
                || type == 10;
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        pw.println("mForegroundMap: " + mForegroundMap);
    }
}
