/*
 * Stand-in for the 3DSpace API (not the maker's code): a session on the server.
 */
package matrix.db;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A session: its user, role and tenant. A user NAME@@TENANT works on that tenant's data, a user without
 * "@@" on the default tenant's.
 */
public class Context {
    private String user = "";
    private String tenant = "";
    private String role = "";
    private boolean connected;

    /** Stand-in state: the transaction flag of ContextUtil. */
    public boolean transactionActive;

    /** Stand-in state: the users that ContextUtil.pushContext replaced, the last one first. */
    public final Deque<String> pushedUsers = new ArrayDeque<>();

    /**
     * This stub ignores the host, which the real Context uses to reach the server.
     */
    public Context(String host) {
    }

    public void setUser(String name) {
        int at = name.indexOf("@@");
        user = at < 0 ? name : name.substring(0, at);
        tenant = at < 0 ? "" : name.substring(at + 2);
    }

    public String getUser() {
        return user;
    }

    /** Refuses a user whose person on the tenant is inactive. */
    public void connect() {
        Tenant.Admin person = tenant().admins("person").get(user);
        if (person != null && !person.active) {
            throw new IllegalStateException("person '" + user + "' is inactive");
        }
        connected = true;
    }

    /** Only marks the session disconnected. */
    public void shutdown() {
        connected = false;
    }

    public String getRole() {
        return role;
    }

    public void resetRole(String role) {
        this.role = role;
    }

    /** The data of the session's tenant. */
    public Tenant tenant() {
        return Tenant.named(tenant);
    }
}
