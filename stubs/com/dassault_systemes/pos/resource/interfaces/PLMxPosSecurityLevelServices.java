/*
 * Stand-in for the 3DSpace API (not the maker's code): security levels.
 */
package com.dassault_systemes.pos.resource.interfaces;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;

public class PLMxPosSecurityLevelServices {
    /** The level's number on the scale; a value that is no number is refused. */
    public static int getSecurityLevelValue(Context context, String scale, String value) throws FrameworkException {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new FrameworkException("'" + value + "' is no " + scale + " level");
        }
    }
}
