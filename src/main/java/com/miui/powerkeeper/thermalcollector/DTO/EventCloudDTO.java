/*
 * Carries the event configuration pushed from the cloud, which Gson fills from JSON. It holds a
 * work status, a set of event names, and one EventParameter per event with its rule ids,
 * collectors per rule, trigger mapping and an extra string. Gson calls the no-argument constructor
 * and then writes the annotated fields reflectively, so any key missing from the JSON keeps its
 * empty default. getParameterByEvent picks the block for one named event, and EventInfoDTO turns
 * that block into rule objects.
 */
package com.miui.powerkeeper.thermalcollector.DTO;

import android.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class EventCloudDTO {
    @SerializedName("work_status")
    private final String mStatus;
    @SerializedName("thermal_cloud_event")
    private final Set<String> mEventNames;
    @SerializedName("parameters")
    private final Set<EventParameter> mParameters;

    /**
     * Empty string and immutable empty sets, so a document lacking these keys yields no events
     * instead of null fields.
     */
    public EventCloudDTO() {
        mStatus = "";
        mEventNames = Collections.emptySet();
        mParameters = Collections.emptySet();
    }

    public Set<String> getEventNames() {
        return mEventNames;
    }

    /**
     * Linear scan that returns the first parameter whose event name equals the argument; returns
     * null when none matches, including when the set is empty.
     */
    public EventParameter getParameterByEvent(String eventName) {
        for (EventParameter parameter : mParameters) {
            if (parameter.getEventName().equals(eventName)) {
                return parameter;
            }
        }
        return null;
    }

    public Set<EventParameter> getParameters() {
        return mParameters;
    }

    public String getStatus() {
        return mStatus;
    }

    @NonNull
    @Override
    public String toString() {
        return "EventCloudDTO{" +
                "mStatus='" + mStatus + '\'' +
                ", mEventNames=" + mEventNames +
                ", mParameters=" + mParameters +
                '}';
    }

    public static class EventParameter {
        @SerializedName("event")
        private final String mEventName;
        @SerializedName("rule")
        private final Set<String> mRule;
        /**
         * Keyed by rule id; each value is the set of collector names tied to that rule, read by
         * EventInfoDTO through the rule id.
         */
        @SerializedName("collectors")
        private final Map<String, Set<String>> mCollectors;
        /**
         * Keyed by rule id and valued by trigger name; EventInfoDTO inverts it into trigger name
         * to rule object.
         */
        @SerializedName("trigger")
        private final Map<String, String> mTrigger;
        @SerializedName("extra")
        private final String mExtraInfo;

        public EventParameter(String mEventName, Set<String> mRule, Map<String, Set<String>> mCollectors, Map<String, String> mTrigger, String mExtraInfo) {
            this.mEventName = mEventName;
            this.mRule = mRule;
            this.mCollectors = mCollectors;
            this.mTrigger = mTrigger;
            this.mExtraInfo = mExtraInfo;
        }

        public Map<String, Set<String>> getCollectors() {
            return mCollectors;
        }

        public String getEventName() {
            return mEventName;
        }

        public String getExtraInfo() {
            return mExtraInfo;
        }

        public Set<String> getRule() {
            return mRule;
        }

        public Map<String, String> getTrigger() {
            return mTrigger;
        }

        @NonNull
        @Override
        public String toString() {
            return "EventParameter{" +
                    "mEventName='" + mEventName + '\'' +
                    ", mRule='" + mRule + '\'' +
                    ", mCollectors='" + mCollectors + '\'' +
                    '}';
        }
    }
}
