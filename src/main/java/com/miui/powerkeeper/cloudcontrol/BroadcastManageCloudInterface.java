/*
 * Constant keys shared by the broadcast-management cloud fetch and its parser. They cover
 * preference keys for the URLs and last MD5, top-level config keys, and the field names of each
 * app entry and its action_list items.
 */
package com.miui.powerkeeper.cloudcontrol;

public interface BroadcastManageCloudInterface {
    /**
     * The three keys name values kept in BroadcastControl storage: URL overrides and the MD5 of
     * the last applied data.
     */
    static final String KEY_BC_MANAGE_CONTENT_URL = "key_BroadcastManageService_content_url_";
    static final String KEY_BC_MANAGE_MD5_URL = "key_BroadcastManageService_md5_url_";
    static final String KEY_BC_MANAGE_LAST_DATA_MD5 = "key_BroadcastManageService_last_data_md5_";

    //broadcastManage  cloud key
    static final String KEY_GLOBLE_CONTROL = "g_broadcast";
    static final String KEY_GLOBLE_DELAY_TIME = "g_delay";

    static final String KEY_BC_CFG_RULES = "app_list";

    //broadcastmanage cloud app struct key
    public static final String APP_NAME = "pkg_name";
    /**
     * These are the action_key values parseFromJson recognises; the matching value is read from
     * action_value.
     */
    public static final String APP_BROADCAST_IDS_RESTRICTED = "b_ids";
    public static final String APP_EXCEPTION_PKG_LIST = "e_ids";
    public static final String APP_BROADCAST_DELAY = "delay";
    public static final String ACTION_LIST = "action_list";
    public static final String ACTION_KEY = "action_key";
    public static final String ACTION_VALUE = "action_value";

    /**
     * The delay a rule gets when its entry has no delay action.
     */
    public final static int DEFUAT_DELAY_TIME = -100;
}
