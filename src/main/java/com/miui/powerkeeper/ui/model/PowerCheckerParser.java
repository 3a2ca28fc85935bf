/*
 * Collects per-package power findings from three sources into one list of PowerCheckerResult
 * objects. The log parser first reads its log file. Then results are appended in a fixed source
 * order: recent log entries, apps currently running the tracked app ops, and background log
 * entries. Within each source the order follows HashMap iteration, which is unspecified.
 */
package com.miui.powerkeeper.ui.model;

import android.content.Context;

import com.miui.powerkeeper.PowerCheckerResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PowerCheckerParser {
    private static PowerCheckerParser sInstance = new PowerCheckerParser();
    private PowerCheckerParser() {
    }

    public static  PowerCheckerParser getInstance() {
        return sInstance;
    }

    /**
     * Each map entry becomes one result, built from the entry's key and the stored
     * PowerCheckerType's time type and distinct record types; every value must be a
     * PowerCheckerType.
     */
    private List convert2PowerCheckerResults(HashMap pkgs) {
        List results = new ArrayList();
        Set keySet = pkgs.keySet();
        Iterator it = keySet.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            PowerCheckerType type = (PowerCheckerType) pkgs.get(key);
            PowerCheckerResult result = new PowerCheckerResult(key, type.timeType, type.recordTypes);
            results.add(result);
        }

        return results;
    }

    public List getPowerCheckerResults(Context context) {
        List results = new ArrayList();
        // The log file is parsed on the same parser instance before its two getters are called
        // below.
        PowerCheckerLogParser.getInstance().parseLogFile(context);
        results.addAll(convert2PowerCheckerResults(PowerCheckerLogParser.getInstance().getRecentlyTypes(context)));
        results.addAll(convert2PowerCheckerResults(PowerCheckerRunningParser.getInstance().parseRunningApps(context)));
        results.addAll(convert2PowerCheckerResults(PowerCheckerLogParser.getInstance().getBgTypes(context)));
        return results;
    }
}
