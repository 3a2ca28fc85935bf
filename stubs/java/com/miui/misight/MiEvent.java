// Stand-in for the vendor diagnostics SDK's com.miui.misight.MiEvent: one event with its named values.
package com.miui.misight;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class MiEvent {
    private final int mEventId;
    public final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

    public MiEvent(int eventId) {
        mEventId = eventId;
    }

    public int getEventId() {
        return mEventId;
    }

    public MiEvent addBool(String key, boolean value) {
        mValues.put(key, value);
        return this;
    }

    public MiEvent addInt(String key, int value) {
        mValues.put(key, value);
        return this;
    }

    public MiEvent addLong(String key, long value) {
        mValues.put(key, value);
        return this;
    }

    public MiEvent addFloat(String key, float value) {
        mValues.put(key, value);
        return this;
    }

    public MiEvent addStr(String key, String value) {
        mValues.put(key, value);
        return this;
    }

    public MiEvent addStrArray(String key, String[] value) {
        mValues.put(key, value);
        return this;
    }

    public MiEvent addMiEventArray(String key, MiEvent[] value) {
        mValues.put(key, value);
        return this;
    }

    /** The values as text, e.g. {a=1, b=[x, y]}. */
    public String getMiEventStr() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : mValues.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            Object v = e.getValue();
            sb.append(e.getKey()).append('=');
            if (v instanceof MiEvent[]) {
                MiEvent[] events = (MiEvent[]) v;
                sb.append('[');
                for (int i = 0; i < events.length; i++) {
                    sb.append(i > 0 ? ", " : "").append(events[i] == null ? "null" : events[i].getMiEventStr());
                }
                sb.append(']');
            } else if (v instanceof Object[]) {
                sb.append(Arrays.toString((Object[]) v));
            } else {
                sb.append(v);
            }
        }
        return sb.append('}').toString();
    }
}
