/*
 * Stand-in for the 3DSpace API (not the maker's code): properties of admin objects.
 */
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class PropertyUtil {
    /** Sets a property of the admin object of that kind (person, role, group, product) and name. */
    public static void updateAdminProperty(Context context, String kind, String name, String key, String value) {
        context.tenant().admin(kind, name).properties.put(key, value);
    }

    public static void removeAdminProperty(Context context, String kind, String name, String key) {
        context.tenant().admin(kind, name).properties.remove(key);
    }
}
