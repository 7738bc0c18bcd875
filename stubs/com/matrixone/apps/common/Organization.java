/*
 * Stand-in for the 3DSpace API (not the maker's code): an organization's business object (type Company).
 */
package com.matrixone.apps.common;

import com.matrixone.apps.domain.util.MapList;

import matrix.db.Context;
import matrix.db.Tenant;
import matrix.util.StringList;

public class Organization {
    private final String id;

    public Organization(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The selects of the Company objects whose name matches the pattern and that meet the where clause. */
    public static MapList getOrganizations(Context context, String pattern, StringList selects, String where) {
        Tenant tenant = context.tenant();
        return Tenant.maps(tenant.query("Company", pattern, "*", where), selects, tenant::select);
    }
}
