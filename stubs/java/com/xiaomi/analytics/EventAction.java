// Stand-in for the analytics SDK's com.xiaomi.analytics.EventAction: a named event.
package com.xiaomi.analytics;

public class EventAction extends Action {
    public final String mEventName;

    EventAction(String eventName) {
        mEventName = eventName;
    }
}
