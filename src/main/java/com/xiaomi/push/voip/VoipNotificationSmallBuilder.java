/*
 * Builds a small custom-layout call notification on top of CustomNotificationBuilder. The call
 * type comes from the notification's extras (rebuild constructor) or from the push extra map, and
 * picks the answer-button drawable. When custom views are supported, applyCustomizations fills the
 * title, content, large icon and answer image of the "notification_voip_small" layout. Otherwise
 * it falls back to the standard notification. build() then copies the call extras into the result
 * and sets fixed miui flags. Action indexes 0 and 1 are wired to the end and answer images.
 */
package com.xiaomi.push.voip;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.xiaomi.channel.commonutils.android.MIUIUtils;
import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.push.service.notification.BuilderCompat;
import com.xiaomi.push.service.notification.CustomNotificationBuilder;

import java.util.Map;

class VoipNotificationSmallBuilder extends CustomNotificationBuilder {

    /**
     * Call type used to choose the answer drawable. It is set by the Notification constructor or
     * by setPushExtra, and stays 0 when the first constructor is used without a push extra.
     */
    private int mVoipType;

    public VoipNotificationSmallBuilder(Context context, int id, String notificationChannelId) {
        super(context, id, notificationChannelId);
    }

    public VoipNotificationSmallBuilder(Context context, Notification notification) {
        super(context, notification);
        // A rebuilt builder has no push extra map, so the type is read from the notification's own
        // extras.
        mVoipType = VoipManager.getVoipType(notification.extras);
    }

    @Override
    protected void applyCustomizations() {
        if (isSupportCustom()) {
            super.applyCustomizations();
            int titleId = getViewResId("title");
            int contentId = getViewResId("content");
            int largeIconId = getViewResId("large_icon");
            int answerId = getViewResId("answer_call_iv");
            getRemoteViews().setTextViewText(titleId, mTitle);
            getRemoteViews().setTextViewText(contentId, mContent);
            if (mIconBitmap != null) {
                // Recovered builders use the bitmap unchanged. Others get corners rounded with a
                // 12 dp radius, converted to pixels by ToolUtils.dp2px.
                Bitmap icon = isRecoveredBuilder() ? mIconBitmap : bitmapWithRound(mIconBitmap, ToolUtils.dp2px(getContext(), 12));
                getRemoteViews().setImageViewBitmap(largeIconId, icon);
            } else {
                // Without a bitmap, the target app's own icon is used instead.
                VoipUtils.fillRemoteViewsIcons(getContext(), getTargetPackageName(), getRemoteViews(), largeIconId);
            }
            String voipAnswerPic = VoipManager.getVoipDrawableByType(mVoipType, true);
            // A null drawable name for this type leaves the layout's default answer image in
            // place.
            if (voipAnswerPic != null) {
                getRemoteViews().setImageViewResource(answerId, getDrawableResId(voipAnswerPic));
            }
            setCustomContentView(getRemoteViews());
        } else {
            // Without custom support, none of the views above are touched.
            buildStandardNotification();
        }
    }

    @Override
    public Notification build() {
        Notification notification = super.build();
        Bundle extras = notification.extras;
        if (extras != null) {
            if (mPushExtra != null) {
                VoipManager.fillVoipExtras(mPushExtra, extras);
            }
            // These flags are set whenever extras exist, even when the standard notification was
            // built.
            extras.putBoolean("miui.customHeight", true);
            extras.putBoolean("miui.customHideBorder", false);
            extras.putBoolean("miui.enableKeyguard", false);
            extras.putBoolean("miui.enableFloat", false);
        }
        return notification;
    }

    @Override
    protected boolean checkSupportCustom() {
        // Custom support depends only on the context passing MIUIUtils.isXMSF.
        return MIUIUtils.isXMSF(getContext());
    }

    @Override
    protected String getCopyLayout() {
        // No copy layout is given, so only the original layout is used.
        return null;
    }

    @Override
    protected String getOriginalLayout() {
        return "notification_voip_small";
    }

    @Override
    protected void fillCustomStyleButton(int id, Notification.Action action) {
        super.fillCustomStyleButton(id, action);
        int btnId = 0;
        // The superclass call has already run, even for indexes that fall through to the default
        // branch. Any other index is logged and gets no click intent.
        switch (id) {
            case 0:
                btnId = getViewResId("end_call_iv");
                break;
            case 1:
                btnId = getViewResId("answer_call_iv");
                break;
            default:
                VoipLog.w("button not support:" + id);
                return;
        }
        getRemoteViews().setOnClickPendingIntent(btnId, action.actionIntent);
    }

    @Override
    public BuilderCompat setPushExtra(Map<String, String> extra) {
        super.setPushExtra(extra);
        // Calling this after the Notification constructor replaces the type read from extras.
        mVoipType = VoipManager.getVoipType(extra);
        return this;
    }
}
