/*
 * Stand-in for the 3DSpace API (not the maker's code): a group, the admin group with its Group object.
 */
package com.matrixone.vplm.posmodel;

import com.matrixone.vplm.posbusinessmodel.GroupProxy;
import com.matrixone.vplm.posbusinessmodel.SecurityContext;

import matrix.db.Context;
import matrix.db.Tenant;

public class VPLMGroupProxy {
    private static final String GROUP_ASSIGNED_SECURITY_CONTEXT = "Group Assigned Security Context";
    private static final String GROUP_MEMBER = "Group Member";

    private final String name;

    public VPLMGroupProxy(String name) {
        this.name = name;
    }

    /** Creates the admin group and its Group object NAME -. */
    public void createGroup(Context context) {
        context.tenant().addAdmin("group", name);
        context.tenant().add(context, GroupProxy.getGroupTypeBasedOnEnv(), name, "-");
    }

    /** Deletes the admin group and its Group object with its connections. */
    public void deleteGroup(Context context) {
        Tenant tenant = context.tenant();
        tenant.admins("group").remove(name);
        tenant.delete(tenant.object(GroupProxy.getGroupTypeBasedOnEnv(), name, "-"));
    }

    public static boolean doesRoleGroupExists(Context context, String name) {
        return context.tenant().admins("group").containsKey(name);
    }

    /** Connects the Group object to the Security Context object R.O.P of the context ctx::R.O.P. */
    public void assignGroupRoleToSecurityContext(Context context, String securityContext) {
        connect(context, GROUP_ASSIGNED_SECURITY_CONTEXT, SecurityContext.TYPE_SECURITY_CONTEXT, securityContext.substring(5), true);
    }

    public void unassignGroupRoleFromSecurityContext(Context context, String securityContext) {
        connect(context, GROUP_ASSIGNED_SECURITY_CONTEXT, SecurityContext.TYPE_SECURITY_CONTEXT, securityContext.substring(5), false);
    }

    /** Connects the Group object to the person's Person object. */
    public void assignGroupRoleToPerson(Context context, String person) {
        connect(context, GROUP_MEMBER, "Person", person, true);
    }

    public void unAssignGroupRoleToPerson(Context context, String person) {
        connect(context, GROUP_MEMBER, "Person", person, false);
    }

    /** Makes the connection from the Group object to the object TYPE NAME -, or deletes it. */
    private void connect(Context context, String relationship, String type, String to, boolean connect) {
        Tenant tenant = context.tenant();
        Tenant.Item group = tenant.object(GroupProxy.getGroupTypeBasedOnEnv(), name, "-");
        Tenant.Item object = tenant.object(type, to, "-");
        if (connect) {
            tenant.connect(context, relationship, group, object);
        } else {
            tenant.connections(relationship, group, object).forEach(tenant::delete);
        }
    }
}
