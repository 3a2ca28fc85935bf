// Stand-in for the vendor game/scheduling service's com.xiaomi.joyose.JoyoseManager: keeps the bucket predictions asked for.
package com.xiaomi.joyose;

import java.util.ArrayList;
import java.util.List;

public class JoyoseManager {
    /** The package lists handed for prediction, in order. */
    public static final List<ArrayList<String>> sPredictRequests = new ArrayList<>();

    public static synchronized void predictAppsBucketLevel(ArrayList<String> packages, int flag) {
        sPredictRequests.add(packages);
    }
}
