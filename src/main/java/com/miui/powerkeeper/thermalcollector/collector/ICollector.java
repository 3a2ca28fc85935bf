package com.miui.powerkeeper.thermalcollector.collector;

import com.miui.powerkeeper.thermal.resource.Couple;
import com.miui.powerkeeper.thermal.resource.IDumpable;

import java.io.PrintWriter;

import org.json.JSONObject;

/**
 * A collector reports its data as a name-to-JSON pair. The events that use it keep it alive.
 */
public interface ICollector extends IDumpable {
    /**
     * Shared no-op collector. collectData returns null, so callers must handle a null pair.
     * readyBeDestroy always returns false, so it never reports itself ready for destruction.
     */
    ICollector sNullCollector = new ICollector() {
        @Override
        public Couple<String, JSONObject> collectData() {
            return null;
        }

        @Override
        public boolean readyBeDestroy() {
            return false;
        }

        @Override
        public void removeEvent(String event) {}

        @Override
        public void setEvent(String event) {}

        @Override
        public void dump(PrintWriter writer) {}
    };

    /**
     * @return name of this collector and its collected data
     */
    Couple<String, JSONObject> collectData();

    /**
     * Releases resources if no event is using this collector
     *
     * @return true if ready to be destroyed otherwise false
     */
    boolean readyBeDestroy();

    /**
     * Stop using this collector for the event
     *
     * @param event which no longer uses this collector
     */
    void removeEvent(String event);

    /**
     * This will prevent collector to destroy
     *
     * @param event which uses this collector
     */
    void setEvent(String event);
}
