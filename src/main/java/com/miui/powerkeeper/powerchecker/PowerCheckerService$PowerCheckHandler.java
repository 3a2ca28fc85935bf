package com.miui.powerkeeper.powerchecker;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.miui.whetstone.AppInfo;
import com.miui.whetstone.WhetstoneManager;

/**
 * All work runs on this handler's looper, so the cases below run one at a time. Unknown codes are
 * ignored.
 */
class PowerCheckerService$PowerCheckHandler
  extends Handler
{
  final PowerCheckerService service;
  
  public PowerCheckerService$PowerCheckHandler(PowerCheckerService service, Looper looper)
  {
    super(looper);
    this.service = service;
  }
  
  public void handleMessage(Message message)
  {
    switch (message.what)
    {
    default: 
      return;
    case 1: 
      this.service.startPowerCheckerCycle();
      return;
    case 2: 
      this.service.startLogging();
      return;
    case 3: 
      this.service.mPowerCheckerPolicy.updatePolicy();
      // Takes the cycle interval from the freshly updated policy.
      this.service.mPowerCheckCycleInterval = this.service.mPowerCheckerPolicy.getMinCheckTimeInterval();
      return;
    case 4: 
      // arg1 is 1 while the device is charging
      boolean charging = message.arg1 == 1;
      if (!charging) {
        // Leaving charge resets collected state; stats are enabled only while on battery.
        this.service.reset();
      }
      this.service.mPowerCheckerBatteryStats.setEnabledState(!charging, true);
      return;
    case 5: 
      // Wakelocks are reset only when the screen is off, before the stats are switched to
      // screen-off state.
      if (!this.service.mScreenOn) {
        this.service.resetWakelock();
      }
      this.service.mPowerCheckerBatteryStats.setBatteryState(!this.service.mScreenOn);
      AppInfo foregroundApp = WhetstoneManager.getForegroundPreTaskApp();
      String packageName = foregroundApp == null ? null : foregroundApp.mScreenPackageName;
      // With no foreground app the uid is -1 and nothing is noted.
      int uid = foregroundApp == null ? -1 : foregroundApp.mScreenUid;
      Log.d("PowerCheckerService", "foreground, uid = " + uid + ", app = " + packageName);
      if (uid >= 0) {
        this.service.mPowerCheckerBatteryStats.noteForegroundActivitiesChanged(uid, this.service.mScreenOn);
      }
      return;
    case 6: 
      // arg1 is the uid and an arg2 of 1 maps to true.
      this.service.mPowerCheckerBatteryStats.noteForegroundActivitiesChanged(message.arg1, message.arg2 == 1);
      return;
    case 7: 
      // arg2 of 1 maps to true; any other value maps to false.
      this.service.mPowerCheckerBatteryStats.notifyAudioStatusChanged(message.arg1, message.arg2 == 1);
      return;
    }
  }
}
