/*
 * Sends heads-up card statistics to Reporter as named events with the app package, notification id
 * and style, and a cancel event also carries the reason code. A null notification sends nothing.
 */
package com.xiaomi.push.headsup;

import com.xiaomi.push.stat.Reporter;

import java.util.HashMap;
import java.util.Map;

/**
 * 悬浮通知展示、消失的统计
 */
class HeadsUpReport {

    static void reportShow(HeadsUpNotification hun) {
        if (hun != null) {
            Reporter.getInstance().trackEvent("headsup_show", params(hun));
        }
    }

    static void reportCancel(HeadsUpNotification hun, int reason) {
        if (hun != null) {
            Map<String, Object> params = params(hun);
            params.put("reason", reason);
            Reporter.getInstance().trackEvent("headsup_cancel", params);
        }
    }

    /**
     * Builds a new mutable map on each call, so reportCancel can add its reason without changing
     * another event's parameters.
     */
    private static Map<String, Object> params(HeadsUpNotification hun) {
        Map<String, Object> params = new HashMap<>();
        params.put("package", hun.pkgName);
        params.put("id", hun.id);
        params.put("style", hun.style);
        return params;
    }
}
