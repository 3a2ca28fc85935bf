/*
 * Builds listeners and processors by reflection from a short name. When the class cannot be loaded
 * or created, it logs the stack trace and falls back to a Null implementation.
 */
package com.miui.powerkeeper.thermal.resource;

import com.miui.powerkeeper.thermal.ScenarioManager;
import com.miui.powerkeeper.thermal.ThermalSwitchHandler;
import com.miui.powerkeeper.thermal.listener.IListener;
import com.miui.powerkeeper.thermal.listener.NullListener;
import com.miui.powerkeeper.thermal.processor.IProcessor;
import com.miui.powerkeeper.thermal.processor.NullProcessor;
import com.miui.powerkeeper.thermal.processor.ThermalProcessor;
import com.miui.powerkeeper.thermal.setting.SettingDTO;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

public class ThermalFactory {

    public IListener createListener(String name) {
        IListener listener;
        String fullName;
        // A name with an underscore puts the part after it behind the suffix; for example,
        // Switch_2 resolves to SwitchListener2 and Switch resolves to SwitchListener, both in the
        // listener package.
        if (name.contains("_")) {
            String[] arg = name.split("_");
            fullName = "com.miui.powerkeeper.thermal.listener."+ arg[0] + "Listener" +arg[1];
        } else {
            fullName = "com.miui.powerkeeper.thermal.listener."+ name+"Listener";
        }
        try {
            // newInstance needs an accessible no-argument constructor; any failure, including a
            // failed cast, ends in a NullListener.
            listener = (IListener) Class.forName(fullName).newInstance();
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            ScenarioManager.getHistory().log(sw.toString());
            listener = new NullListener();
        }
        return listener;
    }

    public IProcessor createProcessor(SettingDTO.ProcessorDTO dto) {
        IProcessor processor;
        String name = dto.getName();
        Map<String, Set<Integer>> groups = dto.getGroups();
        String fullName;
        if (name.contains("_")) {
            String[] arg = name.split("_");
            fullName = "com.miui.powerkeeper.thermal.processor."+ arg[0] + "Processor" +arg[1];
        } else {
            fullName = "com.miui.powerkeeper.thermal.processor."+ name+"Processor";
        }
        try {
            processor = (IProcessor) Class.forName(fullName).newInstance();
            // init runs inside the try, so an exception thrown from init also yields a
            // NullProcessor, and IProcessor classes that are not ThermalProcessor never receive
            // the groups.
            if (processor instanceof ThermalProcessor) {
                ((ThermalProcessor) processor).init(groups);
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // Processor failures are logged to the ThermalSwitchHandler history, whereas listener
            // failures go to the ScenarioManager history.
            ThermalSwitchHandler.getHistory().log(sw.toString());
            processor = new NullProcessor();
        }
        return processor;
    }

}
