/*
 * Immutable event value holding an id, an optional name and optional arguments. Each obtain() call
 * builds a new instance. match() pairs events by name when both sides have one, and otherwise by
 * id.
 */
package com.miui.powerkeeper.utils;

import java.util.Arrays;

/**
 * The plain {@link IMessage}: events from the event log, the screen and the profile's
 * event_actions (those carry only a name).
 */
public class EventMessage implements IMessage {
    private final int mId;
    private final String mName;
    private final Object[] mArgs;

    public EventMessage(int id) {
        // The cast passes null as the whole varargs array, so mArgs ends up null instead of an
        // array holding one null element.
        this(id, null, (Object[]) null);
    }

    public EventMessage(String name) {
        this(0, name, (Object[]) null);
    }

    public EventMessage(int id, String name, Object... args) {
        mId = id;
        mName = name;
        mArgs = args;
    }

    public static EventMessage obtain(int id) {
        return new EventMessage(id);
    }

    public static EventMessage obtain(int id, String name, Object... args) {
        return new EventMessage(id, name, args);
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public Object[] getArgs() {
        return mArgs;
    }

    @Override
    public boolean match(IMessage other) {
        if (other == null) {
            return false;
        }
        // Example: EventMessage("x") matched against an id-only event 11 falls through here
        // because the other name is null, then compares ids 0 and 11 and returns false.
        if (mName != null && other.getName() != null) {
            return mName.equals(other.getName());
        }
        return mId == other.getId();
    }

    @Override
    public String toString() {
        return "EventMessage{id=" + mId + ", name=" + mName + ", args=" + Arrays.toString(mArgs) + "}";
    }
}
