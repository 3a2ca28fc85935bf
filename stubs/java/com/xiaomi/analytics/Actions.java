// Stand-in for the analytics SDK's com.xiaomi.analytics.Actions: makes actions.
package com.xiaomi.analytics;

public class Actions {
    public static Action newCustomAction() {
        return new Action();
    }

    public static EventAction newEventAction(String eventName) {
        return new EventAction(eventName);
    }
}
