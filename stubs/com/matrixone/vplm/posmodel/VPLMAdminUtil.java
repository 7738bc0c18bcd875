/*
 * Stand-in for the 3DSpace API (not the maker's code): P&O admin helpers.
 */
package com.matrixone.vplm.posmodel;

import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.StringList;

public class VPLMAdminUtil {
    /** The non-empty parts of the text. */
    public static StringList split(String text, String separator) {
        StringList parts = new StringList();
        for (String part : text.split(Pattern.quote(separator))) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    /** |P1|P2|: the projects of the person's security contexts. */
    public static String getAssignedProjects(Context context, String person) {
        StringBuilder projects = new StringBuilder("|");
        for (String role : context.tenant().admin("person", person).roles) {
            if (role.startsWith("ctx::")) {
                projects.append(new VPLMSecurityContext(role).getProjectName(context)).append('|');
            }
        }
        return projects.toString();
    }
}
