/*
 * Stand-in for the 3DSpace API (not the maker's code): the Business Role objects applicable to an organization.
 */
package com.matrixone.vplm.posbusinessmodel;

import com.matrixone.apps.common.Organization;
import com.matrixone.apps.domain.util.MapList;

import java.util.List;

import matrix.db.Context;
import matrix.db.Tenant;
import matrix.db.Tenant.Item;
import matrix.util.StringList;

public class BusinessRole {
    private static final String TYPE_BUSINESS_ROLE = "Business Role";
    private static final String RELATIONSHIP_APPLICABLE_ROLE = "Applicable Role";

    /** The selects of the Business Role objects connected from the organization by Applicable Role. */
    public static MapList getApplicableRoles(Context context, Organization organization, String pattern, StringList selects,
            String where) {
        Tenant tenant = context.tenant();
        Item company = tenant.item(organization.getId());
        List<Item> roles = tenant.query(TYPE_BUSINESS_ROLE, pattern, "*", where);
        roles.removeIf(role -> tenant.connections(RELATIONSHIP_APPLICABLE_ROLE, company, role).isEmpty());
        return Tenant.maps(roles, selects, tenant::select);
    }

    /** Connects the organization to each Business Role object of those names that it is not connected to yet. */
    public static void addApplicableRoles(Context context, Organization organization, StringList roleNames) {
        applicableRoles(context, organization, roleNames, true);
    }

    public static void removeApplicableRoles(Context context, Organization organization, StringList roleNames) {
        applicableRoles(context, organization, roleNames, false);
    }

    /** Makes the missing Applicable Role connections to the Business Role objects of those names, or deletes them. */
    private static void applicableRoles(Context context, Organization organization, StringList roleNames, boolean add) {
        Tenant tenant = context.tenant();
        Item company = tenant.item(organization.getId());
        for (String name : roleNames) {
            for (Item role : tenant.query(TYPE_BUSINESS_ROLE, name, "*", null)) {
                List<Item> connections = tenant.connections(RELATIONSHIP_APPLICABLE_ROLE, company, role);
                if (!add) {
                    connections.forEach(tenant::delete);
                } else if (connections.isEmpty()) {
                    tenant.connect(context, RELATIONSHIP_APPLICABLE_ROLE, company, role);
                }
            }
        }
    }
}
