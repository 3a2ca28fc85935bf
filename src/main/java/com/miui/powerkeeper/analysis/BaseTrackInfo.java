/*
 * Serializable record of one tracked event: its action, timestamp and config key.
 */
package com.miui.powerkeeper.analysis;

import com.xiaomi.analytics.EventAction;

import java.io.Serializable;

public class BaseTrackInfo implements Serializable {
    public EventAction action;
    public Long timeId;
    public String configKey;
}
