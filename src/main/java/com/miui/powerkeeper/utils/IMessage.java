package com.miui.powerkeeper.utils;

/**
 * An event handed to the power state machine: an id (11 screen on, 12 screen off, 13 screen-off
 * timeout, 100 foreground, 1000/1001 full screen), an optional name and optional arguments.
 */
public interface IMessage {
    int getId();

    String getName();

    Object[] getArgs();

    /**
     * True when this event is the one named by {@code other}: by name when both carry one,
     * otherwise by id.
     */
    boolean match(IMessage other);
}
