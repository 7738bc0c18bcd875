/*
 * Stand-in for the 3DSpace API (not the maker's code): P&O settings.
 */
package com.matrixone.vplm.posmodel;

import matrix.db.Context;

public class VPLMPosUtil {
    /** The host company: the system property hostCompany, "Company Name" by default. */
    public static String getHostCompanyName(Context context) {
        return System.getProperty("hostCompany", "Company Name");
    }
}
