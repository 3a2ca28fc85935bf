/*
 * Loads a JSON tuning profile in two passes and keeps the result as string lists for CPU levels,
 * GPU levels, common settings, system defaults and ten game scenes. The first pass reads perf_map
 * and fills mSceneMap with a logical key to an array name, for example cpu_level.cpu_level_high =
 * "cfg_a". The second pass opens perf_configs under this device's name and copies each mapped
 * array, so cfg_a: ["x","y"] becomes mCpuLevelHigh = [x, y]. The map pass must run first, because
 * the config pass finds arrays only through mSceneMap. Inner classes parse short game status
 * messages into ints and a frame rate.
 */
package com.miui.powerkeeper.perfengine;

import static com.miui.powerkeeper.perfengine.SchedDataConstants.*;

import android.util.Slog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedConfig {
    /**
     * Upper bound of 5 × 1024 × 1024 = 5,242,880 bytes on the stream size that parseDefaultConfig
     * accepts; a larger reported size is rejected before any buffer is allocated.
     */
    private static final int    PROFILE_MAX_BYTE = 5 * 1024 * 1024;
    private static final String TAG = "PeSchedController";

    /**
     * Set from header.user_version by parseHead; it stays null until a header is parsed, and a
     * profile without a header leaves the previous value in place.
     */
    public  String mVersion = null;
    /**
     * Names the object inside perf_configs that parsePerfConfigs opens; a profile with no entry
     * under this name fails that pass.
     */
    public  String mDeviceName = null;

    //1. CPU
    private CopyOnWriteArrayList<String> mCpuLevelHigh = new CopyOnWriteArrayList<String>();
    private CopyOnWriteArrayList<String> mCpuLevelMedium = new CopyOnWriteArrayList<String>();
    private CopyOnWriteArrayList<String> mCpuLevelLow = new CopyOnWriteArrayList<String>();

    //2. GPU
    private CopyOnWriteArrayList<String> mGpuLevelHigh = new CopyOnWriteArrayList<String>();
    private CopyOnWriteArrayList<String> mGpuLevelMedium = new CopyOnWriteArrayList<String>();
    private CopyOnWriteArrayList<String> mGpuLevelLow = new CopyOnWriteArrayList<String>();

    //3. Common
    private CopyOnWriteArrayList<String> mCommonConfigs = new CopyOnWriteArrayList<String>();

    //4. System default
    private CopyOnWriteArrayList<String> mSystemConfigs = new CopyOnWriteArrayList<String>();


    /**
     * Maps a logical key, such as cpu_level_high or scene_launch, to the name of the array holding
     * its settings in the device's perf_configs object. It is cleared at the start of each
     * parsePerfMaps, so only keys named by the latest perf_map survive.
     */
    private ConcurrentHashMap<String, String> mSceneMap = new ConcurrentHashMap<String, String>();

    /**
     * Maps each scene key to its list. Its key set drives both parseScenes and parseScenesConifgs,
     * so a scene registered here is mapped and filled without changing those two methods.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<String>> mSceneCollections = new ConcurrentHashMap<String, CopyOnWriteArrayList<String>>();

    private CopyOnWriteArrayList<String> mSceneDefault = new CopyOnWriteArrayList<String>();

    private CopyOnWriteArrayList<String> mSceneLaunch = new CopyOnWriteArrayList<String>();

    private CopyOnWriteArrayList<String> mSceneUpdate = new CopyOnWriteArrayList<String>();

    private CopyOnWriteArrayList<String> mSceneLogin = new CopyOnWriteArrayList<String>();

    private CopyOnWriteArrayList<String> mSceneMain = new CopyOnWriteArrayList<String>();

    private CopyOnWriteArrayList<String> mSceneSelfLoading = new CopyOnWriteArrayList<String>();

    private CopyOnWriteArrayList<String> mSceneWaitLoading = new CopyOnWriteArrayList<String>();

    private CopyOnWriteArrayList<String> mSceneFighting = new CopyOnWriteArrayList<String>();

    private CopyOnWriteArrayList<String> mSceneBBQ = new CopyOnWriteArrayList<String>();

    private CopyOnWriteArrayList<String> mSceneVictory = new CopyOnWriteArrayList<String>();

    /**
     * Registers the ten scene lists under their SceneId keys before any parse, because both scene
     * passes walk this map; the scene_load key fills the list that dump prints as SCENE LOGIN.
     */
    public SchedConfig (String deviceName) {
        mDeviceName = deviceName;
        mSceneCollections.put(SceneId.SCENE_DEFAULT, mSceneDefault);
        mSceneCollections.put(SceneId.SCENE_LAUNCH, mSceneLaunch);
        mSceneCollections.put(SceneId.SCENE_UPDATE, mSceneUpdate);
        mSceneCollections.put(SceneId.SCENE_LOAD, mSceneLogin);
        mSceneCollections.put(SceneId.SCENE_MAIN, mSceneMain);
        mSceneCollections.put(SceneId.SCENE_SELFLOAD, mSceneSelfLoading);
        mSceneCollections.put(SceneId.SCENE_WAITLOAD, mSceneWaitLoading);
        mSceneCollections.put(SceneId.SCENE_FIGHT, mSceneFighting);
        mSceneCollections.put(SceneId.SCENE_BBQ, mSceneBBQ);
        mSceneCollections.put(SceneId.SCENE_VICTORY, mSceneVictory);
    }

    /**
     * Fills the three CPU lists from the device object. The result of parsePerConfig is ignored,
     * so a failed array does not stop the later ones or the chain in parsePerfConfigs.
     */
    private boolean parseCPUConfigs(JSONObject configuration) {
        try {
            parsePerConfig(CPULevel.LEVEL_HIGH, configuration, mCpuLevelHigh);
            parsePerConfig(CPULevel.LEVEL_MEDIUM, configuration, mCpuLevelMedium);
            parsePerConfig(CPULevel.LEVEL_LOW, configuration, mCpuLevelLow);
            return true;
        } catch (Exception e) {
            Slog.e(TAG, "parse cpu error : " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Records, under the logical level keys, the array names given in perf_map.cpu_level. A
     * missing cpu_level object is not an error. A value of the wrong type makes a cast throw
     * ClassCastException, which is caught and returns false, cutting short the && chain in
     * parsePerfMaps.
     */
    private boolean parseCPULevel(JSONObject maps) {
        try {
            JSONObject scenes;
            scenes = (JSONObject) maps.opt(CPULevel.name);
            if (scenes == null) {
                Slog.d(TAG, "no required to update scenes");
                return true;
            }
            // updateConfigMap skips null, so a level key absent here gets no mapping, and
            // parsePerConfig then leaves that list untouched.
            updateConfigMap(CPULevel.LEVEL_HIGH, (String) scenes.opt(CPULevel.LEVEL_HIGH));
            updateConfigMap(CPULevel.LEVEL_MEDIUM, (String) scenes.opt(CPULevel.LEVEL_MEDIUM));
            updateConfigMap(CPULevel.LEVEL_LOW, (String) scenes.opt(CPULevel.LEVEL_LOW));
            return true;
        } catch (Exception e) {
            Slog.e(TAG, "parse cpu level error : " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same scheme as parseCPULevel, applied to the single level_game_common key under
     * game_common_config.
     */
    private boolean parseCommonConfig(JSONObject maps) {
        try {
            JSONObject scenes;
            scenes = (JSONObject) maps.opt(Game_common_config.name);
            if (scenes == null) {
                Slog.d(TAG, "no required to update common config");
                return true;
            }
            updateConfigMap(Game_common_config.LEVEL_GAME_COMMON, (String) scenes.opt(Game_common_config.LEVEL_GAME_COMMON));
            return true;
        } catch (Exception e) {
            Slog.e(TAG, "parse common config error : " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills mCommonConfigs from the array that level_game_common maps to.
     */
    private boolean parseCommonConfigs(JSONObject configuration) {
        try {
            parsePerConfig(Game_common_config.LEVEL_GAME_COMMON, configuration, mCommonConfigs);
            return true;
        } catch (Exception e) {
            Slog.e(TAG, "parse common config error : " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * GPU counterpart of parseCPUConfigs; it fills the three GPU lists in the same way.
     */
    private boolean parseGPUConfigs(JSONObject configuration) {
        try {
            parsePerConfig(GPULevel.LEVEL_HIGH, configuration, mGpuLevelHigh);
            parsePerConfig(GPULevel.LEVEL_MEDIUM, configuration, mGpuLevelMedium);
            parsePerConfig(GPULevel.LEVEL_LOW, configuration, mGpuLevelLow);
            return true;
        } catch (Exception e) {
            Slog.e(TAG, "parse gpu error : " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * GPU counterpart of parseCPULevel; it reads perf_map.gpu_level.
     */
    private boolean parseGPULevel(JSONObject maps) {
        try {
            JSONObject scenes;
            scenes = (JSONObject) maps.opt(GPULevel.name);
            if (scenes == null) {
                Slog.d(TAG, "no required to update scenes");
                return true;
            }
            updateConfigMap(GPULevel.LEVEL_HIGH, (String) scenes.opt(GPULevel.LEVEL_HIGH));
            updateConfigMap(GPULevel.LEVEL_MEDIUM, (String) scenes.opt(GPULevel.LEVEL_MEDIUM));
            updateConfigMap(GPULevel.LEVEL_LOW, (String) scenes.opt(GPULevel.LEVEL_LOW));
            return true;
        } catch (Exception e) {
            Slog.e(TAG, "parse gpu level error : " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the version string from the optional header object. A header that is present but lacks
     * user_version throws JSONException and returns false, which stops parseUpdateConfig before
     * any perf_sched data is read.
     */
    private boolean parseHead(JSONObject configuration) {
        try {
            JSONObject header;
            header = (JSONObject) configuration.opt(Head.name);
            if (header == null) {
                Slog.d(TAG, "not required to update header");
                return true;
            }
            mVersion = header.getString(Head.VERSION);
            return true;
        } catch (JSONException e) {
            Slog.e(TAG, "parse head error : " + e.toString());
            return false;
        }
    }

    /**
     * Resolves perf through mSceneMap to an array name and replaces the list's contents with that
     * array's strings. With no mapping it returns true and keeps the list as it was. With a
     * mapping, the list is cleared first, so a missing array leaves it empty, and a failure part
     * way leaves only the entries read before it and returns false.
     */
    private boolean parsePerConfig(String perf, JSONObject configuration, CopyOnWriteArrayList<String> scenes) {
        String srcConfig = mSceneMap.get(perf);
        if (srcConfig == null) {
            return true;
        }
        scenes.clear();
        try {
            JSONArray perfArray = (JSONArray) configuration.opt(srcConfig);
            if (perfArray != null) {
                if (perfArray.length() > 0) {
                    for (int i = 0; i < perfArray.length(); i++) {
                        scenes.add(perfArray.getString(i));
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Slog.e(TAG, "parse config error : " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens perf_configs, then the object named by mDeviceName, and runs the five fill passes in
     * order. getJSONObject throws if either object is missing; that is caught and returns false
     * before any list is changed.
     */
    private boolean parsePerfConfigs(JSONObject maps) {
        try {
            JSONObject scenes;
            scenes = maps.getJSONObject(Perf_configs.name);
            scenes = scenes.getJSONObject(mDeviceName);

            return parseScenesConifgs(scenes) && parseCPUConfigs(scenes) && parseGPUConfigs(scenes)
                    && parseCommonConfigs(scenes) && parseSysDefaultConfigs(scenes);
        } catch (Exception e) {
            Slog.e(TAG, "parse PerfConfigs error : " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rebuilds mSceneMap from perf_map. The map is cleared before the lookup, so a profile lacking
     * perf_map leaves it empty and returns false. The five readers are chained with &&, so the
     * first failure skips the rest.
     */
    private boolean parsePerfMaps(JSONObject maps) {
        try {
            mSceneMap.clear();
            JSONObject scenes;
            scenes = maps.getJSONObject(Perf_map);
            return parseScenes(scenes) && parseCPULevel(scenes) && parseGPULevel(scenes)
                    && parseCommonConfig(scenes) && parseSystemDefault(scenes);
        } catch (Exception e) {
            Slog.e(TAG, "parse perfMaps error : " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Takes the perf_sched object and runs the map pass before the config pass; the config pass
     * runs only when the map pass succeeds.
     */
    private boolean parsePerfSched(JSONObject configuration) {
        try {
            JSONObject perfSched;
            perfSched = configuration.getJSONObject(Perf_Sched);
            return parsePerfMaps(perfSched) && parsePerfConfigs(perfSched);
        } catch (Exception e) {
            Slog.e(TAG, "parse perfSched error : " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps every registered scene key found in perf_map.sceneId to its array name; registered keys
     * absent from that object get no mapping.
     */
    private boolean parseScenes(JSONObject maps) {
        try {
            JSONObject scenes;
            scenes = (JSONObject) maps.opt(SceneId.name);
            if (scenes == null) {
                Slog.d(TAG, "no required to update scenes");
                return true;
            }
            for (String key : mSceneCollections.keySet()) {
                updateConfigMap(key, (String) scenes.opt(key));
            }
            return true;
        } catch (Exception e) {
            Slog.e(TAG, "parse scenes error : " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills each scene list whose key has a mapping. Scenes without one keep their earlier
     * contents, and a failure in one scene does not stop the others.
     */
    private boolean parseScenesConifgs(JSONObject maps) {
        try {
            for (String key : mSceneCollections.keySet()) {
                if (!mSceneMap.containsKey(key)) {
                    continue;
                }
                parsePerConfig(key, maps, mSceneCollections.get(key));
            }
            return true;
        } catch (Exception e) {
            Slog.e(TAG, "parse scenes error : " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills mSystemConfigs, the list returned by both getSystemConfigs and getSceneConfigs, from
     * the array that sys_orig maps to.
     */
    private boolean parseSysDefaultConfigs(JSONObject configuration) {
        try {
            parsePerConfig(System_default.CONF_SYS_ORIG, configuration, mSystemConfigs);
            return true;
        } catch (Exception e) {
            Slog.e(TAG, "parse system config error : " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps sys_orig from perf_map.system_default; when system_default is missing, sys_orig gets no
     * mapping and mSystemConfigs is left as before.
     */
    private boolean parseSystemDefault(JSONObject maps) {
        try {
            JSONObject sysDefault;
            sysDefault = (JSONObject) maps.opt(System_default.name);
            if (sysDefault == null) {
                Slog.d(TAG, "no required to update system config");
                return true;
            }
            updateConfigMap(System_default.CONF_SYS_ORIG, (String) sysDefault.opt(System_default.CONF_SYS_ORIG));
            return true;
        } catch (Exception e) {
            Slog.e(TAG, "parse system default error : " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Parses a full profile text, reading the header first and then perf_sched. Success returns
     * early, and the empty branches send either failure to the single error log; malformed JSON is
     * caught and logged instead.
     */
    private void parseUpdateConfig(String message) {
        try {
            JSONObject configuration = new JSONObject(message);
            if (!parseHead(configuration)) {
            } else if (!parsePerfSched(configuration)) {
            } else {
                return;
            }

            Slog.e(TAG, "parseDefaultConfig is failed!");
        } catch (Exception e) {
            Slog.e(TAG, "invalid default config: " + e.toString());
            e.printStackTrace();
        }
    }

    private void print(PrintWriter pw, List<String> configs) {
        for (String config : configs) {
            pw.println(config);
        }
    }

    /**
     * Null values are dropped, so only keys present in perf_map are added; a key that the new
     * perf_map omits stays unmapped after the clear.
     */
    private void updateConfigMap(String key, String config) {
        if (config != null) {
            mSceneMap.put(key, config);
        }
    }

    /**
     * Writes every list in a fixed order, one entry per line, between separator lines; fd and args
     * are not used.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("SCHED DATA CONSTRUCTOR:");
        pw.println("==============================================");

        pw.println("CPU LEVEL:");
        pw.println("CPU LEVEL HIGH:");
        print(pw, mCpuLevelHigh);
        pw.println("==============================================");

        pw.println("CPU LEVEL MEDIUM:");
        print(pw, mCpuLevelMedium);
        pw.println("==============================================");

        pw.println("CPU LEVEL LOW:");
        print(pw, mCpuLevelLow);
        pw.println("==============================================");

        pw.println("GPU LEVEL:");
        pw.println("GPU LEVEL HIGH:");
        print(pw, mGpuLevelHigh);
        pw.println("==============================================");

        pw.println("GPU LEVEL MEDIUM:");
        print(pw, mGpuLevelMedium);
        pw.println("==============================================");

        pw.println("GPU LEVEL LOW:");
        print(pw, mGpuLevelLow);
        pw.println("==============================================");

        pw.println("COMMON CONFIGS:");
        print(pw, mCommonConfigs);
        pw.println("==============================================");


        pw.println("SYSTEM DEFAULT CONFIGS:");
        print(pw, mSystemConfigs);
        pw.println("==============================================");


        pw.println("SCENE:");
        pw.println("==============================================");
        pw.println("SCENE DEFAULT:");
        print(pw, mSceneDefault);
        pw.println("==============================================");

        pw.println("SCENE LAUNCH:");
        print(pw, mSceneLaunch);
        pw.println("==============================================");

        pw.println("SCENE UPDATE:");
        print(pw, mSceneUpdate);
        pw.println("==============================================");

        pw.println("SCENE LOGIN:");
        print(pw, mSceneLogin);
        pw.println("==============================================");

        pw.println("SCENE MAIN:");
        print(pw, mSceneMain);
        pw.println("==============================================");

        pw.println("SCENE SELFLOAD:");
        print(pw, mSceneSelfLoading);
        pw.println("==============================================");

        pw.println("SCENE WAITLOAD:");
        print(pw, mSceneWaitLoading);
        pw.println("==============================================");

        pw.println("SCENE FIGHT:");
        print(pw, mSceneFighting);
        pw.println("==============================================");

        pw.println("SCENE BBQ:");
        print(pw, mSceneBBQ);
        pw.println("==============================================");

        pw.println("SCENE VICTORY:");
        print(pw, mSceneVictory);
    }

    /**
     * Returns the system default list for any sceneId; the scene lists are not consulted.
     */
    public List<String> getSceneConfigs(int sceneId) {
        return mSystemConfigs;
    }

    /**
     * Returns the same fixed name for every sceneId.
     */
    public String getSceneName(int sceneId) {
        return "SCENE_SYSTEM";
    }

    /**
     * Returns the field itself, so later parses that clear and refill it change what any holder of
     * this reference sees.
     */
    public List<String> getSystemConfigs() {
        return mSystemConfigs;
    }

    /**
     * Reads the whole stream into one buffer sized by available(), decodes it as UTF-8 and passes
     * the text to parseUpdateConfig. A null stream returns at once. A size below zero or above
     * PROFILE_MAX_BYTE, or a read that returns zero or less, is logged and nothing is parsed.
     * After the null check the finally block closes the stream on every path, so the caller cannot
     * reuse it.
     */
    protected void parseDefaultConfig(InputStream fis) {
        if (fis == null) {
            return;
        }
        try {
            int length = fis.available();
            if (length > PROFILE_MAX_BYTE || length < 0) {
                Slog.w(TAG, "updateCloudConfig fis.available() error length: " + length);
                return;
            }
            byte[] buffer = new byte[length];
            // A zero-length stream also ends here, because reading into an empty buffer returns 0.
            if (fis.read(buffer) <= 0) {
                Slog.e(TAG, "updateCloudConfig length <= 0");
                return;
            }
            String newString = EncodingUtils.getString(buffer, "UTF-8");
            fis.close();
            parseUpdateConfig(newString);
            return;
        } catch (IOException e) {
            Slog.e(TAG, "updateCloudConfig IOException e:" +
                    e.getMessage());
            return;
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                Slog.e(TAG, "updateCloudConfig finally fis.close() IOException e:" +
                        e.getMessage());
            }
        }
    }

    /**
     * Expects the contents of perf_sched, not the whole profile, because parsePerfMaps looks up
     * perf_map directly in the object it is given. Both passes run whatever their results, and
     * true is returned in every case. If the map pass fails, mSceneMap is empty or partial, and
     * the config pass then refills only the mapped lists.
     */
    public boolean parseUpdateConfig(JSONObject configuration) {
        try {
            parsePerfMaps(configuration);
            parsePerfConfigs(configuration);
        } catch (Exception e) {
            Slog.e(TAG, "invalid default config: " + e.toString());
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Parsed form of a resource message with integer sceneId, loadLevel, cpuLevel and gpuLevel.
     * The fields are read in that order with getInt, so a missing or non-numeric key stops parsing
     * there: {"sceneId":3,"loadLevel":2} yields 3, 2, 0, 0 and logs an error. Because it is an
     * inner class, constructing one needs an enclosing SchedConfig.
     */
    public class HardwareResource {
        public int sceneId = 0;
        public int loadLevel = 0;
        public int cpuLevel = 0;
        public int gpuLevel = 0;

        public HardwareResource(String message) {
            try {
                JSONObject gameinfo = new JSONObject(message);
                this.sceneId = gameinfo.getInt(SceneId.name);
                this.loadLevel = gameinfo.getInt(LOAD_LEVEL);
                this.cpuLevel = gameinfo.getInt(CPU_LEVEL);
                this.gpuLevel = gameinfo.getInt(GPU_LEVEL);
            } catch (Exception e) {
                Slog.e(TAG, "parse gameinfo error: " + e.toString());
            }
        }
    }

    /**
     * Holds a game status message. A field changes only when its key is present, so parse can be
     * called again to apply partial updates.
     */
    public class GameInfo {

        public int sceneId = -1;
        public int loadLevel = 0;
        public double fps = 0.0;
        public int apply = 0;

        public GameInfo(String message) {
            parse(message);
        }

        /**
         * Each read uses -1 as the not-present marker, so a key that is missing, non-numeric or
         * actually -1 leaves its field unchanged. For example, {"fps":59.5} on a fresh object sets
         * fps to 59.5 and keeps sceneId at -1, loadLevel at 0 and apply at 0.
         */
        public void parse(String message) {
            try {
                JSONObject gameinfo = new JSONObject(message);
                if (gameinfo.optInt(SceneId.name, -1) != -1) {
                    this.sceneId = gameinfo.optInt(SceneId.name, -1);
                }
                if (gameinfo.optInt(LOAD_LEVEL, -1) != -1) {
                    this.loadLevel = gameinfo.optInt(LOAD_LEVEL);
                }
                if (gameinfo.optInt(APPLY, -1) != -1) {
                    this.apply = gameinfo.optInt(APPLY);
                }
                if (gameinfo.optDouble(FPS, -1) != -1) {
                    this.fps = gameinfo.optDouble(FPS);
                }
            } catch (Exception e) {
                Slog.e(TAG, "parse gameinfo error: " + e.toString());
            }
        }
    }
}
