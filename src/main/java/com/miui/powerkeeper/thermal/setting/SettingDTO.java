/*
 * Holds the parsed thermal settings: listener names, scenarios with an id and integer list, and
 * processors with named integer groups. The parser only appends to the three lists, and Gson saves
 * and restores the whole object through the SerializedName keys. Its toString output feeds the MD5
 * that decides whether a freshly read copy differs from the saved one.
 */
package com.miui.powerkeeper.thermal.setting;

import android.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingDTO {
    /**
     * These SerializedName keys shape the cached JSON, so renaming one changes which key is read
     * back from JSON saved earlier.
     */
    @SerializedName("listeners")
    private final List<String> mListeners = new ArrayList<>();
    @SerializedName("scenarios")
    private final List<ScenarioDTO> mScenarios = new ArrayList<>();
    @SerializedName("processors")
    private final List<ProcessorDTO> mProcessors = new ArrayList<>();

    public List<String> getListeners() {
        return mListeners;
    }

    public List<ProcessorDTO> getProcessors() {
        return mProcessors;
    }

    public List<ScenarioDTO> getScenarios() {
        return mScenarios;
    }

    /**
     * Appends rather than replaces, so each listener element adds one entry and duplicates are
     * kept.
     */
    public void setsListener(String listener) {
        mListeners.add(listener);
    }

    public void setsProcessor(ProcessorDTO dto) {
        mProcessors.add(dto);
    }

    public void setsScenario(ScenarioDTO scenario) {
        mScenarios.add(scenario);
    }

    public static final class ScenarioDTO {
        @SerializedName("scenario_name")
        private final String mName;
        @SerializedName("id")
        private final int mID;
        @SerializedName("define")
        private final List<Integer> mDefine;

        public ScenarioDTO(String name, int id, List<Integer> define) {
            mName = name;
            mID = id;
            mDefine = define;
        }

        public List<Integer> getDefine() {
            return mDefine;
        }

        public int getID() {
            return mID;
        }

        public String getName() {
            return mName;
        }

        @NonNull
        @Override
        public String toString() {
            return "ScenarioDTO{" +
                    "mName='" + mName + '\'' +
                    ", mID=" + mID +
                    ", mDefine=" + mDefine +
                    '}';
        }
    }

    public static final class ProcessorDTO {
        @SerializedName("processor_name")
        private final String mName;
        /**
         * Keyed by group name; a repeated group name replaces the earlier set.
         */
        @SerializedName("groups")
        private final Map<String, Set<Integer>> mGroups;

        public ProcessorDTO(String name, Map<String, Set<Integer>> groups) {
            mName = name;
            mGroups = groups;
        }

        public Map<String, Set<Integer>> getGroups() {
            return mGroups;
        }

        public String getName() {
            return mName;
        }

        @NonNull
        @Override
        public String toString() {
            return "ProcessorDTO{" +
                    "mName='" + mName + '\'' +
                    ", mGroups=" + mGroups +
                    '}';
        }
    }

    /**
     * Part of change detection: SettingProvider hashes this text, so a field left out here would
     * not count as a change.
     */
    @NonNull
    @Override
    public String toString() {
        return "SettingDTO{" +
                "mListeners=" + mListeners +
                ", mScenarios=" + mScenarios +
                ", mProcessors=" + mProcessors +
                '}';
    }
}
