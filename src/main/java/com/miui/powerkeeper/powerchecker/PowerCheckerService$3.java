package com.miui.powerkeeper.powerchecker;

import com.miui.powerkeeper.PowerKeeperInterface$IForegroundActivitiesChangedListener;

class PowerCheckerService$3
  implements PowerKeeperInterface$IForegroundActivitiesChangedListener
{
  final PowerCheckerService service;
  
  PowerCheckerService$3(PowerCheckerService service)
  {
    this.service = service;
  }
  
  public void onForegroundActivitiesChanged(int uid, boolean foreground)
  {
    // Runs directly on the listener's calling thread; nothing is posted to mHandler.
    this.service.updateForFgUidChangedLocked(uid, foreground);
  }
}
