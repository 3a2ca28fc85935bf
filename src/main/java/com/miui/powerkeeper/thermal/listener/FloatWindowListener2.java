/*
 * Checks a second set of window-mode bits before the parent's mapping: split screen gives 4,
 * freeform fullscreen 5, floating window 3. When none of these bits is set, the parent decides
 * between 1, 2 and 99.
 */
package com.miui.powerkeeper.thermal.listener;

public class FloatWindowListener2 extends FloatWindowListener {

    @Override
    public void elementChanged(int what, Object arg, int arg1, int arg2) {
        long window = (long) arg;
        // 97 marks that none of the flags below matched
        int value = 97;
        boolean inSplitScreen = (0x100L & window) != 0 || (0x40000L & window) != 0;
        boolean FreeformFullscreen = (0x40L & window) != 0 || (0x10000L & window) != 0;
        boolean inFloatingWindow = (0x8L & window) != 0 || (0x2000L & window) != 0;

        if (inSplitScreen) {
            value = 4;
        } else if (FreeformFullscreen) {
            value = 5;
        } else if (inFloatingWindow) {
            value = 3;
        }
        // For example, a mask of 0x4 matches nothing here, so the parent's check sets 1.
        if (value != 97) {
            modifyCurrentState(value);
        } else {
            super.elementChanged(what, arg, arg1, arg2);
        }

    }
}
