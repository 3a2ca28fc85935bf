/*
 * Accepts statistics events either as one IReportEvent object or as an event name with a parameter
 * map.
 */
package com.xiaomi.push.stat;

import java.util.Map;

public interface IReporter {
    void trackEvent(IReportEvent event);

    void trackEvent(String eventName, Map<String, Object> params);
}
