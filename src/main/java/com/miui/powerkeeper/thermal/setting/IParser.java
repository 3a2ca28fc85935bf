/*
 * Turns SAX start-element callbacks into SettingDTO entries. Each nested parser handles the
 * elements of one section and ignores tag names it doesn't know, and split turns space-separated
 * integer attributes into lists.
 */
package com.miui.powerkeeper.thermal.setting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.xml.sax.Attributes;

public interface IParser {
    void parser(String name, Attributes attributes, SettingDTO dto);

    /**
     * Splits on single spaces, so "1 2 3" gives [1, 2, 3] and null gives null, while a doubled or
     * leading space leaves an empty token that makes parseInt throw NumberFormatException.
     */
    static List<Integer> split(String s) {
        if (s == null) {
            return null;
        }
        String[] num = s.split(" ");
        return Arrays.stream(num).map(Integer::parseInt).collect(Collectors.toList());
    }

    /**
     * In use before any section element is seen, so elements outside a known section add nothing.
     */
    class NullParser implements IParser {

        @Override
        public void parser(String name, Attributes attributes, SettingDTO dto) {

        }
    }

    class ElementsParser implements IParser {

        @Override
        public void parser(String name, Attributes attributes, SettingDTO dto) {
            if (name.equals("listener")) {
                dto.setsListener(attributes.getValue("name"));
            }
        }
    }

    class ScenariosParser implements IParser {

        @Override
        public void parser(String name, Attributes attributes, SettingDTO dto) {
            if (!name.equals("scenario")) {
                return;
            }
            String scenario = attributes.getValue("name");
            // The id attribute is required: a missing or non-numeric value makes parseInt throw.
            int id = Integer.parseInt(attributes.getValue("id"));
            List<Integer> def = split(attributes.getValue("defined"));

            dto.setsScenario(new SettingDTO.ScenarioDTO(scenario, id, def));
        }
    }

    class ProcessorsParser implements IParser {
        /**
         * Group map of the processor opened most recently; the same map object is handed to that
         * ProcessorDTO, so later group elements land in it, which means a group must come after
         * its processor element.
         */
        Map<String, Set<Integer>> mMap;

        @Override
        public void parser(String name, Attributes attributes, SettingDTO dto) {
            if (name.equals("group")) {
                String group = attributes.getValue("name");
                String content = attributes.getValue("content");
                mMap.put(group, new HashSet<>(split(content)));
            } else if (name.equals("processor")) {
                mMap = new HashMap<>();
                dto.setsProcessor(new SettingDTO.ProcessorDTO(attributes.getValue("name"), mMap));
            }
        }
    }
}
