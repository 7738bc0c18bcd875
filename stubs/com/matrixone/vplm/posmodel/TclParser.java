/*
 * Stand-in for the 3DSpace API (not the maker's code): reads MQL's tcl output.
 */
package com.matrixone.vplm.posmodel;

import com.matrixone.apps.domain.util.MapList;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TclParser {
    private static final Pattern FIELD = Pattern.compile("\\{(\\S+) \\{([^}]*)\\}\\}");

    /** A map a line, from lines such as {name {T1}} {active {TRUE}}. */
    public static MapList parse(String text) {
        MapList maps = new MapList();
        for (String line : text.split("\n")) {
            Map<String, Object> map = new HashMap<>();
            for (Matcher m = FIELD.matcher(line); m.find();) {
                map.put(m.group(1), m.group(2));
            }
            if (!map.isEmpty()) {
                maps.add(map);
            }
        }
        return maps;
    }
}
