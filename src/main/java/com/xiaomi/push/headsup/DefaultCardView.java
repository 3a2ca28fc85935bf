/*
 * Binds the default heads-up card. It looks up the small icon, title, content, time and large icon
 * views by id name and hands each to the matching fill method of AbsCardView. layoutName gives the
 * layout those ids come from.
 */
package com.xiaomi.push.headsup;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 默认悬浮卡片，使用headsup_notification_default的布局
 */
class DefaultCardView extends AbsCardView {

    public DefaultCardView(Context context) {
        super(context);
    }

    @Override
    public void fillView() {
        fillSmallIcon((ImageView) findViewByIdName("small_icon"));
        fillTitle((TextView) findViewByIdName("title"));
        fillContent((TextView) findViewByIdName("content"));
        fillTime((TextView) findViewByIdName("time"));
        fillLargeIcon((ImageView) findViewByIdName("large_icon"), false);
    }

    @Override
    public String layoutName() {
        return "headsup_notification_default";
    }
}
