package com.miui.powerkeeper.powerchecker;

/**
 * Snapshot of six clock readings, each in microseconds as toString labels them: raw uptime and
 * realtime, battery uptime and realtime, and the which-prefixed pair.
 */
class PowerCheckerService$BatteryStatsTime
{
  final PowerCheckerService service;
  long batteryRealtime;
  long batteryUptime;
  long rawRealtime;
  long rawUptime;
  long whichBatteryRealtime;
  long whichBatteryUptime;
  
  public PowerCheckerService$BatteryStatsTime(PowerCheckerService service, long rawUptime, long rawRealtime, long batteryUptime, long batteryRealtime, long whichBatteryUptime, long whichBatteryRealtime)
  {
    this.service = service;
    this.rawUptime = rawUptime;
    this.rawRealtime = rawRealtime;
    this.batteryUptime = batteryUptime;
    this.batteryRealtime = batteryRealtime;
    this.whichBatteryUptime = whichBatteryUptime;
    this.whichBatteryRealtime = whichBatteryRealtime;
  }
  
  /**
   * One field per line, each ending in a newline.
   */
  public String toString()
  {
    return "rawUptime = " + this.rawUptime + " us\n" + "rawRealtime = " + this.rawRealtime + " us\n" + "batteryUptime = " + this.batteryUptime + " us\n" + "batteryRealtime = " + this.batteryRealtime + " us\n" + "whichBatteryUptime = " + this.whichBatteryUptime + " us\n" + "whichBatteryRealtime = " + this.whichBatteryRealtime + " us\n";
  }
}
