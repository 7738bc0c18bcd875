/*
 * Stand-in for the 3DSpace API (not the maker's code): the server's named caches.
 */
package com.matrixone.apps.domain.util;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class CacheUtil {
    /** The named cache of the session's tenant, made empty on first use. */
    public static Map<?, ?> getCacheMap(Context context, String name) {
        return context.tenant().caches.computeIfAbsent(name, k -> new HashMap<>());
    }

    public static void setCacheMap(Context context, String name, Map<?, ?> map) {
        context.tenant().caches.put(name, map);
    }
}
