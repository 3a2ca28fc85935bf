package com.miui.powerkeeper.utils;

import android.os.Build;

/**
 * Debug switches shared by several parts of the app.
 */
public class Constant {
    public static final boolean DEBUG = Build.IS_DEBUGGABLE;
    /** Extra logging of the app-active tracking (active/ActiveController). */
    public static final boolean DBG_ACTIVE = Build.IS_DEBUGGABLE;
}
