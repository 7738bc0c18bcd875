/*
 * Stand-in for the 3DSpace API (not the maker's code): the super user of a session.
 */
package com.dassault_systemes.vplmsecurity;

import com.matrixone.apps.domain.util.ContextUtil;

import matrix.db.Context;

public class PLMSecurityManager {
    private final Context context;

    public PLMSecurityManager(Context context) {
        this.context = context;
    }

    /** Works as the user "User Agent" until popUserAgentContext. */
    public void pushUserAgentContext() {
        ContextUtil.pushContext(context);
    }

    public void popUserAgentContext() {
        ContextUtil.popContext(context);
    }
}
