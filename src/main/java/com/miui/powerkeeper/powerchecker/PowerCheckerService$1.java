package com.miui.powerkeeper.powerchecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Reacts only to the start-power-check action; any other action is logged and dropped.
 */
class PowerCheckerService$1
  extends BroadcastReceiver
{
  final PowerCheckerService service;
  
  PowerCheckerService$1(PowerCheckerService service)
  {
    this.service = service;
  }
  
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    Log.d("PowerCheckerService", "receive: " + action);
    if ("com.miui.powerkeeper.powerchecker.startpowercheck".equals(action)) {
      // Message 1 runs startPowerCheckerCycle on the handler thread rather than the receiver's
      // thread.
      this.service.mHandler.sendEmptyMessage(1);
    }
  }
}
