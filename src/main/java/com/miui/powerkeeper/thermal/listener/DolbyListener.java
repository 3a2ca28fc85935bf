/*
 * Turns the brightness throttler status setting into a thermal state: 1 maps to 98, anything else,
 * including an unset value read as 0, maps to 99. initCurrentState reads it once, and a content
 * observer on that setting updates it afterwards; elementChanged is unused.
 */
package com.miui.powerkeeper.thermal.listener;

import android.annotation.Nullable;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.UserHandle;
import android.provider.Settings;

import com.miui.powerkeeper.cloudcontrol.AutoRegister;

public class DolbyListener extends ElementListener {

    /**
     * Observes the brightness throttler status stored in Settings.System.
     */
    private final ContentObserver mContentObserver = new ContentObserver(mElementHandler) {
        // Delivered on mElementHandler, the handler passed to the ContentObserver constructor.
        @Override
        public void onChange(boolean selfChange, @Nullable Uri uri) {
            // A null uri or last segment is treated as a change to this setting and re-read.
            if (uri == null || uri.getLastPathSegment() == null || uri.getLastPathSegment()
                    .equals("brightness_throttler_status")) {
                // Registered for all users but reads the current user's value.
                int status = Settings.System.getIntForUser(
                        AutoRegister.getContext().getContentResolver(),
                        "brightness_throttler_status", 0, UserHandle.USER_CURRENT);
                int state = mapToState(status);
                modifyCurrentState(state);
            }
        }
    };

    private static final int DOLBY_VISION_ON = 1;

    @Override
    void init() {
        AutoRegister.getContext().getContentResolver().registerContentObserver(
                Settings.System.getUriFor("brightness_throttler_status"), false,
                mContentObserver, UserHandle.USER_ALL);
    }

    @Override
    public void elementChanged(int elementId, Object arg, int arg1, int arg2) {
    }

    @Override
    public int initCurrentState() {
        int status = Settings.System.getIntForUser(
                AutoRegister.getContext().getContentResolver(),
                "brightness_throttler_status", 0, UserHandle.USER_CURRENT);
        // Also stored in mCurrentState, not only returned.
        mCurrentState = mapToState(status);
        return mCurrentState;
    }

    @Override
    public void uninstall() {
        super.uninstall();
        // Pairs with the registration in init.
        AutoRegister.getContext().getContentResolver().unregisterContentObserver(mContentObserver);
    }

    private int mapToState(int status) {
        return status == DOLBY_VISION_ON ? 98 : 99;
    }
}
