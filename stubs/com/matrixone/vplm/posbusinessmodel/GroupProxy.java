/*
 * Stand-in for the 3DSpace API (not the maker's code): the business model of groups.
 */
package com.matrixone.vplm.posbusinessmodel;

public class GroupProxy {
    /** The business type of groups. */
    public static String getGroupTypeBasedOnEnv() {
        return "Group";
    }
}
