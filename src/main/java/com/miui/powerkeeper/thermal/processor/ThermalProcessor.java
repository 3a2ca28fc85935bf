/*
 * Base class for cloud-registered thermal processors. Subclasses must implement init to receive
 * the scene groups, and may override updateCloudData, which does nothing here.
 */
package com.miui.powerkeeper.thermal.processor;

import cloud.CloudConfigKeys;

import com.miui.powerkeeper.cloudcontrol.AutoRegister;

import java.util.Map;
import java.util.Set;

public abstract class ThermalProcessor extends AutoRegister implements IProcessor{

    protected interface DataParser {
        void parser(String key, String data);
    }

    @Override
    protected int getModel() {
        return CloudConfigKeys.MODEL;
    }

    /**
     * Passes the key and data straight to the given callback.
     */
    protected final void parser(String key, String facts, DataParser parser) {
        parser.parser(key, facts);
    }

    public abstract void init(Map<String, Set<Integer>> groups);

    @Override
    public void updateCloudData() {}

    private static class NullDataException extends RuntimeException {
        public NullDataException(String facts) {
            super(facts);
        }
    }
}
