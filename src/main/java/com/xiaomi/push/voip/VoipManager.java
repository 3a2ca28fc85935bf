/*
 * Entry points that notification handling uses for voip call pushes. An incoming push passes
 * shouldDropVoipNotification, which keeps the latest sequence per regid in a static map.
 * onBeforeNotify then cancels the shown call on a hang-up message, and createNotificationBuilder
 * picks a standard, lock-screen or small builder. init registers a heads-up listener that reposts
 * a removed or replaced call card as a small status bar notification on QueuedWork.
 * onNotificationRemoved reports removals of call notifications that isNotificationFromXmsf
 * accepts.
 */
package com.xiaomi.push.voip;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.channel.commonutils.android.MIUIUtils;
import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.push.extension.QueuedWork;
import com.xiaomi.push.headsup.HeadsUpConstants;
import com.xiaomi.push.headsup.HeadsUpManager;
import com.xiaomi.push.headsup.HeadsUpNotification;
import com.xiaomi.push.headsup.HeadsUpNotificationListener;
import com.xiaomi.push.service.ChannelPushReportAgent;
import com.xiaomi.push.service.NotificationManagerHelper;
import com.xiaomi.push.service.NotificationUtils;
import com.xiaomi.push.service.PacketHelper;
import com.xiaomi.push.service.notification.BuilderCompat;
import com.xiaomi.push.service.notification.StatusBarNotificationWrapper;
import com.xiaomi.xmpush.thrift.NotificationType;
import com.xiaomi.xmpush.thrift.XmPushActionNotification;

import java.util.HashMap;
import java.util.Map;

/**
 * 大屏voip解决方案，对外暴漏给通知管理类使用
 */
public class VoipManager {

    /**
     * Maps each regid to its last accepted sequence; entries are only ever added or overwritten,
     * so the map lives as long as the class.
     */
    private static Map<String, Long> sSeqCache = new HashMap<>();

    /**
     * 大屏voip通知HeadUp设定
     *
     * @return Builder
     */
    public static HeadsUpNotification.Builder createHeadsUpBuilder(Context context, int type) {
        // The card view is VoipCardView, effects are not suppressed, and the card is discarded
        // when its notification channel is closed.
        return new HeadsUpNotification.Builder(context)
                .setSuppressEffects(false)
                .setContentView(new VoipCardView(context))
                .setDiscardWhenChannelClosed(true)
                .setKeyguardLockedMode(2);
    }

    /**
     * 创建大屏voip Builder
     *
     * @param pushExtra extra
     * @return BuilderCompat
     */
    public static BuilderCompat createNotificationBuilder(Context context, int id, String pkg, Map<String, String> pushExtra) {
        // When no heads-up is possible, the caller's pushExtra map is changed in place. It must
        // therefore be mutable, and later readers see the large icon uri removed and the voip
        // channel mark added.
        if (!HeadsUpManager.getInstance(context).canHeadsUp(pushExtra, pkg)) {
            VoipLog.w("not support voip, switch to default builder");
            //移除largeIconUri
            pushExtra.remove("notification_large_icon_uri");
            //标记为voip
            pushExtra.put("REMOVE_CHANNEL_MARK", "voip");
            return new VoipNotificationStandardBuilder(context);
        }

        if (ToolUtils.isKeyguardLocked(context)) {
            return new VoipNotificationBigBuilder(context, id, pkg);
        } else {
            return new VoipNotificationSmallBuilder(context, id, pkg);
        }
    }

    /**
     * @param extras from sbn.getNotification().extras
     */
    static void fillVoipExtras(Map<String, String> pushExtra, Bundle extras) {
        // Carries the voip type and custom extra into the notification extras, so getVoipType and
        // the removal report can read them back from the Notification later.
        NotificationUtils.cpMapToBundle(pushExtra, extras, "voip_type");
        NotificationUtils.cpMapToBundle(pushExtra, extras, "mipush_custom_extra");
    }

    static String getVoipDrawableByType(int voipType, boolean isWhiteStyle) {
        String resName;
        // White style returns the icon variant that VoipCardView uses, and the other style returns
        // the no-background variant that VoipNotificationBigBuilder uses; any type other than 1 or
        // 2 returns null.
        switch (voipType) {
            case 1:
                // 语音接听按钮
                resName = isWhiteStyle ? "voice_answer_icon" : "voice_answer_no_bg";
                break;
            case 2:
                // 视频接听按钮
                resName = isWhiteStyle ? "video_answer_icon" : "video_answer_no_bg";
                break;
            default:
                resName = null;
        }
        return resName;
    }

    /**
     * @param source notification 的 extras 或 extra
     * @return 0 表示收到的挂断消息
     * 1 表示收到的是语音拨叫通知
     * 2 表示收到的是视频拨叫通知
     */
    static int getVoipType(Object source) {
        // A missing or non-numeric voip_type counts as 0, so such a voip message is treated as a
        // hang-up.
        return ToolUtils.parseInt(NotificationUtils.getValue(source, "voip_type", ""), 0);
    }

    /**
     * 注册voip逻辑
     */
    public static void init(final Context context) {
        // The listener is registered under id 1 and captures context for the recovery work it
        // posts.
        HeadsUpManager.getInstance(context).registerListener(1, new HeadsUpNotificationListener() {
            @Override
            public void onNotificationPosted(HeadsUpNotification hun) {
                VoipLog.d("onNotificationPosted hun:" + hun);
            }

            @Override
            public HeadsUpConstants.ActionAfterRemoved onNotificationRemoved(HeadsUpNotification hun, int reason) {
                if (hun != null) {
                    VoipLog.d("onNotificationRemoved hun:" + hun + " " + reason);

                    // Reasons 2 and 4 always recover the card, and reason 5 only if the card was
                    // not already recovered, so a recovered card is not restored again. All other
                    // reasons, and a null hun, simply remove it.
                    if (reason == 2
                            || reason == 4
                            || (reason == 5 && !hun.recovered)) {
                        // 恢复为状态栏中的小voip通知
                        recoverToSmallVoipNotificationInQueued(context, hun);
                        return HeadsUpConstants.ActionAfterRemoved.RecoverToStatusBar;
                    }
                } else {
                    VoipLog.w("onNotificationRemoved hun is null " + reason);
                }
                return HeadsUpConstants.ActionAfterRemoved.DidRemoved;
            }

            @Override
            public void onSnoozedNotificationReplaced(HeadsUpNotification oldHun, HeadsUpNotification newHun) {
                super.onSnoozedNotificationReplaced(oldHun, newHun);
                if (oldHun != null && VoipManager.isVoipNotification(oldHun.n)) {
                    //被其他通知替换时恢复为小voip通知
                    VoipLog.d("onSnoozedNotificationReplaced hun:" + oldHun + " by " + newHun);
                    // A replacement with the same id takes over the old card, so recovery happens
                    // only when there is no replacement or its id differs.
                    if (newHun == null || oldHun.id != newHun.id) {
                        VoipLog.d("onSnoozedNotificationReplaced recover to small voip");
                        recoverToSmallVoipNotificationInQueued(context, oldHun);
                    }
                }
            }
        });
    }

    /**
     * voip 通话和取消通知属于同一业务类型
     * 如果是voip的通话消息
     */
    private static boolean isVoipCallNotification(Object notification) {
        // 非取消消息
        return isVoipNotification(notification) && getVoipType(notification) != 0;
    }

    /**
     * voip的挂断消息
     * type == 0 时，判定为取消通知
     */
    private static boolean isVoipCancelNotification(Object notification) {
        return isVoipNotification(notification) && getVoipType(notification) == 0;
    }

    private static boolean isVoipNotification(Object notification) {
        return "voip".equals(NotificationUtils.getMsgBusinessType(notification));
    }

    /**
     * Voip 取消语音通知时，提前取消系统通知
     *
     * @param extra MIPushMessage extra
     * @param id notification id
     */
    public static void onBeforeNotify(Context context, Map<String, String> extra, int id, Notification notification) {
        // Acts only when MIUIUtils.isXMSF is true and the extra is a hang-up. It cancels the
        // notification with the same id under the target package, so the call notification
        // disappears; an empty package skips this step.
        if (MIUIUtils.isXMSF(context) && isVoipCancelNotification(extra)) {
            String pkg = NotificationUtils.getTargetPackage(notification);
            if(!TextUtils.isEmpty(pkg)) {
                NotificationManagerHelper.from(context, pkg).cancel(id);
                VoipLog.d("cancel voip call notification");
            }
        }
    }

    /**
     * xmsf notification removed
     */
    @TargetApi(19)
    public static boolean onNotificationRemoved(Context context, final StatusBarNotificationWrapper sbn, final int reason) {
        VoipLog.d("onNotificationRemoved sbn:" + sbn);
        // Returns true only when a report is queued. Notifications rejected by
        // isNotificationFromXmsf, removal reason 1 and non-call messages, including hang-ups, all
        // return false.
        if (!NotificationUtils.isNotificationFromXmsf(context, sbn)) {
            VoipLog.d("not care this notification");
            return false;
        }
        if (reason == 1) {
            VoipLog.d("click to remove notification not report");
            return false;
        }

        if (!isVoipCallNotification(sbn.getNotification())) {
            VoipLog.d("not voip call notification");
            return false;
        }

        // Reporting runs on QueuedWork rather than on the caller's thread, with sbn and reason
        // captured as finals.
        QueuedWork.post(new Runnable() {
            @Override
            public void run() {
                reportVoipNotificationRemoved(sbn.getNotification(), reason);
            }
        });
        return true;
    }

    /**
     * 恢复到小 voip通知
     */
    private static void recoverToSmallVoipNotificationInQueued(final Context context, final HeadsUpNotification hun) {
        QueuedWork.post(new Runnable() {
            @Override
            public void run() {
                // Rebuilt from the card's Notification with effects left on, then posted under the
                // card's package and id, so it takes the place of any notification with that id.
                VoipNotificationSmallBuilder builder = new VoipNotificationSmallBuilder(context, hun.n);
                NotificationManagerHelper helper = NotificationManagerHelper.from(context, hun.pkgName);
                NotificationUtils.suppressNotificationEffects(builder, false);
                Notification notification = builder.build();
                helper.notify(hun.id, notification);
                VoipLog.d("recovery to notification:" + notification);
            }
        });
    }

    private static void reportVoipNotificationRemoved(Notification notification, int reason) {
        XmPushActionNotification action = new XmPushActionNotification();
        action.setType(NotificationType.NotificationRemoved.value);

        String messageId = NotificationUtils.getMsgId(notification);
        // With no message id, a fresh packet id becomes the action id, while the message_id extra
        // still receives the empty or null value.
        action.setId(TextUtils.isEmpty(messageId) ? PacketHelper.generatePacketID() : messageId);
        action.setRequireAck(false);
        action.setAppId(NotificationUtils.getTargetAppId(notification));
        action.setPackageName(NotificationUtils.getTargetPackage(notification));

        action.extra = new HashMap<String, String>();
        action.extra.put("message_id", messageId);
        action.extra.put("removed_reason", String.valueOf(reason));
        action.extra.put("msg_busi_type", NotificationUtils.getMsgBusinessType(notification));

        NotificationUtils.cpBundleToMap(notification.extras, action.extra, "mipush_custom_extra");
        VoipLog.d("report voip " + action);
        ChannelPushReportAgent.report(action);
    }

    /**
     * 通过regid，拦截后来先发的voip消息
     *
     * @return true 表示丢弃消息，反之亦之
     */
    public static boolean shouldDropVoipNotification(Context context, String regid, Map<String, String> extra) {
        // Checks only voip messages, and only when isXMSF is true. An unseen regid starts at 0,
        // and a missing sequence also counts as 0. With a cached 5, sequence 3 is dropped, 5
        // passes, and 7 passes and raises the cache to 7.
        if (MIUIUtils.isXMSF(context) && isVoipNotification(extra)) {
            Long oldSeq = sSeqCache.get(regid);
            if (oldSeq == null) {
                oldSeq = 0L;
            }
            long seq = ToolUtils.parseLong(NotificationUtils.getValue(extra, "sequence", ""), 0L);
            if (oldSeq > seq) {
                VoipLog.w("discard this msg, because seq " + oldSeq + ">" + seq);
                return true;
            }
            VoipLog.d("update cache seq " + oldSeq + " to " + seq);
            sSeqCache.put(regid, seq);
        }
        return false;
    }
}
