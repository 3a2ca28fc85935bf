package com.miui.powerkeeper.powerchecker;

import com.miui.powerkeeper.PowerKeeperInterface$ICloudUpdateListener;

class PowerCheckerService$2
  implements PowerKeeperInterface$ICloudUpdateListener
{
  final PowerCheckerService service;
  
  PowerCheckerService$2(PowerCheckerService service)
  {
    this.service = service;
  }
  
  public void onCloudUpdate()
  {
    // Message 3 is posted only when startCloudUpdate returns true; it reloads the policy and cycle
    // interval.
    if (PowerCheckerCloudUpdate.startCloudUpdate(this.service)) {
      this.service.mHandler.sendEmptyMessage(3);
    }
  }
}
