/*
 * Stand-in for the 3DSpace API (not the maker's code): persons and their security contexts.
 */
package com.matrixone.apps.domain.util;

import com.dassault_systemes.vplmsecurity.util.PLMUtil;

import java.util.List;

import matrix.db.Context;
import matrix.db.Tenant.Admin;

public class PersonUtil {
    /** The person's full name, empty for an unknown person. */
    public static String getFullName(Context context, String person) {
        Admin admin = context.tenant().admins("person").get(person);
        return admin == null ? "" : admin.fullName;
    }

    /** Assigns the role ctx::R.O.P to the person, once. */
    public static void addSecurityContextAssignment(Context context, String person, String securityContext) {
        List<String> roles = context.tenant().admin("person", person).roles;
        if (!roles.contains(securityContext)) {
            roles.add(securityContext);
        }
    }

    public static void removeSecurityContextAssignment(Context context, String person, String securityContext) {
        context.tenant().admin("person", person).roles.remove(securityContext);
    }

    /** Every person assigned the context R.O.P (old) gets the context R.O.P (new) instead; the user is not used. */
    public static void updateSecurityContextAssignments(Context context, String user, String oldContext, String newContext) {
        String oldRole = PLMUtil.ContextToM1Role(oldContext);
        for (Admin person : context.tenant().admins("person").values()) {
            person.roles.replaceAll(role -> role.equals(oldRole) ? PLMUtil.ContextToM1Role(newContext) : role);
        }
    }
}
