/*
 * Lifecycle and rule-registration contract shared by the triggers, with sNullTrigger as an
 * instance that does nothing.
 */
package com.miui.powerkeeper.thermalcollector.trigger;

import com.miui.powerkeeper.thermal.resource.IDumpable;
import com.miui.powerkeeper.thermalcollector.CollectorManager;
import com.miui.powerkeeper.thermalcollector.DTO.EventInfoDTO;

import java.io.PrintWriter;

public interface ITrigger extends IDumpable {

    /**
     * Every method is empty and readyBeDestroy returns false, so this instance ignores rules and
     * callbacks and never reports itself ready for destruction.
     */
    ITrigger sNullTrigger = new ITrigger() {
        @Override
        public void dump(PrintWriter pw) {
        }

        @Override
        public boolean readyBeDestroy() {
            return false;
        }

        @Override
        public void removeRule(String rule) {
        }

        @Override
        public void setCallback(CollectorManager.TriggerCallback callback) {
        }

        @Override
        public void setRule(String s, EventInfoDTO dto) {
        }

        @Override
        public void startWork() {
        }

        @Override
        public void stopWork() {
        }
    };

    void startWork();

    void stopWork();

    /**
     * In BaseTrigger the first argument is a trigger name looked up in dto, while removeRule takes
     * an event name.
     */
    void setRule(String rule, EventInfoDTO dto);

    void removeRule(String rule);

    void setCallback(CollectorManager.TriggerCallback callback);

    boolean readyBeDestroy();
}
