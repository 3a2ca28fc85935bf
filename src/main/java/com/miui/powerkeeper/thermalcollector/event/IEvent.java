/*
 * Contract for thermal collector events. parseParameters accepts cloud configuration and returns
 * the rules to register. updateData receives the names of the rules that fired together with the
 * collected JSON. settlement flushes any accumulated state, and dump prints debug output.
 * sNullEvent is a do-nothing implementation.
 */
package com.miui.powerkeeper.thermalcollector.event;

import android.annotation.NonNull;
import android.annotation.Nullable;

import com.miui.powerkeeper.thermal.resource.Couple;
import com.miui.powerkeeper.thermal.resource.IDumpable;
import com.miui.powerkeeper.thermalcollector.DTO.EventCloudDTO;
import com.miui.powerkeeper.thermalcollector.DTO.EventInfoDTO;

import java.io.PrintWriter;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface IEvent extends IDumpable {
    /**
     * Every method is a no-op, and parseParameters returns null, so nothing is registered.
     */
    IEvent sNullEvent = new IEvent() {
        @Override
        public void dump(PrintWriter printer) {}

        @Override
        public void settlement() {}

        @Override
        public EventInfoDTO parseParameters(EventCloudDTO.EventParameter parameter) {
            return null;
        }

        @Override
        public void updateData(Set<String> trigger, @NonNull List<Couple<String, JSONObject>> data) {}
    };

    @Override
    void dump(PrintWriter printer);

    void settlement();

    /**
     * The implementations return null when the parameter names a different event.
     */
    @Nullable
    public EventInfoDTO parseParameters(EventCloudDTO.EventParameter parameter);

    /**
     * trigger holds the names of the rules that fired. Each entry in data pairs a collector name
     * with its JSON result.
     */
    public void updateData(Set<String> trigger, @NonNull List<Couple<String, JSONObject>> data);
}
