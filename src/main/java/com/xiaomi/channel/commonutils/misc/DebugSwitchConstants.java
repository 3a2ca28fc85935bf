/*
 * Holds two host literals, plus settings key names and the values online, staging and custom that
 * such a settings entry can hold.
 */
package com.xiaomi.channel.commonutils.misc;

public class DebugSwitchConstants {
    public static final String ONEBOX_SERVER_HOST = "10.38.162.35";
    public static final String SETTINGS_KEY_CUSTOM_HOST = "settings_custom_host";
    public static final String SETTINGS_KEY_HOST = "settings_host";
    public static final String SETTINGS_VALUE_HOST_CUSTOM = "custom";
    public static final String SETTINGS_VALUE_HOST_ONLINE = "online";
    public static final String SETTINGS_VALUE_HOST_STAGING = "staging";
    public static final String STAGING_SERVER_HOST = "10.237.14.141";
}
