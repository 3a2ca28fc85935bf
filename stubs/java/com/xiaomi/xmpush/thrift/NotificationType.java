// Stand-in for com.xiaomi.xmpush.thrift.NotificationType, the push protocol's notification types (push service host).
package com.xiaomi.xmpush.thrift;

public enum NotificationType {
    ScenePushRuleUpdate("scene_push_rule_update"),
    ScenePushRuleDelete("scene_push_rule_delete"),
    ScenePushRuleTrigger("scene_push_rule_trigger"),
    PullDownPop("pull_down_pop"),
    NotificationRemoved("notification_removed"),
    SettingAppNotificationPermissionACK("setting_app_notification_permission_ack"),
    SDK_START_ACTIVITY("sdk_start_activity");

    public final String value;

    NotificationType(String value) {
        this.value = value;
    }
}
