/*
 * Stand-in for the 3DSpace API (not the maker's code): the names of the collab space business model.
 */
package com.matrixone.vplm.posbusinessmodel;

public class Project {
    public static final String TYPE_PNO_PROJECT = "PnOProject";
    public static final String ATTRIBUTE_SECURITY_LEVEL = "Security Level";
    public static final String ATTRIBUTE_FAMILY = "Family";
    public static final String ATTRIBUTE_SOLUTION = "Solution";
    public static final String ATTRIBUTE_VISIBILITY = "Visibility";
    public static final String ATTRIBUTE_TITLE = "Title";
}
