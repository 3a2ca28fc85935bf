package com.xiaomi.push.headsup;

/**
 * 悬浮通知的样式监听器，通过HeadsUpManager.registerListener按样式注册
 */
public abstract class HeadsUpNotificationListener {

    public abstract void onNotificationPosted(HeadsUpNotification hun);

    /**
     * @param reason one of the ViewDisplayController.DISMISS_* reasons
     */
    public abstract HeadsUpConstants.ActionAfterRemoved onNotificationRemoved(HeadsUpNotification hun, int reason);

    /**
     * A card waiting for the keyguard to unlock was replaced by a newer one.
     */
    public void onSnoozedNotificationReplaced(HeadsUpNotification oldHun, HeadsUpNotification newHun) {
        HeadsUpLog.d("snoozed " + oldHun + " replaced by " + newHun);
    }
}
