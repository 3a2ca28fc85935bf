// Stand-in for com.xiaomi.push.clientreport.PowerStatsHelper (push service host): power statistics by screen
// state; the stand-in keeps the screen actions it is handed.
package com.xiaomi.push.clientreport;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PowerStatsHelper {
    public static final List<String> sScreenActions = new CopyOnWriteArrayList<>();

    public static void handleScreenChanged(Context context, Intent intent) {
        sScreenActions.add(intent.getAction());
    }
}
