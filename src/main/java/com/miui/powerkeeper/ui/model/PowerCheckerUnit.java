package com.miui.powerkeeper.ui.model;

/**
 * Declares no members. PowerCheckerUnit$PowerCheckerLogUnit and
 * PowerCheckerUnit$PowerCheckerRunningUnit are separate top-level classes.
 */
public class PowerCheckerUnit {
}
