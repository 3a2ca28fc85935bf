/*
 * Commits a "total" event whenever the battery capacity moves by more than a configured amount.
 * parseParameters sets that threshold and the collector names, then registers the CapacityRule
 * under "total_battery". When the rule fires, updateData merges the JSON from the listed
 * collectors into mData and commits it. mData persists across commits.
 */
package com.miui.powerkeeper.thermalcollector.event;

import android.annotation.NonNull;
import android.os.Message;

import com.miui.powerkeeper.thermal.resource.Couple;
import com.miui.powerkeeper.thermalcollector.DTO.EventCloudDTO;
import com.miui.powerkeeper.thermalcollector.DTO.EventInfoDTO;
import com.miui.powerkeeper.thermalcollector.trigger.IRule;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class Total extends BaseEvent {
    private final JSONObject mData = new JSONObject();
    private final CapacityRule mCapacityRule = new CapacityRule();
    private final Set<String> mCollectorNames = new HashSet<>(2);


    static CapacityRule getCapacityRule(Total total) {
        return total.mCapacityRule;
    }

    private void saveDataFromCapacity(@NonNull List<Couple<String, JSONObject>> data) {
        data.stream().filter(e -> mCollectorNames.contains(e.getK()))
            .forEach(e -> saveJson(mData, e.getV()));
        commitData("total", mData.toString());
    }

    @Override
    public void dump(PrintWriter printer) {
        printer.println("<<< Event Totals >>>");
        printer.println(mCapacityRule);
        printer.println(mCollectorNames);
        printer.println();
    }

    @Override
    public EventInfoDTO parseParameters(EventCloudDTO.EventParameter parameter) {
        if (!parameter.getEventName().equals("total")) {
            return null;
        }
        // The extra info is the change threshold, and non-numeric text throws
        // NumberFormatException. A value of zero or less disables the rule.
        mCapacityRule.setBattleChangedLevel(Long.parseLong(parameter.getExtraInfo()));
        mCollectorNames.clear();
        mCollectorNames.addAll(parameter
                .getCollectors()
                .values()
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet()));
        return new EventInfoDTO(parameter, new HashMap<String, IRule>(1) {{
            put(mCapacityRule.getName(), mCapacityRule);
        }});
    }

    @Override
    public void updateData(Set<String> trigger, List<Couple<String, JSONObject>> data) {
        if (trigger.contains("total_battery")) {
            saveDataFromCapacity(data);
        }
    }

    private static class CapacityRule implements IRule {
        private long mBattleChangedLevel;
        private long mLastTotalCapacity = 0;

        @Override
        public String getName() {
            return "total_battery";
        }

        @Override
        public boolean isTriggerRule(Message message) {
            if (mBattleChangedLevel <= 0) {
                return false;
            }
            // The message carries an int array whose element 2 is read as the capacity.
            long capacity = ((int[])message.obj)[2];
            // Example with threshold 5: the last value starts at 0, so 100 fires and is stored.
            // Then 96 differs by 4 and does not fire, while 94 differs by 6 and fires. The stored
            // value changes only when the rule fires.
            if (Math.abs(capacity - mLastTotalCapacity) > mBattleChangedLevel) {
                mLastTotalCapacity = capacity;
                return true;
            }
            return false;
        }
        @NonNull
        @Override
        public String toString() {
            return "CapacityRule{" +
                    "mBattleChangedLevel=" + mBattleChangedLevel +
                    ", mLastTotalCapacity=" + mLastTotalCapacity +
                    '}';
        }
        public void setBattleChangedLevel(long batteryChangedLevel) {
            mBattleChangedLevel = batteryChangedLevel;
        }
    }
}
