/*
 * Routes trigger messages to rules and picks the collectors to run. Subclasses subscribe mHandler
 * to a source in startWork, receive each message in onStateChanged on the looper of
 * CollectorManager's thread, and pass the ones they want to handleRuleMessage. setRule fills three
 * maps keyed by rule name, and removeRule empties them one event at a time. handleRuleMessage
 * reads those maps and reports matches through the callback, and readyBeDestroy stops the trigger
 * once no rule is left.
 */
package com.miui.powerkeeper.thermalcollector.trigger;

import android.annotation.NonNull;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;

import com.miui.powerkeeper.thermalcollector.CollectorManager;
import com.miui.powerkeeper.thermalcollector.DTO.EventInfoDTO;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class BaseTrigger implements ITrigger {
    /**
     * Created during field initialisation, so every onStateChanged call runs on the looper of
     * CollectorManager's thread.
     */
    protected final Handler mHandler = new TriggerHandler(CollectorManager.getThread().getLooper());

    /**
     * 触发器与事件的映射，用于方便快速移除
     */
    private final Map<String, String> mEvents = new ArrayMap<>(2);
    /**
     * 触发器所关联的规则
     */
    private final Map<String, IRule> mRules = new ArrayMap<>(2);

    /**
     * 触发器所关联的采集器
     */
    private final Map<String, Set<String>> mCollectorNames = new ArrayMap<>(6);


    /**
     * Must be set before any message matches a rule, because handleRuleMessage calls it without a
     * check.
     */
    private CollectorManager.TriggerCallback mCallback;

    private class TriggerHandler extends Handler {
        public TriggerHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            onStateChanged(msg);
        }
    }

    @Override
    public void dump(PrintWriter writer) {
        writer.println("Using Trigger: " + this.getClass().getName());
    }

    protected abstract void onStateChanged(@NonNull Message message);

    /**
     * 处理 触发器消息（trigger.setRule先处理）
     */
    protected final void handleRuleMessage(Message message) {

        // Example: rules r1 and r2 map to collectors {A,B} and {B,C}. If only r1 matches, collect
        // receives {r1} and {A,B}. A matching rule with no collector entry adds nothing because of
        // the nonNull filter.
        Set<String> triggerRules = mRules.entrySet().stream()
                .filter(it -> it.getValue().isTriggerRule(message))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());//关联message规则

        if (!triggerRules.isEmpty()) {
            Set<String> collectorNames = triggerRules.stream()
                    .map(mCollectorNames::get)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());//规则关联的采集器

            mCallback.collect(triggerRules, collectorNames);
        }
    }

    @Override
    public final synchronized void removeRule(String rule) {
        // The argument is compared with the event names stored as values, so every rule that event
        // registered leaves all three maps. Keys are copied to a list first so that mEvents is not
        // changed while its entries are being streamed.
        mEvents.entrySet().stream()
                .filter(it -> it.getValue().equals(rule))// 找到相关规则需删除的部分。
                .map(Map.Entry::getKey)// 映射为trigger信息，准备迭代删除
                .collect(Collectors.toList())
                .forEach(it -> {
                            mEvents.remove(it);
                            mRules.remove(it);
                            mCollectorNames.remove(it);
                        }
                );
    }

    @Override
    public final void setCallback(CollectorManager.TriggerCallback callback) {
        mCallback = callback;
    }

    /**
     * 一个触发器可对多个规则进行监听，因此直接使用并集结果即可
     */
    @Override
    public final synchronized void setRule(String triggerName, EventInfoDTO dto) {
        IRule trigger = dto.getTriggers().get(triggerName);
        Set<String> rules = dto.getRuleMap().get(trigger);
        if (trigger == null || rules == null) {
            throw new RuntimeException("error in set rule");
        }

        String rule = trigger.getName();
        String event = dto.getName();
        // The first event to register a rule name keeps it in mEvents and mRules. Later calls only
        // merge collector names: {A,B} followed by {B,C} gives {A,B,C}. Removing that first event
        // drops the merged set.
        if (!mEvents.containsKey(rule)) {
            mEvents.put(rule, event);
        }
        if (!mRules.containsKey(rule)) {
            mRules.put(rule, trigger);
        }
        if (!mCollectorNames.containsKey(rule)) {
            mCollectorNames.put(rule, new HashSet<>());
        }
        mCollectorNames.get(rule).addAll(rules);

    }

    /**
     * 若Event内所有规则都被删除时，则需要进行销毁
     */
    @Override
    public final boolean readyBeDestroy() {
        if (this.mRules.isEmpty()) {
            stopWork();
            return true;
        }
        return false;
    }
}
