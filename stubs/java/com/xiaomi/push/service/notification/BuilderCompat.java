// Stand-in for com.xiaomi.push.service.notification.BuilderCompat (push service host): a Notification.Builder that
// also holds the message's push extras.
package com.xiaomi.push.service.notification;

import android.app.Notification;
import android.content.Context;

import java.util.Map;

public class BuilderCompat extends Notification.Builder {
    protected Map<String, String> mPushExtra;

    public BuilderCompat(Context context) {
        super(context);
    }

    public BuilderCompat setPushExtra(Map<String, String> extra) {
        mPushExtra = extra;
        return this;
    }
}
