package com.miui.powerkeeper.powerchecker;

import android.os.BatteryStats;

/**
 * Immutable entry; mTime is the only key timerComparator reads.
 */
final class PowerCheckerUtils$TimerEntry
{
  final int mId;
  final String mName;
  final BatteryStats.Timer mTimer;
  final long mTime;
  
  PowerCheckerUtils$TimerEntry(String name, int id, BatteryStats.Timer timer, long time)
  {
    this.mName = name;
    this.mId = id;
    this.mTimer = timer;
    this.mTime = time;
  }
}
