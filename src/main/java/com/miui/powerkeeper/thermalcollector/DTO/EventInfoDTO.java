/*
 * Binds one event's configuration to live rule objects. The parsed EventParameter supplies
 * collector names and trigger names by rule id, and the caller's ruleMap turns those ids into
 * IRule instances. The result keeps two maps, rule to collector names and trigger name to rule,
 * which callers read through the getters.
 */
package com.miui.powerkeeper.thermalcollector.DTO;

import com.miui.powerkeeper.thermalcollector.trigger.IRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class EventInfoDTO {
     private final String mName;
     private final Map<IRule, Set<String>> mRules;
     private final Map<String, IRule> mTriggers;

    public EventInfoDTO() {
        mName = "";
        mRules = Collections.emptyMap();
        mTriggers = Collections.emptyMap();
    }
    /**
     * Union of every rule's collector names, so a collector used by several rules appears once.
     */
    public Set<String> getAllCollectorNames() {
        return mRules.values().stream()
                .flatMap(Set::stream)
                .collect(Collectors.toSet());
    }

    public String getName() {
        return mName;
    }

    /**
     * Fresh list of the rule keys, so callers may change it without touching mRules; its order
     * follows the HashMap.
     */
    public List<IRule> getRuleList() {
        return new ArrayList<>(mRules.keySet());
    }

    public Map<IRule, Set<String>> getRuleMap() {
        return mRules;
    }

    public Set<String> getTriggerNames() {
        return mTriggers.keySet();
    }

    public Map<String, IRule> getTriggers() {
        return mTriggers;
    }

    public EventInfoDTO(String mName, Map<IRule, Set<String>> mRules, Map<String, IRule> mTriggers) {
        this.mName = mName;
        this.mRules = mRules;
        this.mTriggers = mTriggers;
    }

    /**
     * Only ids present in ruleMap are copied, and a rule id with no entry in the collectors map is
     * stored with a null value. Both maps are presized from the parameter's rule count.
     */
    public EventInfoDTO(EventCloudDTO.EventParameter parameter, Map<String, IRule> ruleMap) {
        int size = parameter.getRule().size();
        this.mName = parameter.getEventName();
        this.mRules = new HashMap<>(size);
        this.mTriggers = new HashMap<>(size);

        ruleMap.entrySet().forEach(
                entry -> {
                    String ruleId = entry.getKey();
                    IRule rule = entry.getValue();
                    mRules.put(rule, parameter.getCollectors().get(ruleId));
                    }
        );
        // Inverts id to name: with trigger {"r1":"overheat"} and ruleMap {"r1": ruleA}, mTriggers
        // becomes {"overheat": ruleA}; an id missing from ruleMap stores null for that name.
        parameter.getTrigger().entrySet().forEach(
                entry -> {
                    String triggerId = entry.getKey();
                    String trigger = entry.getValue();
                    IRule rule = ruleMap.get(triggerId);
                    mTriggers.put(trigger, rule);
                }
        );
    }
}
