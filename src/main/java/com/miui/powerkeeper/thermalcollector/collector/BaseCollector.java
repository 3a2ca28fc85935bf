package com.miui.powerkeeper.thermalcollector.collector;

import android.content.Context;
import android.os.Handler;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.thermal.resource.Couple;
import com.miui.powerkeeper.thermalcollector.CollectorManager;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Base for collectors that each own one JSONObject and report it under a fixed name. The set of
 * events using a collector decides when it may be destroyed.
 */
public abstract class BaseCollector implements ICollector {
    protected static final int VALUE_DEFAULT = -1;

    private final Set<String> mUsingEvent = new HashSet<>();
    /**
     * The same JSONObject is returned on every collectData call. Callers share that instance, and
     * a key keeps its old value unless collect overwrites it.
     */
    private final Couple<String, JSONObject> mData;

    protected final Context mContext;
    protected final Handler mHandler;

    BaseCollector(final String name) {
        // Both values come from singletons at construction, so the application context and
        // CollectorManager must be ready before any collector is built.
        mContext = PowerKeeperApplication.getContext();
        mHandler = CollectorManager.getInstance().getHandler();
        mData = new Couple<>(name, new JSONObject());
    }

    /**
     * Collect data into the json object returned by getJson()
     */
    protected abstract void collect();

    /**
     * @return name of this collector and its collected data
     */
    @Override
    public final Couple<String, JSONObject> collectData() {
        // collect runs before the return, so the pair holds this call's values.
        collect();
        return mData;
    }

    @Override
    public void dump(PrintWriter writer) {
        writer.println("Using collector: " + this.getClass().getName());
    }

    protected final JSONObject getJson() {
        return mData.getV();
    }

    /**
     * Releases resources if no event is using this collector
     *
     * @return true if ready to be destroyed otherwise false
     */
    @Override
    public final boolean readyBeDestroy() {
        // Events are kept in a set, so repeated setEvent calls for one event count once, and a
        // single removeEvent releases it.
        if (mUsingEvent.isEmpty()) {
            prepareBeDestroy();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stop using this collector for the event
     */
    @Override
    public final void removeEvent(final String event) {
        mUsingEvent.remove(event);
    }

    /**
     * This will prevent collector to destroy
     */
    @Override
    public final void setEvent(final String event) {
        mUsingEvent.add(event);
    }

    /**
     * Called when destroy is allowed
     */
    protected abstract void prepareBeDestroy();
}
