/*
 * String keys used to read tuning profiles and game status JSON. The perf_sched object holds
 * perf_map and perf_configs: perf_map's sub-objects map logical keys to array names, and
 * perf_configs holds one object per device containing those arrays.
 */
package com.miui.powerkeeper.perfengine;

public interface SchedDataConstants {

    /**
     * Top-level keys of the status messages read by SchedConfig's inner classes, together with
     * SceneId.name.
     */
    String CPU_LEVEL = "cpuLevel";

    String GPU_LEVEL = "gpuLevel";

    String LOAD_LEVEL = "loadLevel";

    String FPS = "fps";

    String APPLY = "apply";

    String Perf_Sched = "perf_sched";

    String Perf_map = "perf_map";

    /**
     * SchedConfig reads the header object and its user_version string through these keys.
     */
    interface Head {

        String name = "header";

        String VERSION = "user_version";

        String DEVICE = "device";

        String MODEL = "Common";

        String MD5SUM = "md5sum";
    }

    /**
     * name keys both perf_map's scene object and the integer scene field of status messages; the
     * other values are the logical scene keys registered in SchedConfig.
     */
    interface SceneId {

        String name = "sceneId";

        String SCENE_DEFAULT = "scene_default";

        String SCENE_LAUNCH = "scene_launch";

        String SCENE_UPDATE = "scene_update";

        String SCENE_LOAD = "scene_load";

        String SCENE_MAIN = "scene_main";

        String SCENE_SELFLOAD = "scene_selfload";

        String SCENE_WAITLOAD = "scene_waitload";

        String SCENE_FIGHT = "scene_fight";

        String SCENE_BBQ = "scene_bbq";

        String SCENE_VICTORY = "scene_victory";

    }

    /**
     * name is the perf_map sub-object, and each LEVEL value is a logical key whose mapped array
     * fills one CPU list.
     */
    interface CPULevel {

        String name = "cpu_level";

        String LEVEL_HIGH = "cpu_level_high";

        String LEVEL_MEDIUM = "cpu_level_medium";

        String LEVEL_LOW = "cpu_level_low";

    }

    /**
     * Same layout as CPULevel, filling the three GPU lists.
     */
    interface GPULevel {

        String name = "gpu_level";

        String LEVEL_HIGH = "gpu_level_high";

        String LEVEL_MEDIUM = "gpu_level_medium";

        String LEVEL_LOW = "gpu_level_low";

    }

    interface Game_common_config {

        String name = "game_common_config";

        String LEVEL_GAME_COMMON = "level_game_common";

    }

    interface System_default {

        String name = "system_default";

        String CONF_SYS_ORIG = "sys_orig";

    }

    /**
     * SchedConfig uses only name from here, then a per-device object inside it; the arrays it
     * reads are named by perf_map values, not by these constants.
     */
    interface Perf_configs {

        String name = "perf_configs";

        String CONFIG_GAME_COMMON = "config_game_common";

        String CONFIG_SYS_ORIG = "config_sys_orig";

        String CONFIG_SCENE_DEFAULT = "config_scene_default";

        String CONFIG_SCENE_LAUNCH = "config_scene_launch";

        String CONFIG_SCENE_UPDATE = "config_scene_update";

        String CONFIG_SCENE_MAIN = "config_scene_main";

        String CONFIG_SCENE_LOAD = "config_scene_load";

        String CONFIG_SCENE_SELFLOAD = "config_scene_selfload";

        String CONFIG_SCENE_WAITLOAD = "config_scene_waitload";

        String CONFIG_SCENE_FIGHT = "config_scene_fight";

        String CONFIG_SCENE_BBQ = "config_scene_bbq";

        String CONFIG_SCENE_VICTORY = "config_scene_victory";

    }




}
