package com.miui.powerkeeper.powerchecker;

import com.miui.powerkeeper.PowerKeeperInterface$IProcessDiedListener;

class PowerCheckerService$4
  implements PowerKeeperInterface$IProcessDiedListener
{
  final PowerCheckerService service;
  
  PowerCheckerService$4(PowerCheckerService service)
  {
    this.service = service;
  }
  
  public void onProcessDiedListener(int pid, int uid)
  {
    // Forwards each process death straight to the controller on the calling thread.
    this.service.mPowerCheckerController.notifyProcessDied(pid, uid);
  }
}
