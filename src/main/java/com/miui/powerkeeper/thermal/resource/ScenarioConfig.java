/*
 * Constants shared by the thermal scenario code: message codes, element values for each message
 * type, broadcast actions and extras, settings and cloud keys, interactive action bit flags, and
 * the sconfig scene numbers. NEW_DEVICES is decided once from Build.DEVICE against the DEVICES
 * set, and the SCONFIG values and SwitchProcessor's power mode boundary switch on it. The class is
 * abstract and holds only static constants.
 */
package com.miui.powerkeeper.thermal.resource;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class ScenarioConfig {

    /**
     * State values start at 1 within each kind, so STATE_PERFORMANCE, STATE_CAMERA_ON,
     * STATE_DOLBY_VISION_ON and STATE_NIGHT_VIDEO_ON all share 1, and a bare value does not say
     * which kind it belongs to.
     */
    public static final int STATE_PERFORMANCE = 1;

    public static final int STATE_CAMERA_ON = 1;

    public static final int STATE_CAMERA_OFF = 2;

    public static final int STATE_DOLBY_VISION_ON = 1;

    public static final int STATE_NIGHT_VIDEO_ON = 1;

    public static final int STATE_NIGHT_VIDEO_OFF = 2;
    //MSG
    public static final int MSG_BACKSTAGE_MUSIC_CHANGED  =  9;
    /**
     * The message codes cover 1 to 15 with each value distinct; the 9 above is declared first but
     * belongs to the same sequence.
     */
    public static final int MSG_RECORD_STATE_CHANGED     =  1;
    public static final int MSG_CAMERA_STATE_CHANGED     =  2;
    public static final int MSG_DISPLAY_FOLD_CHANGED     =  3;
    public static final int MSG_DOLBY_VISION_CHANGED     =  4;
    public static final int MSG_NAVIGATION_CHANGED       =  5;
    public static final int MSG_PLAY_VIDEO_CHANGED       =  6;
    public static final int MSG_SPTM_CHANGED             =  7;
    public static final int MSG_IEC48_CHANGED            =  8;
    public static final int MSG_CHARGE_STATE_CHANGED     = 10;
    public static final int MSG_NIGHT_VIDEO_CHANGED      = 11;
    public static final int MSG_FLOAT_WINDOW_CHANGED     = 12;
    public static final int MSG_STATE_CHANGED            = 13;
    public static final int MSG_SET_EXTRA                = 14;
    public static final int MSG_COMPOUND_SCENARIO_CHECK  = 15;
    //ELEMENT
    public static final int ELEMENT_FOREGROUND_HUANJI                    =  1;
    /**
     * Element values restart at 1 in each group (foreground, charge, navigation, float, activity,
     * danmu, fps), so one number means different things in different groups. The foreground values
     * run from 1 to 17 without gaps.
     */
    public static final int ELEMENT_FOREGROUND_ABNORMAL                  =  2;
    public static final int ELEMENT_FOREGROUND_GAME                      =  3;
    public static final int ELEMENT_FOREGROUND_EVALUATION                =  4;
    public static final int ELEMENT_FOREGROUND_CLASS0                    =  5;
    public static final int ELEMENT_FOREGROUND_PUBG                      =  6;
    public static final int ELEMENT_FOREGROUND_CAMERA                    =  7;
    public static final int ELEMENT_FOREGROUND_YOUTUBE                   =  8;
    public static final int ELEMENT_FOREGROUND_ARVR                      =  9;
    public static final int ELEMENT_FOREGROUND_GAME2                     = 10;
    public static final int ELEMENT_FOREGROUND_NAVIGATION                = 11;
    public static final int ELEMENT_FOREGROUND_YUANSHEN                  = 12;
    public static final int ELEMENT_FOREGROUND_VIDEO                     = 13;
    public static final int ELEMENT_FOREGROUND_DEMO                      = 14;
    public static final int ELEMENT_FOREGROUND_VIDEOCHAT                 = 15;
    public static final int ELEMENT_FOREGROUND_OPTIMIZE_GAME             = 16;
    public static final int ELEMENT_FOREGROUND_COMPOUND_SCENARIO_GAMES   = 17;
    /**
     * The charge values 1, 2 and 4 are distinct single bits.
     */
    public static final int ELEMENT_CHARGE_AC                            =  1;
    public static final int ELEMENT_CHARGE_USB                           =  2;
    public static final int ELEMENT_CHARGE_WIRELESS                      =  4;
    public static final int ELEMENT_NAVIGATION_FOREGROUND                =  1;
    public static final int ELEMENT_NAVIGATION_BACKSTAGE                 =  2;
    public static final int ELEMENT_FLOAT_WECHAT                         =  1;
    public static final int ELEMENT_FLOAT_DINGTALK                       =  2;
    public static final int ELEMENT_FLOAT_QQ                             =  3;
    public static final int ELEMENT_FLOAT_LARK                           =  4;
    public static final int ELEMENT_FLOAT_WEWORK                         =  5;
    public static final int ELEMENT_ACTIVITY_CAMERA                      =  1;
    public static final int ELEMENT_ACTIVITY_HIGHFPS                     =  2;
    public static final int ELEMENT_DANMU_STATE_CHANGED                  =  1;
    public static final int ELEMENT_FPS_120HZ                            =  1;

    /**
     * Broadcast action strings, followed by the intent extra keys.
     */
    public static final String ACTION_CAMERA_STATE = "com.miui.powerkeeper.CAMERA_STATE";
    public static final String ACTION_DEMO_PHONE_LISTENER_INIT = "com.miui.powerkeeper.DEMO_PHONE_LISTENER_INIT";
    public static final String ACTION_DEMO_THERMAL_MODE_ON = "com.xiaomi.mihomemanager.DEMO_THERMAL_MODE_ON";
    public static final String NIGHT_VIDEO_IN_ACTION = "com.android.camera.action.night_video_in";
    public static final String NIGHT_VIDEO_OUT_ACTION = "com.android.camera.action.night_video_out";
    public static final String ACTION_SPTM_STATE = "com.miui.powerkeeper.SPTM_STATE";
    public static final String EXTRA_CAMERA_STATE = "camera_state";

    public static final String EXTRA_PKG = "package_name";

    // SP
    public static final int ELEMENT_SP_GAME = 1;
    /**
     * The SP and camera element groups also restart at 1.
     */
    public static final int ELEMENT_SP_APP = 2;
    public static final int ELEMENT_SP_TV = 3;

    // CAMERA
    public static final int ELEMENT_CAMERA_4K = 1;
    public static final int ELEMENT_CAMERA_8K = 2;
    public static final int ELEMENT_CAMERA_NIGHT = 3;

    //CLOUD
    public static final String CLOUD_THERMAL_GROUP = "thermal_group";
    /**
     * Cloud keys, grouped under the section comment above.
     */
    public static final String CLOUD_THERMAL_CAMER_ACTIVITIES_GROUP = "thermal_camera_group_activities";
    public static final String CLOUD_THERMAL_HIGHFPS_ACTIVITIES_GROUP = "thermal_highfps_group_activities";
    public static final int DEFAULT_MISHOW_MODE_BOUNDARY = 900;

    /**
     * The Misc settings key that SwitchProcessor reads for needOptimize; an empty value leaves the
     * game mode to its boundary default.
     */
    public static final String KEY_NEED_CLOUD_OPTIMIZE = "needOptimize";

    //固件
    public static final int ON = 98;
    public static final int OFF = 99;
    public static final int TRUE = 99;
    public static final int FALSE = 98;

    //私有协议的活动通知
    public static final int GENERAL = 0;
    public static final int OTHER = 97;

    public static final int ELEMENT_LOW_TEMP_CHARGE              =  1;
    public static final int ELEMENT_SATELLITE_CALL               =  1;
    /**
     * Each INTERACTIVE_ACTION_TYPE value is a distinct single bit of a long, from bit 2 up to bit
     * 56, so several can be OR-ed into one mask and tested with AND. Values above bit 31 need the
     * L suffix to compile as long constants.
     */
    public static final long INTERACTIVE_ACTION_TYPE_CAMERA = 0x800000000000L;
    public static final long INTERACTIVE_ACTION_TYPE_CASTING = 0x0002000000000000L;
    public static final long INTERACTIVE_ACTION_TYPE_SPLIT = 0x0001000000000000L;
    public static final long INTERACTIVE_ACTION_TYPE_DOWNLOAD = 0x200000L;
    public static final long INTERACTIVE_ACTION_TYPE_DOWNLOAD_MARKET = 0x400000L;
    public static final long INTERACTIVE_ACTION_TYPE_DOWNLOAD_XUNLEI = 0x800000L;
    public static final long INTERACTIVE_ACTION_TYPE_VOICECALL_WECHAT = 0x4;
    public static final long INTERACTIVE_ACTION_TYPE_VOICECALL_QQ = 0x8;
    public static final long INTERACTIVE_ACTION_TYPE_VOICECALL_DINGTALK = 0x20;
    public static final long INTERACTIVE_ACTION_TYPE_VOICECALL_WHATSAPP = 0x80;
    public static final long INTERACTIVE_ACTION_TYPE_VOICECALL_LARK = 0x100;
    public static final long INTERACTIVE_ACTION_TYPE_VOICECALL_WEWORK = 0x40;
    public static final long INTERACTIVE_ACTION_TYPE_VIDEOCALL_WHATSAPP = 0x20000;
    public static final long INTERACTIVE_ACTION_TYPE_VIDEOCALL_LARK = 0x40000;
    public static final long INTERACTIVE_ACTION_TYPE_VIDEOCALL_WEWORK = 0x10000L;
    public static final long INTERACTIVE_ACTION_TYPE_VIDEOCALL_DINGTALK = 0x8000L;
    public static final long INTERACTIVE_ACTION_TYPE_VIDEOCALL_WECHAT = 0x1000L;
    public static final long INTERACTIVE_ACTION_TYPE_VIDEOCALL_QQ = 0x2000;
    public static final long INTERACTIVE_ACTION_TYPE_VIDEOPLAY = 0x0100000000000000L;

    public static final String BRIGHTNESS_THROTTLER_STATUS = "brightness_throttler_status";
    public static final String SPEED_MODE_STATUS = "speed_mode";
    public static final int BRIGHTNESS_THROTTLER_STATUS_CHANGED = 0;

    /**
     * The device names for which NEW_DEVICES is true; membership is an exact match against
     * Build.DEVICE.
     */
    public static final Set<String> DEVICES = new HashSet<>(Arrays.asList("rodin","miro","degas","chenfeng","rothko",
            "sheng","duchamp","manet","vermeer", "ishtar", "nuwa", "fuxi","babylon", "socrates", "shennong", "houji", "ruyi", "aurora",
            "goku","peridot", "haotian", "dada", "zorn", "uke", "muyu", "dijun", "xuanyuan", "amethyst"));

    /**
     * Evaluated once when the class loads, so every constant derived from it stays fixed for the
     * life of the process.
     */
    public static final boolean NEW_DEVICES = DEVICES.contains(Build.DEVICE);

    /**
     * These are the scene numbers that SwitchProcessor puts in the last two digits of the thermal
     * id. Each takes its first value on listed devices and its second otherwise; for example, a
     * camera scene becomes 15 on a listed device and 12 elsewhere.
     */
    public static final int SCONFIG_YUANSHEN = NEW_DEVICES ? 20 : 23;

    public static final int SCONFIG_CAMERA = NEW_DEVICES ? 15 : 12;

    public static final int SCONFIG_VIDEO_CHAT = NEW_DEVICES ? 14 : 4;

    /**
     * Hex 0x19 is 25, and unlike the other SCONFIG values it does not depend on NEW_DEVICES.
     */
    public static final int SCONFIG_PERFORMANCE_BOOST_GAME = 0x19;

    public static final int SCONFIG_TGAME = NEW_DEVICES ? 18 : 9;

    /**
     * SwitchProcessor falls back to this for game, performance boost and yuanshen scenes when the
     * config mode is false.
     */
    public static final int SCONFIG_MGAME = NEW_DEVICES ? 19 : 20;

}
