package com.miui.powerkeeper.powerchecker;

import android.os.Message;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperInterface$IBatteryChangedListener;

class PowerCheckerService$5
  implements PowerKeeperInterface$IBatteryChangedListener
{
  final PowerCheckerService service;
  
  PowerCheckerService$5(PowerCheckerService service)
  {
    this.service = service;
  }
  
  public void onBatteryChanged(int status, int health, int level, int scale, int plugged)
  {
    Log.d("PowerCheckerService", "onBatteryChanged, mBatteryLevel = " + this.service.mBatteryLevel + ", status = " + status + ", level = " + level + ", plug = " + plugged);
    synchronized (this.service.mLock)
    {
      // Only a falling level sets ready: 50 to 49 sets mPowerCheckerReady, while 49 to 50 just
      // records the new level.
      if (level != this.service.mBatteryLevel)
      {
        // Power checking becomes ready once the level drops
        if (level < this.service.mBatteryLevel) {
          this.service.mPowerCheckerReady = true;
        }
        this.service.mBatteryLevel = level;
      }
    }
    if ((status != this.service.mBatteryStatus) || (plugged != this.service.mBatteryPlugged))
    {
      // Both values must be computed before the cached status and plug fields are overwritten
      // below.
      boolean wasCharging = this.service.isCharging(this.service.mBatteryStatus, this.service.mBatteryPlugged);
      boolean charging = this.service.isCharging(status, plugged);
      this.service.mBatteryStatus = status;
      this.service.mBatteryPlugged = plugged;
      // A status or plug change that leaves isCharging unchanged posts nothing; message 4 carries
      // arg1 = 1 for charging and 0 otherwise.
      if (wasCharging != charging)
      {
        Message message;
        if (charging) {
          message = Message.obtain(this.service.mHandler, 4, 1, 0);
        } else {
          message = Message.obtain(this.service.mHandler, 4, 0, 0);
        }
        this.service.mHandler.sendMessage(message);
      }
    }
  }
}
