/*
 * Stand-in for the 3DSpace API (not the maker's code): transactions and the super user of a session.
 */
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class ContextUtil {
    public static boolean isTransactionActive(Context context) {
        return context.transactionActive;
    }

    /** Only sets the session's transaction flag: this stand-in neither locks nor rolls back. */
    public static void startTransaction(Context context, boolean update) {
        context.transactionActive = true;
    }

    public static void commitTransaction(Context context) {
        context.transactionActive = false;
    }

    public static void abortTransaction(Context context) {
        context.transactionActive = false;
    }

    /** Works as the user "User Agent" until popContext. */
    public static void pushContext(Context context) {
        context.pushedUsers.push(context.getUser());
        context.setUser("User Agent@@" + context.tenant().name);
    }

    public static void popContext(Context context) {
        context.setUser(context.pushedUsers.pop() + "@@" + context.tenant().name);
    }
}
