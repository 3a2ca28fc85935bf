package com.xiaomi.push.headsup;

public class HeadsUpConstants {

    /**
     * 卡片移除后的去向，由样式监听器决定
     */
    public enum ActionAfterRemoved {
        DidRemoved,
        RecoverToStatusBar
    }

    /**
     * Style names as written in an activity's "supportStyle" meta-data: 0 scene push, 1 voip.
     */
    public static String getStyleStr(int style) {
        switch (style) {
            case 0:
                return "scene";
            case 1:
                return "voip";
            default:
                return "";
        }
    }
}
