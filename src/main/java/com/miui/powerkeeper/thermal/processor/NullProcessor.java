/*
 * A ThermalProcessor that does nothing: execute, init and uninstall all return immediately, so
 * scenario changes have no effect.
 */
package com.miui.powerkeeper.thermal.processor;

import java.util.Map;
import java.util.Set;

public class NullProcessor extends ThermalProcessor {
    @Override
    public void execute(int scenarioId) {

    }

    @Override
    public void init(Map<String, Set<Integer>> scenariosMap) {

    }

    @Override
    public void uninstall() {

    }
}
