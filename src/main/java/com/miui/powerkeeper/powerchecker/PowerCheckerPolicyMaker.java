/*
 * Common contract for makers that map a power-exceed report to a rule code.
 */
package com.miui.powerkeeper.powerchecker;

public abstract class PowerCheckerPolicyMaker {
    public abstract int getRule(int uid, String pkg, PowerCheckerNotifier.PowerExceedInfo info,
            PowerCheckerProcessStats.StatsInfo statsInfo, boolean managed);
}
