/*
 * Stand-in for the 3DSpace API (not the maker's code): security helpers.
 */
package com.dassault_systemes.vplmsecurity.util;

public class PLMUtil {
    /** The role of the context R.O.P: ctx::R.O.P. */
    public static String ContextToM1Role(String securityContext) {
        return "ctx::" + securityContext;
    }
}
