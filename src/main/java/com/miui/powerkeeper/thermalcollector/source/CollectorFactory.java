/*
 * Turns a configured name into a new collector, event or trigger by matching it against the
 * CollectorConfig constants in a string switch. Each public create method wraps its private
 * counterpart and catches any RuntimeException. It writes the full stack trace to
 * CollectorManager's history log and returns a shared null object, so the caller never sees the
 * exception. The factory keeps no state, so its methods can be called in any order, and a known
 * name yields a fresh instance on every call.
 */
package com.miui.powerkeeper.thermalcollector.source;

import static com.miui.powerkeeper.thermalcollector.source.CollectorConfig.*;

import android.annotation.NonNull;

import com.miui.powerkeeper.thermalcollector.CollectorManager;
import com.miui.powerkeeper.thermalcollector.collector.AmbientCollector;
import com.miui.powerkeeper.thermalcollector.collector.AudioCollector;
import com.miui.powerkeeper.thermalcollector.collector.BluetoothCollector;
import com.miui.powerkeeper.thermalcollector.collector.BoardCollector;
import com.miui.powerkeeper.thermalcollector.collector.CameraStateCollector;
import com.miui.powerkeeper.thermalcollector.collector.CompoundScenarioCollector;
import com.miui.powerkeeper.thermalcollector.collector.DisplayCollector;
import com.miui.powerkeeper.thermalcollector.collector.FlashCollector;
import com.miui.powerkeeper.thermalcollector.collector.ForegroundEndCollector;
import com.miui.powerkeeper.thermalcollector.collector.ForegroundStartCollector;
import com.miui.powerkeeper.thermalcollector.collector.HeadCollector;
import com.miui.powerkeeper.thermalcollector.collector.ICollector;
import com.miui.powerkeeper.thermalcollector.collector.MicroPhoneCollector;
import com.miui.powerkeeper.thermalcollector.collector.MiscCollector;
import com.miui.powerkeeper.thermalcollector.collector.NetCollector;
import com.miui.powerkeeper.thermalcollector.collector.OldThermalCollector;
import com.miui.powerkeeper.thermalcollector.collector.PopUpWindowCollector;
import com.miui.powerkeeper.thermalcollector.collector.ScenarioCollector;
import com.miui.powerkeeper.thermalcollector.collector.SettingCollector;
import com.miui.powerkeeper.thermalcollector.collector.ThermalCollector;
import com.miui.powerkeeper.thermalcollector.collector.ThermalPlusCollector;
import com.miui.powerkeeper.thermalcollector.event.Apps;
import com.miui.powerkeeper.thermalcollector.event.GenApps;
import com.miui.powerkeeper.thermalcollector.event.IEvent;
import com.miui.powerkeeper.thermalcollector.event.Scenario;
import com.miui.powerkeeper.thermalcollector.event.Total;
import com.miui.powerkeeper.thermalcollector.trigger.AmbientTempTrigger;
import com.miui.powerkeeper.thermalcollector.trigger.BatteryTrigger;
import com.miui.powerkeeper.thermalcollector.trigger.BroadTempTrigger;
import com.miui.powerkeeper.thermalcollector.trigger.FlashTempTrigger;
import com.miui.powerkeeper.thermalcollector.trigger.ForegroundTrigger;
import com.miui.powerkeeper.thermalcollector.trigger.ITrigger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CollectorFactory {
    /**
     * Thrown only from the default branch of the three switches below. For an unknown event name
     * "foo" the message reads "Class: event foo not exit"; each switch passes its own type word:
     * "Collector", "event" or "Trigger".
     */
    private static class CannotFindTargetClass extends RuntimeException {
        public CannotFindTargetClass(@NonNull String type, @NonNull String name) {
            super("Class: " + type + " " + name + " not exit");
        }
    }

    /**
     * Switching on a String compares with equals, so a name matches only if it equals a constant
     * exactly. A null name makes the switch throw NullPointerException, which is a
     * RuntimeException and so is caught in createCollector just like an unknown name.
     */
    private ICollector createCollectorReally(@NonNull String name) {
        // Every case constructs a new instance, so two calls with the same name never share a
        // collector.
        switch (name) {
            case COLLECTOR_AUDIO:
                return new AudioCollector();

            case COLLECTOR_BLUETOOTH:
                return new BluetoothCollector();

            case COLLECTOR_DISPLAY:
                return new DisplayCollector();

            case COLLECTOR_HEAD:
                return new HeadCollector();

            case COLLECTOR_MISC:
                return new MiscCollector();

            case COLLECTOR_NET:
                return new NetCollector();

            case COLLECTOR_SETTING:
                return new SettingCollector();

            case COLLECTOR_THERMAL:
                return new ThermalCollector();

            case COLLECTOR_OLD_THERMAL:
                return new OldThermalCollector();

            case COLLECTOR_THERMAL_PLUS:
                return new ThermalPlusCollector();

            case COLLECTOR_BOARD:
                return new BoardCollector();

            case COLLECTOR_FLASH:
                return new FlashCollector();

            case COLLECTOR_SCENARIO:
                return new ScenarioCollector();

            case COLLECTOR_POPUP_WINDOW:
                return new PopUpWindowCollector();

            case COLLECTOR_CAMERA_STATE:
                return new CameraStateCollector();

            case COLLECTOR_MICRO_PHONE_STATE:
                return new MicroPhoneCollector();

            case COLLECTOR_COMPOUND_SCENARIO:
                return new CompoundScenarioCollector();

            case COLLECTOR_AMBIENT:
                return new AmbientCollector();
            case COLLECTOR_FOREGROUND_START:
                return new ForegroundStartCollector();

            case COLLECTOR_FOREGROUND_END:
                return new ForegroundEndCollector();

            // No constant matched. Throwing here lets createCollector handle unknown names and
            // constructor failures in one catch.
            default:
                throw new CannotFindTargetClass("Collector", name);
        }
    }

    /**
     * Handles only four event names; the other EVENT_ constants in CollectorConfig reach the
     * default branch.
     */
    private IEvent createEventReally(@NonNull String name) {
        switch (name) {
            case EVENT_GEN_APPS:
                return new GenApps();

            case EVENT_THERMAL_SCENARIO:
                return new Scenario();

            case EVENT_APPS:
                return new Apps();

            case EVENT_TOTAL:
                return new Total();

            default:
                throw new CannotFindTargetClass("event", name);

        }
    }

    /**
     * Same pattern for triggers; all five TRIGGER_ constants have a case.
     */
    private ITrigger createTriggerReally(@NonNull String name) {
        switch (name) {
            case TRIGGER_BROAD_TEMP:
                return new BroadTempTrigger();

            case TRIGGER_AMBIENT_TEMP:
                return new AmbientTempTrigger();

            case TRIGGER_FLASH_TEMP:
                return new FlashTempTrigger();

            case TRIGGER_FOREGROUND:
                return new ForegroundTrigger();

            case TRIGGER_BATTERY:
                return new BatteryTrigger();

            default:
                throw new CannotFindTargetClass("Trigger", name);
        }
    }

    /**
     * Catches any RuntimeException, not just CannotFindTargetClass, so a collector constructor
     * that throws is also logged and replaced by the null collector.
     */
    @NonNull
    public ICollector createCollector(@NonNull String name) {
        try {
            return createCollectorReally(name);
        } catch (RuntimeException e) {
            // printStackTrace writes to a stream, so it is pointed at a PrintWriter over a
            // StringWriter to collect the trace, including causes, as one string for the history
            // log.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            CollectorManager.getHistory().log(sw.toString());
            // Returns a shared instance rather than null, matching the @NonNull contract. From the
            // result alone, callers cannot tell an unknown name from a failing constructor.
            return ICollector.sNullCollector;
        }
    }

    /**
     * Same catch, log and fallback as createCollector, returning IEvent.sNullEvent on failure.
     */
    @NonNull
    public IEvent createEvent(@NonNull String name) {
        try {
            return createEventReally(name);
        } catch (RuntimeException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            CollectorManager.getHistory().log(sw.toString());
            return IEvent.sNullEvent;
        }
    }

    /**
     * Same catch, log and fallback, returning ITrigger.sNullTrigger on failure.
     */
    @NonNull
    public ITrigger createTrigger(@NonNull String name) {
        try {
            return createTriggerReally(name);
        } catch (RuntimeException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            CollectorManager.getHistory().log(sw.toString());
            return ITrigger.sNullTrigger;
        }
    }
}
