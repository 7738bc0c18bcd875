/*
 * Stand-in for the 3DSpace API (not the maker's code): a project (collab space), the admin role asaproject.
 */
package com.matrixone.vplm.posmodel;

import com.matrixone.apps.domain.util.MapList;

import java.util.Map;

import matrix.db.Context;
import matrix.db.Tenant;
import matrix.db.Tenant.Admin;
import matrix.util.StringList;

public class VPLMProject {
    private String name;

    public VPLMProject() {
    }

    public VPLMProject(String name) {
        this.name = name;
    }

    /**
     * Creates the project role, with the properties that the map gives as "property[KEY].value"; the parent
     * and the description are not used by this stand-in.
     */
    public void create(Context context, String name, String parent, String description, Map<String, ?> properties) {
        this.name = name;
        VPLMSecurityContext.createRole(context, name, "asaproject", properties);
    }

    public static boolean doesProjectExists(Context context, String name) {
        Admin role = context.tenant().admins("role").get(name);
        return role != null && role.as.equals("asaproject");
    }

    /** The project's parent project; null: none. */
    public void setParentProject(Context context, String parent) {
        Admin role = role(context);
        role.roles.clear();
        if (parent != null) {
            role.roles.add(parent);
        }
    }

    /** Renames the project and its security contexts ctx::R.O.NAME. */
    public void rename(Context context, String newName) {
        Tenant tenant = context.tenant();
        for (Admin sc : VPLMSecurityContext.contextsOf(context, name, "*." + name, null)) {
            tenant.rename(sc, sc.name.substring(0, sc.name.length() - name.length()) + newName);
        }
        tenant.rename(role(context), newName);
        name = newName;
    }

    public void setAccreditation(Context context, int level) {
        role(context).properties.put("Accreditation", String.valueOf(level));
    }

    public void setFamily(Context context, String family) {
        role(context).properties.put("Family", family);
    }

    public void setSolution(Context context, String solution) {
        role(context).properties.put("Solution", solution);
    }

    public void setVisibility(Context context, String visibility) {
        role(context).properties.put("Visibility", visibility);
    }

    public void setTitle(Context context, String title) {
        role(context).properties.put("Title", title);
    }

    /** The selects of the security contexts that have the project among their parents. */
    public MapList getSecurityContexts(Context context, String pattern, StringList selects, String where) {
        return Tenant.maps(VPLMSecurityContext.contextsOf(context, name, pattern, where), selects, Tenant::selectAdmin);
    }

    public void delete(Context context) {
        context.tenant().admins("role").remove(name);
    }

    private Admin role(Context context) {
        return context.tenant().admin("role", name);
    }
}
