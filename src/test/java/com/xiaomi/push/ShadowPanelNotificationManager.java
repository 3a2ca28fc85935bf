/*
 * Robolectric shadow of NotificationManager that reports a condition provider enabled for any path
 * starting with xmsf_fake_panel_status_path while the static sPanelStatusSupported is true;
 * clearing the flag reports it unsupported.
 */
package com.xiaomi.push;

import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The vendor system's answer to the push service's pull-down panel subscription
 * (NotificationManager.isSystemConditionProviderEnabled("xmsf_fake_panel_status_path[/flag]")).
 */
@Implements(NotificationManager.class)
public class ShadowPanelNotificationManager extends ShadowNotificationManager {
    public static volatile boolean sPanelStatusSupported = true;

    @Implementation
    protected boolean isSystemConditionProviderEnabled(String path) {
        return sPanelStatusSupported && path.startsWith("xmsf_fake_panel_status_path");
    }
}
