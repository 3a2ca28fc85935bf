package com.xiaomi.push.extension;

/**
 * Values the plug-in uses where it cannot read the host's resources.
 */
public class XmsfR {
    public static class color {
        public static final int VOIP_VOICE_ANSWER_COLOR = 0xFF2DBE60;
        public static final int VOIP_VIDEO_ANSWER_COLOR = 0xFF2F8FF0;
    }
}
