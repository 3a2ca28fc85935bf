/*
 * A contract for objects that write their state as text to a PrintWriter.
 */
package com.miui.powerkeeper.thermal.resource;

import java.io.PrintWriter;

public interface IDumpable {
    void dump(PrintWriter pw);
}
