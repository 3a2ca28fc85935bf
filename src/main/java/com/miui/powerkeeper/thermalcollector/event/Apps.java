/*
 * Records an "apps" event when the foreground app changes after the previous one stayed in front
 * longer than a configured interval. parseParameters reads the interval and the collector names,
 * then registers the ForegroundRule under "apps_foreground". Messages are evaluated by that rule.
 * When it fires, updateData receives its name in the trigger set. It merges the JSON from the
 * listed collectors into mEndData, adds the temperature flag and the previous package, and commits
 * the result. mEndData is never cleared, so keys from earlier commits stay until a later merge
 * overwrites them.
 */
package com.miui.powerkeeper.thermalcollector.event;

import android.annotation.NonNull;
import android.os.Message;

import com.miui.powerkeeper.thermal.resource.Couple;
import com.miui.powerkeeper.thermalcollector.DTO.EventCloudDTO;
import com.miui.powerkeeper.thermalcollector.DTO.EventInfoDTO;
import com.miui.powerkeeper.thermalcollector.collector.ThermalCollector;
import com.miui.powerkeeper.thermalcollector.trigger.IRule;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import miui.process.ForegroundInfo;

import org.json.JSONObject;

public class Apps extends BaseEvent {
    private static final String KEY_EXCEP = "excep";
    private static final String KEY_PKN = "pkn";
    private final ForegroundRule mForegroundRule = new ForegroundRule();
    private final JSONObject mEndData = new JSONObject();
    private final Set<String> mCollectorNames = new HashSet<>(2);

    static ForegroundRule getForegroundRule(Apps listener) {
        return listener.mForegroundRule;
    }



    private void putExtraInfo(JSONObject jsonObject) {
        try {
            // The board temperature is scaled by 1000 and compared with 48000, so 48 gives true
            // and 47 gives false. If getInt throws, for example because the key is missing, the
            // package put is skipped as well.
            jsonObject.put(KEY_EXCEP, jsonObject.getInt(ThermalCollector.KEY_BROAD_TEMP) * 1000 >= 48000);
            jsonObject.put(KEY_PKN, mForegroundRule.getLastForeground());
        } catch (Exception e) {
        }
    }

    private void saveDataFromForeground(@NonNull List<Couple<String, JSONObject>> data) {
        // Only collectors named in the last parameters are merged. A key seen again overwrites the
        // earlier value.
        data.stream().filter(e -> mCollectorNames.contains(e.getK()))
            .forEach(e -> saveJson(mEndData, e.getV()));
        putExtraInfo(mEndData);
        commitData("apps", mEndData.toString());
    }

    @Override
    public void dump(PrintWriter printer) {
        printer.println("<<< Event Apps >>>");
        printer.println(mForegroundRule);
        printer.println(mCollectorNames);
        printer.println();
    }

    @Override
    public EventInfoDTO parseParameters(EventCloudDTO.EventParameter parameter) {
        if (!parameter.getEventName().equals("apps")) {
            return null;
        }
        // The extra info is treated as seconds, so "30" gives 30000 ms. Non-numeric text throws
        // NumberFormatException out of this method, and zero or a negative value gives an interval
        // of 0.
        long interval = Long.parseLong(parameter.getExtraInfo());
        mForegroundRule.setInterval(interval > 0 ? 1000 * interval : 0);
        // The set is cleared first so that it reflects only the latest configuration.
        mCollectorNames.clear();
        mCollectorNames.addAll(parameter
                .getCollectors()
                .values()
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet()));
        return new EventInfoDTO(parameter, new HashMap<String, IRule>(1) {{
            put(mForegroundRule.getName(), mForegroundRule);
        }});
    }

    @Override
    public void updateData(Set<String> trigger, @NonNull List<Couple<String, JSONObject>> data) {
        if (trigger.contains("apps_foreground")) {
            saveDataFromForeground(data);
        }
    }
    private static class ForegroundRule implements IRule {
        /**
         * The string "null" marks that no foreground app has been seen yet.
         */
        private String mCurrentForeground = "null";
        private String mLastForeground = "null";
        /**
         * Because this starts at 0, the first change measures its duration from the epoch.
         */
        private long mLastChangeTime = 0;
        private long mInterval;
        private long mDuration = 0;



        @Override
        public String getName() {
            return "apps_foreground";
        }

        @Override
        public boolean isTriggerRule(Message message) {
            String foreground;
            // -9 carries the new foreground app, -5 marks screen off, -4 restores the last foreground
            switch (message.what) {
                case -9:
                    foreground = ((ForegroundInfo)message.obj).mForegroundPackageName;
                    break;
                case -5:
                    foreground = "SCREEN_OFF";
                    break;
                case -4:
                    foreground = mLastForeground;
                    break;
                default:
                    // Any other message code yields "", which counts as a change whenever the
                    // current value differs.
                    foreground = "";
            }
            // Example: with an interval of 30000, A is current since t=0 and B arrives at t=40000.
            // Then last becomes A, the duration is 40000 > 30000, and the rule fires. The very
            // first change never fires, because last becomes "null".
            if (!mCurrentForeground.equals(foreground)) {
                mLastForeground = mCurrentForeground;
                mCurrentForeground = foreground;
                long time = System.currentTimeMillis();
                mDuration = time - mLastChangeTime;
                mLastChangeTime = time;
                return mDuration > mInterval &&!mLastForeground.equals("null");
            }
            return false;
        }

        public String getLastForeground() {
            return mLastForeground;
        }

        public void setInterval(long interval) {
            mInterval = interval;
        }
    }
}
