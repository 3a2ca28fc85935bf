/*
 * Contract for thermal processors: handle a scenario id, then release resources on uninstall.
 */
package com.miui.powerkeeper.thermal.processor;

public interface IProcessor {

    void execute(int scenarioId);

    void uninstall();
}
