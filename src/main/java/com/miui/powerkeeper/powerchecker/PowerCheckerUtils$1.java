package com.miui.powerkeeper.powerchecker;

import java.util.Comparator;

final class PowerCheckerUtils$1
  implements Comparator<PowerCheckerUtils$TimerEntry>
{
  // Sorts entries by descending time
  public int compare(PowerCheckerUtils$TimerEntry first, PowerCheckerUtils$TimerEntry second)
  {
    if (first.mTime < second.mTime) {
      return 1;
    }
    if (first.mTime > second.mTime) {
      return -1;
    }
    return 0;
  }
}
