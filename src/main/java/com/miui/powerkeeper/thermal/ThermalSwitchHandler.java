/*
 * Singleton handler on the scenario manager's thread that holds processors, keyed by name, built
 * from settings, and passes each incoming state to all of them. Settings updates are posted onto
 * this same handler, so rebuilding the map never overlaps with executing processors. A non-empty
 * processor list uninstalls and replaces every current processor, while an empty list leaves them
 * in place. The constructor also registers the handler as a scenario listener with the events
 * aggregator, and each message it receives carries an int state in obj.
 */
package com.miui.powerkeeper.thermal;

import android.annotation.NonNull;
import android.os.Handler;
import android.os.Message;
import android.util.LocalLog;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.thermal.processor.IProcessor;
import com.miui.powerkeeper.thermal.resource.ThermalFactory;
import com.miui.powerkeeper.thermal.setting.SettingDTO;
import com.miui.powerkeeper.thermal.setting.SettingProvider;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThermalSwitchHandler extends Handler {
    public static final String TAG = "ThermalSwitchHandler";
    /**
     * Keeps only the last 8 entries, printed at the end of dump.
     */
    private static final LocalLog sHistory = new LocalLog(8);
    private static final ThermalSwitchHandler sInstance = new ThermalSwitchHandler();
    private final Map<String, IProcessor> mProcessors = new HashMap<>();

    public ThermalSwitchHandler() {
        super(ScenarioManager.getThread().getLooper());
        // Registration happens when the class loads, because sInstance is created in a static
        // field.
        SettingProvider.getInstance().registerCallback(dto -> onNewData(dto));
        PowerKeeperManager.getInstance().getEventsAggregator().registerScenarioListener(this);
    }

    public static LocalLog getHistory() {
        return sHistory;
    }

    public static ThermalSwitchHandler getInstance() {
        return sInstance;
    }

    private void initProcessors(List<SettingDTO.ProcessorDTO> processors) {
        ThermalFactory factory = new ThermalFactory();
        processors.forEach(
                dto -> {
                    IProcessor processor = factory.createProcessor(dto);
                    // Two entries with the same name in one list leave only the later processor in
                    // the map.
                    mProcessors.put(dto.getName(), processor);
                });
    }

    private void onNewData(SettingDTO data) {
        post(
                () -> {
                    var processors = data.getProcessors();
                    // Returning before uninstallAll keeps the current processors active when the
                    // new list is empty.
                    if (processors.isEmpty()) return;
                    uninstallAll();
                    initProcessors(processors);
                });
    }

    private void uninstallAll() {
        // Each processor is uninstalled before the map is cleared, so none stays installed once it
        // is dropped.
        mProcessors.values().forEach(IProcessor::uninstall);
        mProcessors.clear();
    }

    public void dump(PrintWriter writer) {
        writer.println("<<< switch handler >>>");
        mProcessors.forEach((key, value) -> writer.println(value));
        writer.println();
        sHistory.dump(writer);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        // obj must be a boxed Integer, and every message is treated as a state whatever its what
        // value is.
        int state = (int) msg.obj;
        mProcessors.forEach((k, v) -> v.execute(state));
    }

    /**
     * Listener hooks that do nothing here; isCameraFloat always reports false.
     */
    public void onPerformanceEnabled(int currentState) {}

    public boolean isCameraFloat() {
        return false;
    }

    public void onPowerSaveModeChanged(int powerSaveMode) {}

    public void onMultiScreenChanged(boolean isMultiScreen) {}
}
