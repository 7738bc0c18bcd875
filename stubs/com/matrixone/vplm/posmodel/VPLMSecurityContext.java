/*
 * Stand-in for the 3DSpace API (not the maker's code): a security context, the admin role ctx::ROLE.ORG.PROJECT.
 */
package com.matrixone.vplm.posmodel;

import com.matrixone.apps.common.Person;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PersonUtil;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.Tenant;
import matrix.db.Tenant.Admin;
import matrix.util.StringList;

public class VPLMSecurityContext {
    private static final Pattern PROPERTY = Pattern.compile("property\\[(.+)\\]\\.value");

    private String name;

    public VPLMSecurityContext() {
    }

    public VPLMSecurityContext(String name) {
        this.name = name;
    }

    /**
     * Creates the role, with the properties that the map gives as "property[KEY].value"; the parent and the
     * description are not used by this stand-in.
     */
    public void create(Context context, String name, String parent, String description, Map<String, ?> properties) {
        this.name = name;
        createRole(context, name, "", properties);
    }

    static Admin createRole(Context context, String name, String as, Map<String, ?> properties) {
        Admin role = context.tenant().addAdmin("role", name);
        role.as = as;
        properties.forEach((key, value) -> {
            Matcher m = PROPERTY.matcher(key);
            if (m.matches()) {
                role.properties.put(m.group(1), String.valueOf(value));
            }
        });
        return role;
    }

    public static boolean doesSecurityContextExists(Context context, String name) {
        return context.tenant().admins("role").containsKey(name);
    }

    /** The person's preferred context R.O.P, empty when none. */
    public static String getPreferredSecurityContext(Context context, String person) {
        return context.tenant().admin("person", person).properties.getOrDefault("preference_VPLMIntegVPLMContext", "");
    }

    /** Nothing to open: the role is read on each call. */
    public void open(Context context) {
    }

    public void close(Context context) {
    }

    public String getRoleName(Context context) {
        return part(0);
    }

    public String getOrganizationName(Context context) {
        return part(1);
    }

    public String getProjectName(Context context) {
        return part(2);
    }

    /** A part of the name R.O.P: the text before the first dot, between the first and last, after the last. */
    private String part(int index) {
        String text = name.startsWith("ctx::") ? name.substring(5) : name;
        int first = text.indexOf('.'), last = text.lastIndexOf('.');
        return index == 0 ? text.substring(0, first) : index == 1 ? text.substring(first + 1, last) : text.substring(last + 1);
    }

    /** The Title property of the organization's role, empty when none. */
    public String getOrganizationTitle(Context context) {
        return title(context, getOrganizationName(context));
    }

    public String getProjectTitle(Context context) {
        return title(context, getProjectName(context));
    }

    private static String title(Context context, String role) {
        Admin admin = context.tenant().admins("role").get(role);
        return admin == null ? "" : admin.properties.getOrDefault("Title", "");
    }

    /** The selects of the contexts that have the organization among their parents. */
    public static MapList getSecurityContexts(Context context, String organization, String pattern, StringList selects, String where) {
        return Tenant.maps(contextsOf(context, organization, pattern, where), selects, Tenant::selectAdmin);
    }

    /** The context roles that have this parent (organization or project), match the pattern and meet the where clause. */
    static List<Admin> contextsOf(Context context, String parent, String pattern, String where) {
        return context.tenant().admins("role").values().stream().filter(r -> r.name.startsWith("ctx::") && r.roles.contains(parent)
                && Tenant.like(pattern, r.name, false) && Tenant.matches(where, s -> Tenant.selectAdmin(r, s))).collect(Collectors.toList());
    }

    public static void addParentAdminRole(Context context, String name, String adminRole) {
        context.tenant().admin("role", name).roles.add(adminRole);
    }

    public void delete(Context context) {
        context.tenant().admins("role").remove(name);
    }

    public void setTitle(Context context, String title) {
        context.tenant().admin("role", name).properties.put("Title", title);
    }

    /** Assigns the contexts ctx::R.O.P to the person. */
    public static void addSecurityContexts(Context context, Person person, StringList contexts) {
        for (String securityContext : contexts) {
            PersonUtil.addSecurityContextAssignment(context, person.getName(), securityContext);
        }
    }

    public static void removeSecurityContexts(Context context, Person person, StringList contexts) {
        for (String securityContext : contexts) {
            PersonUtil.removeSecurityContextAssignment(context, person.getName(), securityContext);
        }
    }
}
