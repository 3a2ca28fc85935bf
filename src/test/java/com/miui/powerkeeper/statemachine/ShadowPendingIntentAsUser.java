package com.miui.powerkeeper.statemachine;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Robolectric shadows getBroadcast but not the system-only getBroadcastAsUser, whose real form asks
 * the activity manager (absent here: it returns null) after the mutability check, which
 * Robolectric's change table answers as on whatever the app's targetSdkVersion (30). The app runs
 * in the owner user only, so the user's broadcast is the app's own.
 */
@Implements(PendingIntent.class)
public class ShadowPendingIntentAsUser extends ShadowPendingIntent {
    @Implementation
    protected static PendingIntent getBroadcastAsUser(Context context, int requestCode, Intent intent,
            int flags, UserHandle user) {
        return getBroadcast(context, requestCode, intent, flags);
    }
}
