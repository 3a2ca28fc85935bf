/*
 * Base for the events: it supplies the app context and a shared Gson instance. commitData stores
 * an event row through ThermalInfoHelper. saveJson merges collector JSON, reformatting
 * "cpu_process" when the data collector version is "2.0". dump prints the class name, and
 * settlement does nothing by default.
 */
package com.miui.powerkeeper.thermalcollector.event;

import android.annotation.NonNull;
import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.provider.ThermalInfoHelper;
import com.miui.powerkeeper.thermalcollector.CollectorManager;
import com.miui.powerkeeper.thermalcollector.source.CollectorConfig;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import miui.os.Build;

import org.json.JSONObject;

public abstract class BaseEvent implements IEvent {
    protected final Context mContext = PowerKeeperApplication.getAppContext();
    protected final Gson mGson = CollectorConfig.sGson;


    // Reformats the raw per-process cpu string into a list of {process=..., cpu=...} entries
    private String postProcessCpuData(String rawResult) {
        List<String> postProcessResult = new ArrayList<>();
        // A null input or one shorter than 3 characters yields "[]".
        if (rawResult == null || rawResult.length() < 3) {
            return postProcessResult.toString();
        }
        // The first and last characters are dropped as brackets, and the rest is split on commas.
        String[] split = rawResult.substring(1,rawResult.length()-1).split(",");
        for (String unit : split) {
            // Splitting is on "%", ":" or "/". Field 0 is taken as the cpu value and field 2 as
            // the process name, and units with fewer than three fields are dropped.
            String[] perCpu = unit.trim().split("%|:|/");
            if (perCpu.length > 2) {
                // On international builds the process name is Base64 encoded. The DEFAULT flag
                // adds a trailing line break.
                if (Build.IS_INTERNATIONAL_BUILD) {
                    postProcessResult.add("{process=" + Base64.encodeToString(perCpu[2].getBytes(), Base64.DEFAULT) + ",cpu=" + perCpu[0].trim() + "}");
                } else {
                    postProcessResult.add("{process=" + perCpu[2] + ",cpu=" + perCpu[0].trim() + "}");
                }
            }
        }
        return postProcessResult.toString();
    }

    /**
     * The data is passed before the event name in this call.
     */
    protected final void commitData(String event, String data) {
        ThermalInfoHelper.insertThermalInfo(mContext, data, event);
    }

    @Override
    public void dump(PrintWriter printer) {
        printer.println("Using Event: " + this.getClass().getName());
    }

    protected final void saveJson(@NonNull JSONObject dest, @NonNull JSONObject src) {
        Iterator<String> iterator = src.keys();
        while(iterator.hasNext()) {
            String key = iterator.next();
            try {
                // The value must be a String, or the cast throws and that key is skipped.
                if (CollectorManager.getDataCollectorVersion().equals("2.0") && "cpu_process".equals(key)) {

                    dest.put(key, postProcessCpuData((String)src.get(key)));
                } else {
                    dest.put(key, src.get(key));
                }
            } catch (Exception e) {
                // Each key fails on its own: the error is printed and the loop goes on with the
                // remaining keys.
                e.printStackTrace();
            }
        }

    }

    @Override
    public void settlement() {

    }
}
