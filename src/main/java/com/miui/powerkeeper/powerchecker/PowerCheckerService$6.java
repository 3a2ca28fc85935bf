package com.miui.powerkeeper.powerchecker;

import com.miui.powerkeeper.PowerKeeperInterface$IScreenChangedListener;

class PowerCheckerService$6
  implements PowerKeeperInterface$IScreenChangedListener
{
  final PowerCheckerService service;
  
  PowerCheckerService$6(PowerCheckerService service)
  {
    this.service = service;
  }
  
  /**
   * Registration results are ignored.
   */
  public void onRegistered(boolean registered) {}
  
  public void onScreenChanged(boolean screenOn)
  {
    synchronized (this.service.mLock)
    {
      // The screenOn argument is not used; the manager's current state is compared with the cached
      // mScreenOn, so repeated callbacks cause no extra update.
      if (this.service.mScreenOn != this.service.mPowerKeeperManager.isScreenOn()) {
        this.service.updateForScreenChangedLocked();
      }
      return;
    }
  }
}
