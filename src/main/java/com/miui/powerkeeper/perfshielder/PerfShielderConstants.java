/*
 * Shared string keys for the cloud performance settings. Each bucket name is sent as the
 * bucketName query value. Every other key names both a field read from a module's JSON profile and
 * the Settings.System entry it is written to, and the paired default is used when the field is
 * absent.
 */
package com.miui.powerkeeper.perfshielder;

public interface PerfShielderConstants {

    // for SPTM
    public static final String SPTM_BUCKET_NAME = "perf_shielder";
    public static final String SPTM_ENABLE = "perf_sptm_enable";
    public static final String SPTM_ENABLE_DEFAULT = "true";
    public static final String SPTM_ANIMATION_ENABLE = "perf_sptm_animation_enable";
    public static final String SPTM_ANIMATION_DEFAULT = "true";
    public static final String SPTM_PRELOAD = "perf_sptm_preload";
    public static final String SPTM_PRELOAD_DEFAULT = "0";

    //for RTMODE
    public static final String RT_BUCKET_NAME = "perf_rtmode";
    public static final String RT_ENABLE = "perf_rt_enable";
    public static final String RT_ENABLE_DEFAULT = "true";
    /**
     * List values are stored as the raw strings from the profile; nothing here splits or checks
     * them.
     */
    public static final String RT_PKG_WHITE_LIST = "rt_pkg_white_list";
    public static final String RT_PKG_WHITE_LIST_DEFAULT = "";
    public static final String RT_PKG_BLACK_LIST = "rt_pkg_black_list";
    public static final String RT_PKG_BLACK_LIST_DEFAULT = "";
    public static final String RT_HIGHLEVEL_DEVICE_LIST = "rt_highlevel_device_list";
    public static final String RT_HIGHLEVEL_DEVICE_LIST_DEFAULT = "";
    // for SF
    public static final String SF_BUCKET_NAME = "perf_sf_mode";
    public static final String SF_PARAMETER  =  "perf_sf_parameter";
    public static final String SF_PARAMETER_DEFAULT  =  "1";
    // for PROC
    public static final String PROC_BUCKET_NAME = "perf_process";
    /**
     * Keys are matched exactly, so the capital L here must also appear in the profile field.
     */
    public static final String PROC_GAME_LIST = "perf_proc_game_List";
    public static final String PROC_GAME_LIST_DEFAULT = "";

}
