/*
 * Stand-in for the 3DSpace API (not the maker's code): the Security Context business objects, named R.O.P.
 */
package com.matrixone.vplm.posbusinessmodel;

import com.matrixone.apps.common.Organization;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.vplm.posmodel.VPLMSecurityContext;

import java.util.List;

import matrix.db.Context;
import matrix.db.Tenant;
import matrix.db.Tenant.Item;
import matrix.util.StringList;

public class SecurityContext {
    public static final String TYPE_SECURITY_CONTEXT = "Security Context";
    public static final String RELATIONSHIP_SECURITY_CONTEXT_ROLE = "Security Context Role";
    public static final String RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION = "Security Context Organization";
    public static final String RELATIONSHIP_SECURITY_CONTEXT_PROJECT = "Security Context Project";
    public static final String ATTRIBUTE_TITLE = "Title";

    private final String id;

    public SecurityContext(String id) {
        this.id = id;
    }

    /** The selects of the Security Context objects whose name matches the pattern and that meet the where clause. */
    public static MapList getSecurityContexts(Context context, String pattern, StringList selects, String where) {
        Tenant tenant = context.tenant();
        return Tenant.maps(tenant.query(TYPE_SECURITY_CONTEXT, pattern, "*", where), selects, tenant::select);
    }

    /** The same, among those connected to the organization by Security Context Organization. */
    public static MapList getSecurityContexts(Context context, Organization organization, String pattern, StringList selects,
            String where) {
        Tenant tenant = context.tenant();
        Item company = tenant.item(organization.getId());
        List<Item> contexts = tenant.query(TYPE_SECURITY_CONTEXT, pattern, "*", where);
        contexts.removeIf(sc -> tenant.connections(RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION, sc, company).isEmpty());
        return Tenant.maps(contexts, selects, tenant::select);
    }

    /** The object's name becomes ROLE.ORGANIZATION.PROJECT. */
    public void setOrganizationName(Context context, String organization) {
        Item object = context.tenant().item(id);
        VPLMSecurityContext name = new VPLMSecurityContext(object.name);
        object.name = name.getRoleName(context) + "." + organization + "." + name.getProjectName(context);
    }
}
