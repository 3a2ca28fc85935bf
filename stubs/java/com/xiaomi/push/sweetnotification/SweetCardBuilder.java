// Stand-in for com.xiaomi.push.sweetnotification.SweetCardBuilder (push service host): the sweet-card (style 5)
// builder; the stand-in builds a standard notification.
package com.xiaomi.push.sweetnotification;

import android.content.Context;

import com.xiaomi.push.service.notification.BuilderCompat;

public class SweetCardBuilder extends BuilderCompat {
    public SweetCardBuilder(Context context, int notifyId, String pkg) {
        super(context);
    }
}
