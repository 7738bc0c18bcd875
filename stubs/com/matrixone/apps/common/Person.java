/*
 * Stand-in for the 3DSpace API (not the maker's code): a person's business object.
 */
package com.matrixone.apps.common;

import matrix.db.Context;

public class Person {
    private final String name;

    private Person(String name) {
        this.name = name;
    }

    /** The Person object of that name, or null; the flag is not used by this stand-in. */
    public static Person getPerson(Context context, String name, boolean flag) {
        return context.tenant().query("Person", name, "*", null).isEmpty() ? null : new Person(name);
    }

    public String getName() {
        return name;
    }
}
