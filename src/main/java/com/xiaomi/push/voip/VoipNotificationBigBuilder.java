/*
 * Builds the lock-screen custom voip notification through CustomNotificationBuilder's RemoteViews.
 * applyCustomizations fills the title, content, app name and icon, avatar and answer icon, adds
 * the voip extras and display flags, and sets the custom view. When the custom path is unsupported
 * it falls back to a standard notification instead. setPushExtra stores the voip type that the
 * answer icon and button color depend on, so it must run before building.
 */
package com.xiaomi.push.voip;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.xiaomi.channel.commonutils.android.AppInfoUtils;
import com.xiaomi.channel.commonutils.android.MIUIUtils;
import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.push.extension.XmsfR;
import com.xiaomi.push.service.notification.BuilderCompat;
import com.xiaomi.push.service.notification.CustomNotificationBuilder;

import java.util.Map;

/**
 * 大屏Voip锁屏Builder
 */
class VoipNotificationBigBuilder extends CustomNotificationBuilder {

    /**
     * Voip拨号类型
     */
    private int mVoipType;

    public VoipNotificationBigBuilder(Context context, int id, String pkg) {
        super(context, id, pkg);
    }

    @Override
    protected void applyCustomizations() {
        if (isSupportCustom()) {
            super.applyCustomizations();

            int titleId = getViewResId("title");
            int contentId = getViewResId("content");
            int nameId = getViewResId("app_name");
            int appIconId = getViewResId("app_icon");
            int iconId = getViewResId("large_icon");
            int answerId = getViewResId("answer_call_iv");

            getRemoteViews().setTextViewText(titleId, mTitle);
            getRemoteViews().setTextViewText(contentId, mContent);

            String name = AppInfoUtils.getAppLabel(getContext(), getTargetPackageName());
            getRemoteViews().setTextViewText(nameId, name);

            VoipUtils.fillRemoteViewsIcons(getContext(), getTargetPackageName(), getRemoteViews(), appIconId);

            // 头像
            if (mIconBitmap != null) {
                Bitmap setIcon;
                // A recovered builder uses its bitmap unchanged, while a fresh one gets 12dp
                // rounded corners; without any avatar, the app icon fills the large icon slot.
                if (isRecoveredBuilder()) {
                    setIcon = mIconBitmap;
                } else {
                    setIcon = bitmapWithRound(mIconBitmap, ToolUtils.dp2px(getContext(), 12));
                }
                getRemoteViews().setImageViewBitmap(iconId, setIcon);
            } else {
                VoipUtils.fillRemoteViewsIcons(getContext(), getTargetPackageName(), getRemoteViews(), iconId);
            }

            // answer call
            String drawable = VoipManager.getVoipDrawableByType(mVoipType, false);
            // Uses the no-background variant; for type 0 or any type other than 1 and 2, the
            // answer image stays as set in the layout.
            if (drawable != null) {
                getRemoteViews().setImageViewResource(answerId, getDrawableResId(drawable));
            }

            // 补充额外信息
            Bundle extra = new Bundle();
            // The voip extras go into a fresh Bundle, together with the miui.* display flags, and
            // are then passed to addExtras.
            VoipManager.fillVoipExtras(mPushExtra, extra);

            extra.putBoolean("miui.customHeight", true);
            extra.putBoolean("miui.customHideBorder", false);

            extra.putBoolean("miui.enableKeyguard", true);
            extra.putBoolean("miui.enableFloat", false);

            addExtras(extra);
            setCustomContentView(getRemoteViews());

        } else {
            VoipLog.w("fail: change to standard notification");
            buildStandardNotification();
        }
    }

    @Override
    protected boolean checkSupportCustom() {
        return MIUIUtils.isXMSF(getContext());
    }

    @Override
    protected void fillCustomStyleButton(int index, Notification.Action action) {
        super.fillCustomStyleButton(index, action);

        int tvId;
        int bgId;
        // Index 0 is hang-up and 1 is answer; any other index is logged and returns before text or
        // a click intent is set. The answer label color follows the voip type, and types other
        // than 1 and 2 keep the layout color.
        switch (index) {
            case 0:
                // 挂断按钮
                tvId = getViewResId("end_call_tv");
                bgId = getViewResId("end_call_ll");
                break;
            case 1:
                // 接听按钮
                tvId = getViewResId("answer_call_tv");
                bgId = getViewResId("answer_call_ll");

                // 大屏锁屏 语音和视频的接听按钮颜色不同
                if (mVoipType == 1) {
                    getRemoteViews().setTextColor(tvId, XmsfR.color.VOIP_VOICE_ANSWER_COLOR);
                } else if (mVoipType == 2) {
                    getRemoteViews().setTextColor(tvId, XmsfR.color.VOIP_VIDEO_ANSWER_COLOR);
                }
                break;
            default:
                VoipLog.w("button not support:" + index);
                return;
        }
        getRemoteViews().setTextViewText(tvId, action.title);
        getRemoteViews().setOnClickPendingIntent(bgId, action.actionIntent);
    }

    @Override
    protected String getCopyLayout() {
        return null;
    }

    @Override
    protected String getOriginalLayout() {
        // MIUI12 及以上使用单独的布局
        if (MIUIUtils.getVisualMiuiVersionCode(getContext()) >= 12) {
            return "notification_voip_big_miui12";
        }
        return "notification_voip_big_miui11";
    }

    @Override
    public BuilderCompat setPushExtra(Map<String, String> extra) {
        super.setPushExtra(extra);
        // Reads voip_type from the extra; a missing or non-numeric value gives 0.
        mVoipType = VoipManager.getVoipType(extra);
        return this;
    }

}
