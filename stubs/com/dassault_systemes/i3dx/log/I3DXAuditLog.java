/*
 * Stand-in for the 3DSpace API (not the maker's code): the audit log.
 */
package com.dassault_systemes.i3dx.log;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXAuditLog {
    private static final XLogger LOGGER = XLoggerFactory.getXLogger("i3DXAuditLog");

    /** An info line: the event and its parameters, sorted. */
    public static void logEvent(String event, Map<String, ?> parameters) {
        LOGGER.info("{} {}", event, new TreeMap<>(parameters));
    }
}
