// Stand-in for the analytics SDK's com.xiaomi.analytics.LogEvent.
package com.xiaomi.analytics;

public class LogEvent {
    public enum IdType {
        TYPE_DEFAULT, TYPE_IMEI, TYPE_MAC, TYPE_ANDROID_ID, TYPE_GUID
    }
}
