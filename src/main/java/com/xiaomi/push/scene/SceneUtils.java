/*
 * Reads two pieces of device state for the scene trigger report, the audio mode from AudioManager
 * and the display rotation through reflection. Each method catches every exception, logs it and
 * returns a sentinel value instead of throwing.
 */
package com.xiaomi.push.scene;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.view.Display;

import java.lang.reflect.Field;

@TargetApi(17)
class SceneUtils {

    /**
     * 音频模式，获取失败-2
     * <p/>
     * public static final int MODE_CURRENT = -1;
     * public static final int MODE_NORMAL = 0;
     * public static final int MODE_RINGTONE = 1;
     * public static final int MODE_IN_CALL = 2;
     * public static final int MODE_IN_COMMUNICATION = 3;
     */
    public static int getAudioMode(Context context) {
        // -2 marks failure because -1 is already a real mode value.
        int result = -2;
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            result = audioManager.getMode();
        } catch (Exception e) {
            SceneLog.w("get audio mode error:" + e);
        }
        return result;
    }

    /**
     * 屏幕方向，获取失败为-1
     * <p/>
     * Surface.ROTATION_0 = 0;
     * Surface.ROTATION_90 = 1;
     * Surface.ROTATION_180 = 2;
     * Surface.ROTATION_270 = 3;
     */
    public static int getScreenRotate(Context context) {
        int rotate = -1;
        try {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            // Display id 0 is the default display.
            Display display = displayManager.getDisplay(0);
            // Reads private fields by reflection; if either field is missing or not accessible,
            // the exception is caught and -1 is returned.
            Field displayInfoField = display.getClass().getDeclaredField("mDisplayInfo");
            displayInfoField.setAccessible(true);
            Object displayInfo = displayInfoField.get(display);
            Field rotationField = displayInfo.getClass().getDeclaredField("rotation");
            rotationField.setAccessible(true);
            // The Object is unboxed through an int cast; a non-Integer value throws
            // ClassCastException, which is caught, leaving -1.
            rotate = (int) rotationField.get(displayInfo);
        } catch (Exception e) {
            SceneLog.w("get rotate error:" + e);
        }
        return rotate;
    }
}
