package com.xiaomi.push.voip;

import android.content.Context;

import com.xiaomi.push.service.notification.BuilderCompat;

/**
 * VoIP call notification in the standard system form, used when the heads-up card is not available.
 */
class VoipNotificationStandardBuilder extends BuilderCompat {
    public VoipNotificationStandardBuilder(Context context) {
        super(context);
    }
}
