/*
 * Puts the target package's app icon into a RemoteViews image view. It first tries a resource Icon
 * built from the app's icon id. If that throws, it falls back to the app's drawable, which is used
 * only when it is a BitmapDrawable. Any other drawable is logged and leaves the view unchanged.
 */
package com.xiaomi.push.voip;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.widget.RemoteViews;

import com.xiaomi.channel.commonutils.android.AppInfoUtils;

class VoipUtils {

    static void fillRemoteViewsIcons(Context context, String targetPackage, RemoteViews remoteViews, int largeIconId) {
        try {
            Icon icon = Icon.createWithResource(targetPackage, AppInfoUtils.getAppIconId(context, targetPackage));
            remoteViews.setImageViewIcon(largeIconId, icon);
        } catch (Exception e) {
            Drawable drawable = AppInfoUtils.getAppIconDrawable(context, targetPackage);
            if (drawable instanceof BitmapDrawable) {
                remoteViews.setImageViewBitmap(largeIconId, ((BitmapDrawable) drawable).getBitmap());
            } else {
                VoipLog.w("fill icon falied");
            }
        }
    }
}
