package com.miui.powerkeeper.utils;

import android.view.MotionEvent;

/**
 * Receives the touches that {@link TouchEventMonitor} sees on the default display.
 */
public interface TouchEventListener {
    void onPointerEvent(MotionEvent motionEvent);
}
