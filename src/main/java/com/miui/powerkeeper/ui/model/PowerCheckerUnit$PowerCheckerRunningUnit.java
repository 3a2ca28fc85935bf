package com.miui.powerkeeper.ui.model;

/**
 * One running app op for a package. type holds a PowerCheckerType record-type constant.
 */
final class PowerCheckerUnit$PowerCheckerRunningUnit
{

    String pkg;

    boolean processed;

    int type;

    int uid;

    PowerCheckerUnit$PowerCheckerRunningUnit()
    {
    }
}
