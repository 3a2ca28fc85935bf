/*
 * Funnels both content-change overloads into onChange(boolean). On API 19 and below the
 * two-argument form also calls the three-argument one with user 0, and above 19 the three-argument
 * form forwards to the two-argument one; the version checks keep the pair from calling each other
 * forever.
 */
package com.miui.powerkeeper.compat;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

public abstract class ContentObserverCompat extends ContentObserver {
    public ContentObserverCompat(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        onChange(selfChange);
        if (Build.VERSION.SDK_INT <= 19) {
            onChange(selfChange, uri, 0);
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri, int userId) {
        if (Build.VERSION.SDK_INT > 19) {
            onChange(selfChange, uri);
        }
    }
}
