/*
 * Both CONFIG_KEY_CPU_SCHED and PROFILE_NAME resolve to the same string, "perf_engine.config".
 */
package com.miui.powerkeeper.perfengine;

public class CloudConstants {

    // constants of perf engine feature
    public static final String FUNC_PERF_ENGINE = "perf_engine";
    public static final String CONFIG_KEY_CPU_SCHED = FUNC_PERF_ENGINE + ".config";
    public static final String PROFILE_NAME = FUNC_PERF_ENGINE + ".config";
}
