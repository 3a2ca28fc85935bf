/*
 * Reports back through the push client whether tapping a pushed message started its activity, as a
 * notification that carries a numeric result code. Each public static entry point fixes a code (0
 * for success, 1 to 7 for failures) and hands the message to one shared, lazily created instance.
 * That instance drops messages that do not qualify, then builds and sends the notification.
 * registerInfoIncorrect chooses among three codes from the stored registration state.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.channel.commonutils.android.MIUIUtils;
import com.xiaomi.channel.commonutils.logger.MyLog;
import com.xiaomi.xmpush.thrift.ActionType;
import com.xiaomi.xmpush.thrift.NotificationType;
import com.xiaomi.xmpush.thrift.XmPushActionContainer;
import com.xiaomi.xmpush.thrift.XmPushActionNotification;

import java.util.HashMap;

public class ClickToStartActivityReporter {
    /**
     * Result codes sent under the "result" extra; the entry points pass the matching numbers as
     * literals.
     */
    private static final int START_ACTIVITY_RESULT_BUSINESS_WITHOUT_EFFECT = 2;
    private static final int START_ACTIVITY_RESULT_CONTENT_EMPTY = 4;
    private static final int START_ACTIVITY_RESULT_DECRYPT_FAILED = 3;
    private static final int START_ACTIVITY_RESULT_MESSAGE_NOT_ENCRYPT = 1;
    private static final int START_ACTIVITY_RESULT_REGIST_INFO_EMPTY = 6;
    private static final int START_ACTIVITY_RESULT_REGIST_INFO_INCORRECT = 5;
    private static final int START_ACTIVITY_RESULT_REGIST_INFO_INVALID = 7;
    private static final int START_ACTIVITY_RESULT_SUCCESS = 0;
    /**
     * volatile makes a fully built instance visible to threads that read it outside the lock in
     * getInstance.
     */
    private static volatile ClickToStartActivityReporter sInstance = null;
    private final Context mContext;

    private ClickToStartActivityReporter(Context context) {
        // The application context outlives any activity, so the shared instance does not keep a
        // short-lived caller context alive.
        this.mContext = context.getApplicationContext();
    }

    public static void businessWithoutEffect(Context context, XmPushActionContainer xmPushActionContainer, boolean sendImmediately) {
        getInstance(context).reportClickToStartActivityResult(xmPushActionContainer, 2, sendImmediately);
    }

    public static void dencryptMessageFailed(Context context, XmPushActionContainer xmPushActionContainer, boolean sendImmediately) {
        getInstance(context).reportClickToStartActivityResult(xmPushActionContainer, 3, sendImmediately);
    }

    public static void failedWithMessageNotEncrypt(Context context, XmPushActionContainer xmPushActionContainer, boolean sendImmediately) {
        getInstance(context).reportClickToStartActivityResult(xmPushActionContainer, 1, sendImmediately);
    }

    /**
     * Double-checked locking creates the instance once, from the first caller's context; contexts
     * passed by later callers are ignored.
     */
    private static ClickToStartActivityReporter getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ClickToStartActivityReporter.class) {
                if (sInstance == null) {
                    sInstance = new ClickToStartActivityReporter(context);
                }
            }
        }
        return sInstance;
    }

    public static void messageContentEmpty(Context context, XmPushActionContainer xmPushActionContainer, boolean sendImmediately) {
        getInstance(context).reportClickToStartActivityResult(xmPushActionContainer, 4, sendImmediately);
    }

    public static void registerInfoIncorrect(Context context, XmPushActionContainer xmPushActionContainer, boolean sendImmediately) {
        AppInfoHolder appInfoHolder = AppInfoHolder.getInstance(context);
        // An empty ID or secret gives 6. If both are set, an invalidated holder gives 7, otherwise
        // 5. For example, a set ID with an empty secret reports 6 without checking invalidated().
        if (TextUtils.isEmpty(appInfoHolder.getRegID()) || TextUtils.isEmpty(appInfoHolder.getRegSecret())) {
            getInstance(context).reportClickToStartActivityResult(xmPushActionContainer, 6, sendImmediately);
        } else if (appInfoHolder.invalidated()) {
            getInstance(context).reportClickToStartActivityResult(xmPushActionContainer, 7, sendImmediately);
        } else {
            getInstance(context).reportClickToStartActivityResult(xmPushActionContainer, 5, sendImmediately);
        }
    }

    private void reportClickToStartActivityResult(XmPushActionContainer xmPushActionContainer, int result, boolean sendImmediately) {
        // Returns with no report when running inside XMSF, off MIUI, for a null container, for any
        // action other than SendMessage, or when meta info is missing.
        if (MIUIUtils.isXMSF(this.mContext) || !MIUIUtils.isMIUI() || xmPushActionContainer == null || xmPushActionContainer.action != ActionType.SendMessage || xmPushActionContainer.getMetaInfo() == null) {
            return;
        }
        if (sendImmediately) {
            MyLog.w("click to start activity result:" + String.valueOf(result));
            // Reuses the clicked message's meta id, so the report refers to that message.
            XmPushActionNotification xmPushActionNotification = new XmPushActionNotification(xmPushActionContainer.getMetaInfo().getId(), false);
            xmPushActionNotification.setType(NotificationType.SDK_START_ACTIVITY.value);
            xmPushActionNotification.setAppId(xmPushActionContainer.getAppid());
            xmPushActionNotification.setPackageName(xmPushActionContainer.packageName);
            HashMap hashMap = new HashMap();
            xmPushActionNotification.extra = hashMap;
            // The code is stored as text in the extra map, so failure code 3 is sent as "3".
            hashMap.put("result", String.valueOf(result));
            PushServiceClient.getInstance(this.mContext).sendMessage(xmPushActionNotification, ActionType.Notification, false, false, null, true, xmPushActionContainer.packageName, xmPushActionContainer.appid, true, false);
        }
    }

    public static void startActivity(Context context, XmPushActionContainer xmPushActionContainer) {
        // Success is always reported immediately, because sendImmediately is fixed to true here.
        getInstance(context).reportClickToStartActivityResult(xmPushActionContainer, 0, true);
    }
}
