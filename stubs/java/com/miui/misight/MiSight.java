// Stand-in for the vendor diagnostics SDK's com.miui.misight.MiSight: keeps the events sent to it.
package com.miui.misight;

import java.util.ArrayList;
import java.util.List;

public class MiSight {
    public static final List<MiEvent> sSentEvents = new ArrayList<>();

    public static void sendEvent(MiEvent event) {
        synchronized (sSentEvents) {
            sSentEvents.add(event);
        }
    }
}
