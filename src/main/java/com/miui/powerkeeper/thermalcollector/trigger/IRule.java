/*
 * A condition tested against each trigger message; getName gives the key a trigger stores it
 * under.
 */
package com.miui.powerkeeper.thermalcollector.trigger;

import android.os.Message;

/**
 * 规则
 */
public interface IRule {
    boolean isTriggerRule(Message message);

    String getName();
}
