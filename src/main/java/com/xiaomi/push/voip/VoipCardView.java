/*
 * Heads-up card for incoming voip calls. fillView fills the title, then the content followed by
 * the sending app's name and a small app icon, then the large avatar. It wires the hang-up and
 * answer buttons to clickStyleButton indexes 0 and 1. The answer button image depends on the voip
 * type carried in the notification extras.
 */
package com.xiaomi.push.voip;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.channel.commonutils.android.AppInfoUtils;
import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.push.headsup.AbsCardView;

/**
 * 大屏voip的HeadsUp卡片，使用headsup_notification_voip的布局
 */
@TargetApi(28)
class VoipCardView extends AbsCardView {
    public VoipCardView(Context context) {
        super(context);
    }

    @Override
    public void fillView() {
        fillTitle((TextView) findViewByIdName("title"));

        TextView contentTv = (TextView) findViewByIdName("content");
        if (contentTv != null) {
            fillContent(contentTv);

            String appName = AppInfoUtils.getAppLabel(getContext(), getData().pkgName);
            contentTv.append(appName);

            Drawable drawable = AppInfoUtils.getAppIconDrawable(getContext(), getData().pkgName);
            if (drawable != null) {
                // setCompoundDrawables uses the drawable's own bounds, so they are set to a 14dp
                // square here; a null drawable clears the end-side icon.
                int size = ToolUtils.dp2px(getContext(), 14);
                drawable.setBounds(0, 0, size, size);
            }
            contentTv.setCompoundDrawables(null, null, drawable, null);
        }

        fillLargeIcon((ImageView) findViewByIdName("large_icon"), true);
        View endCall = findViewByIdName("end_call_iv");
        if (endCall != null) {
            endCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickStyleButton(0);
                }
            });
        }
        ImageView answerCall = (ImageView) findViewByIdName("answer_call_iv");
        if (answerCall != null) {
            // Uses the white-style variant; types other than 1 (voice) and 2 (video) yield no
            // resource name.
            String drawalbe = VoipManager.getVoipDrawableByType(VoipManager.getVoipType(getData().n.extras), true);
            int drawableId = getIdentifier(drawalbe, "drawable");
            // When no resource id is found, the answer button keeps its layout image, gets no
            // click listener and a warning is logged.
            if (drawableId != 0) {
                answerCall.setImageResource(drawableId);
                answerCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickStyleButton(1);
                    }
                });
            } else {
                VoipLog.w("answer drawalbe is null");
            }
        }
    }

    @Override
    public String layoutName() {
        return "headsup_notification_voip";
    }
}
