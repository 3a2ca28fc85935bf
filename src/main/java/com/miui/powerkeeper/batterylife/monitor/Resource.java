/*
 * Contract each monitored resource follows: diagnostic dump, upload records, and state reset.
 */
package com.miui.powerkeeper.batterylife.monitor;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

public interface Resource {
    void dump(PrintWriter writer, String[] args);

    ArrayList<Map<String, Object>> getUploadData();

    void reset();
}
