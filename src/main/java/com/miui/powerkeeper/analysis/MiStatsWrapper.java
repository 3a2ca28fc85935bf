/*
 * Wraps MiStat statistics. initMitats initializes it with the app id, the key and a channel chosen
 * from the build type, then sets a flag. The record methods forward count and page events only
 * after that, and only on non-international builds, so calls made before initMitats are silently
 * dropped.
 */
package com.miui.powerkeeper.analysis;

import android.content.Context;

import com.xiaomi.stat.MiStat;

import miui.os.Build;

public class MiStatsWrapper{

    /**
     * Static and never reset here; once initMitats has run it lets every record call through.
     */
    private static boolean sInit = false;
    private static final String CHANNEL_DEFAULT = "default";
    public static final String CHANNEL_INTERNATIONAL = "international";
    public static final String KEY_INIT_COUNT_APPCONFIG = "init_appConfig";
    public static final String KEY_CLICK_COUNT_APPCONFIG = "click_appConfig";
    public static final String KEY_INIT_COUNT_SCENE = "init_scene";
    public static final String KEY_INIT_COUNT_POWERPAGE = "init_powerPage";
    public static final String KEY_INIT_EXTREME_PICK_APPS = "extreme_pick_apps";
    public static final String KEY_INIT_COUNT_ONE_APPCONFIG = "init_one_appConfig";
    public static final String KEY_CLICK_COUNT_SCENE = "click_scene";
    public static final String KEY_CLICK_COUNT_THERMAL = "click_thermal";
    public static final String KEY_CLICK_COUNT_NOTIFICATION = "click_notification";


    public static final String STATS_APP_ID = "YOUR_STATS_APP_ID";
    public static final String STATS_APP_KEY = "YOUR_STATS_APP_KEY";

    public static final String CATEGORY_NAME = "com_miui_powerkeeper_setting";

    /**
     * International builds report the channel "international", all others "default".
     */
    public static String getChannel(){
        if(Build.IS_INTERNATIONAL_BUILD){
            return CHANNEL_INTERNATIONAL;
        }
        return CHANNEL_DEFAULT;
    }

    public static void initMitats(Context context){
        MiStat.initialize(context,STATS_APP_ID, STATS_APP_KEY, false, getChannel());
        MiStat.setUploadNetworkType(8);
        sInit = true;
    }

    public static void recordCountEvent(String key, String category){
        if(!Build.IS_INTERNATIONAL_BUILD && sInit) {
            // The argument order flips: MiStat receives the category first, then the key.
            MiStat.trackEvent(category, key);
        }
    }

    public static void recordPageStart(String pageName){
        if(!Build.IS_INTERNATIONAL_BUILD && sInit) {
            MiStat.trackPageStart(pageName);
        }
    }

    public static void recordPageEnd(String pageName){
        if(!Build.IS_INTERNATIONAL_BUILD && sInit) {
            MiStat.trackPageEnd(pageName);
        }
    }

}
