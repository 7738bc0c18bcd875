/*
 * Stand-in for the 3DSpace API (not the maker's code): the parts of a security context R.O.P.
 */
package com.dassault_systemes.vplmsecurity.model;

import com.matrixone.vplm.posmodel.VPLMSecurityContext;

import matrix.db.Context;

public class PLMPosContext {
    private final Context context;
    private final VPLMSecurityContext securityContext;

    public PLMPosContext(Context context, String name) {
        this.context = context;
        this.securityContext = new VPLMSecurityContext(name);
    }

    public String getRoleId() {
        return securityContext.getRoleName(context);
    }

    public String getOrganizationId() {
        return securityContext.getOrganizationName(context);
    }

    public String getProjectId() {
        return securityContext.getProjectName(context);
    }
}
