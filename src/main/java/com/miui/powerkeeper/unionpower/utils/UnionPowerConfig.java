/*
 * Loads the union power module configurations bundled as app assets and tracks per-module cloud
 * checksums and priorities. On the first config request, scanConfigFiles walks the "common" asset
 * folder, then the folder named after the device, then the device's "intl" folder on international
 * builds. It maps each module name to its latest asset path, and that map is cached for the life
 * of the process under sLock. readModuleConfig then builds one JSONObject per module from a Base64
 * base file plus any Base64 sub-files, each stored under its own key. CloudModuleEnum links each
 * module to its cloud module id and its checksum and priority keys in SimpleSettings.Misc.
 */
package com.miui.powerkeeper.unionpower.utils;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.util.Base64;
import android.util.Log;

import cloud.CloudConfigKeys;

import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.AssetUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.json.JSONTokener;

public class UnionPowerConfig {
    public static final boolean DEBUG = Log.isLoggable("UnionPower",Log.DEBUG);
    /**
     * Read once when the class loads, so changing the property later has no effect until the
     * process restarts.
     */
    public static final boolean UNION_POWER_ENABLED = SystemProperties.getBoolean("persist.sys.unionpower.enable", false);
    private static final String DEVICE = Build.DEVICE;
    /**
     * For a device named "foo" this is "foo/intl", and ASSET_ROOT_PATH becomes
     * "union_power/foo/intl".
     */
    private static final String DEVICE_INTL_PATH = DEVICE+"/intl";
    private static final String ASSET_ROOT_PATH = "union_power/"+DEVICE_INTL_PATH;
    /**
     * Maps a module name to its asset path, for example "base" to
     * "union_power/common/base.config". It stays null until a scan returns a map, and is read and
     * written only inside sLock.
     */
    private static Map<String,String> sConfigMap = null;
    private static Object sLock = new Object();


    static JSONObject loadConfig(Context context, CloudModuleEnum type) {
        return readModuleConfig(context, type);
    }

    /**
     * Holding sLock makes concurrent first calls run the asset scan only once. The file contents
     * are re-read and decoded on every call; only the name-to-path map is cached.
     */
    private static JSONObject readModuleConfig(Context context, CloudModuleEnum type) {
        synchronized (sLock) {
            // Assigns inside the condition. If the scan returns null, the field stays null and the
            // next call scans again. An empty map is cached like any other, so later calls do not
            // rescan.
            if(sConfigMap!=null || (sConfigMap=scanConfigFiles(context))!=null) {
                String baseKey = CloudModuleEnum.getPrefix(type);
                JSONObject moduleConfig = null;
                // The base file is the one whose name equals the prefix exactly. For BASE that is
                // "base.config", stored under the key "base".
                String baseJsonPath = sConfigMap.get(baseKey);
                if (baseJsonPath != null) {
                    String baseStr = AssetUtils.getStrFromAssetFile(context, baseJsonPath);
                    try {
                        // Assets are stored as Base64 text wrapping JSON. A decode or parse
                        // failure, including a null string from the asset reader, leaves an empty
                        // object, so the sub-files below are still merged.
                        String baseBased64Str = new String(Base64.decode(baseStr, Base64.DEFAULT));
                        moduleConfig = new JSONObject(baseBased64Str);
                    }catch (Exception e){
                        Log.e("UnionPower", e.getMessage());
                        moduleConfig = new JSONObject();
                    }
                } else {
                    moduleConfig = new JSONObject();
                }
                // Each key that starts with the prefix and contains an underscore becomes a field
                // of the module object. The bare base key has no underscore, so it is skipped
                // here.
                for (Map.Entry<String, String> configEntry : sConfigMap.entrySet()) {
                    String filename = configEntry.getKey();
                    int prefixEndIndex = filename.indexOf("_");
                    if(filename.startsWith(CloudModuleEnum.getPrefix(type)) && prefixEndIndex!=-1){
                        String specialBased64Str = AssetUtils.getStrFromAssetFile(context, configEntry.getValue());
                        if(specialBased64Str!=null){
                            try {
                                // Everything after the first underscore becomes the field name.
                                // For example, "special_game_list" has its first underscore at
                                // index 7, which gives the field "game_list".
                                String configType = filename.substring(prefixEndIndex + 1);
                                String configStr = new String(Base64.decode(specialBased64Str, Base64.DEFAULT));
                                // nextValue lets a sub-file hold a JSON object, an array or a
                                // single value. A later put under the same name replaces the
                                // earlier one.
                                Object configJson = (new JSONTokener(configStr)).nextValue();
                                moduleConfig.put(configType,configJson);
                            }catch (Exception e){
                                Log.e("UnionPower", e.getMessage());
                            }
                        }
                    }
                }
                return moduleConfig;
            } else {
                return new JSONObject();
            }
        }
    }

    private static boolean isCommonOrDevice(String subDir) {
        return subDir.equals("common") || subDir.equals(DEVICE);
    }
    /**
     * Later folders override earlier ones. The stream puts "common" first, then the device folder,
     * then the intl folder is appended last, and put() replaces any existing entry with the same
     * module name.
     */
    private static Map<String, String> scanConfigFiles(Context context){
        Map<String,String> configMap = new HashMap<>();
        List<String> subDirs = null;
        try {
            String [] dirs = context.getAssets().list("union_power/");
            if(dirs == null){
                return null;
            }
            // "common" maps to false in the comparator and the device folder to true, so "common"
            // sorts first. Any other folder is filtered out.
            subDirs = Arrays.stream(dirs).filter(subDir -> isCommonOrDevice(subDir))
                    .sorted((a, b) -> Boolean.compare(!a.equals("common"), !b.equals("common")))
                    .collect(Collectors.toList());
            if(miui.os.Build.IS_INTERNATIONAL_BUILD){
                String [] intlDirs = context.getAssets().list(UnionPowerConfig.ASSET_ROOT_PATH);
                if(intlDirs!=null){
                    subDirs.add(DEVICE_INTL_PATH);
                }
            }
        } catch (IOException e) {
            // If listing throws, subDirs stays null and an empty map is returned.
            Log.e("UnionPower","list assets error ="+e.getMessage());
        }
        if(subDirs!=null) {
            for (String subDir : subDirs) {
                try {
                    String configPath = "union_power/" + subDir + "/";
                    String[] files = context.getAssets().list(configPath);
                    if(files!=null) {
                        for (String filename : files) {
                            // Only names that end in ".config" and have at least one character
                            // before it are kept. The module name is the text before the first
                            // dot, so "special_a.b.config" gives "special_a".
                            if (filename.matches(".+\\.config")) {
                                String moduleType = filename.split("[.]")[0];
                                configMap.put(moduleType, configPath + filename);
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e("UnionPower","list assets error ="+e.getMessage());
                }
            }
        }
        return configMap;
    }

    /**
     * Each constant carries its cloud module id and its asset prefix. Its checksum keys are
     * derived from the prefix. needPriority decides whether a priority is stored for the module.
     */
    public enum CloudModuleEnum{
        BASE(CloudConfigKeys.MODULE_UNION_POWER_BASE,"base",true),
        SPECIAL(CloudConfigKeys.MODULE_UNION_POWER_SPECIAL,"special",false),
        OTHER(CloudConfigKeys.MODULE_UNION_POWER_OTHER,"other",true);

        private final int  module;
        private final String prefix;
        private final String localMd5Key;
        private final String cloudMd5Key;
        private final boolean needPriority;

        CloudModuleEnum(int module,String prefix,boolean needPriority){
            this.module = module;
            this.prefix = prefix;
            // For "base" this gives the keys "local_union_pwr_base" and "cloud_union_pwr_base".
            this.localMd5Key = "local_union_pwr_"+prefix;
            this.cloudMd5Key = "cloud_union_pwr_"+prefix;
            this.needPriority = needPriority;
        }

        static String getPrefix(CloudModuleEnum type){
            return type.prefix;
        }

        public int getModule(){
            return this.module;
        }

        public JSONObject getConfig(Context context){
            // Returns null, not an empty object, when context is null.
            if(context==null)return null;
            return loadConfig(context,this);
        }

        public void setLocalMd5(Context context,String md5){
            if(context==null || md5 == null){
                return;
            }
            SimpleSettings.Misc.putString(context,localMd5Key,md5);
        }

        public String getLocalMd5(Context context){
            if(context==null){
                return null;
            }
            // Returns "" when no checksum has been stored yet.
            return SimpleSettings.Misc.getString(context,localMd5Key,"");
        }

        public String getCloudMd5(Context context){
            if(context==null){
                return null;
            }
            return SimpleSettings.Misc.getString(context,cloudMd5Key, "");
        }

        /**
         * Stores the cloud checksum. The priority goes under "<prefix>_prio", for example
         * "base_prio", only for modules with needPriority. For SPECIAL the priority argument is
         * dropped.
         */
        public void setCloudState(Context context, String md5, int priority){
            if(context==null || md5==null){
                return;
            }
            SimpleSettings.Misc.putString(context,cloudMd5Key, md5);
            if(needPriority) {
                SimpleSettings.Misc.putInt(context, prefix+"_prio", priority);
            }
        }

        public boolean isNeedPriority(){
            return this.needPriority;
        }

        /**
         * Modules without needPriority always report 0. The others report 0 until setCloudState
         * has stored a value.
         */
        public int getPriority(Context context) {
            int priority = 0;
            if(this.needPriority){
                priority = SimpleSettings.Misc.getInt(context,prefix+"_prio",0);
            }
            return priority;
        }
    }

    public enum ObserverEventEnum{
        TouchEvent,
        FgActivityEvent,
        FgComponentEvent,
        ActiveCtrlEvent,
        MultiWindowEvent,
        PowerModeEvent,
        AMProcessEvent,
        ThermalScenarioEvent
    }

}
