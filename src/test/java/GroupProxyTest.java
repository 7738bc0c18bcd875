import static org.junit.Assert.assertEquals;

import com.matrixone.apps.domain.util.MqlUtil;

import matrix.db.Context;

import org.junit.Test;

/** The group programs of emxGroupProxy_mxJPO, which inherits them from emxGroupProxyBase_mxJPO. */
public class GroupProxyTest {
    private static final String RUN = "execute program emxGroupProxy -method ";
    private static final String TO_SC = "print connection bus Group Riders - to 'Security Context' Designer.Acme.Bikes -"
            + " relationship 'Group Assigned Security Context' select id organization project dump |";
    private static final String TO_PERSON = "print connection bus Group Riders - to Person jdoe - relationship 'Group Member' select id organization project dump |";
    private final Context c = Seed.context();

    /** The group Riders, the context Designer.Acme.Bikes and the person jdoe. */
    private void group() throws Exception {
        Seed.mql(c, RUN + "createProjectGroupAdmin Riders", "add role ctx::Designer.Acme.Bikes", "add bus 'Security Context' Designer.Acme.Bikes -",
                "add person jdoe fullname 'John Doe'", "add bus Person jdoe -");
    }

    @Test
    public void createProjectGroupAdmin() throws Exception {
        group();
        assertEquals("Riders", Seed.mql(c, "list group *"));
        assertEquals("|", Seed.mql(c, "print bus Group Riders - select organization project dump |"));
    }

    @Test
    public void deleteProjectGroupAdmin() throws Exception {
        group();
        Seed.mql(c, RUN + "deleteProjectGroupAdmin Riders", RUN + "deleteProjectGroupAdmin Riders");
        assertEquals("", Seed.mql(c, "list group *") + Seed.mql(c, "temp query bus Group * *"));
    }

    @Test
    public void assignSecurityContextAdmin() throws Exception {
        group();
        assertEquals("4||", Seed.mql(c, RUN + "assignSecurityContextAdmin Riders Designer.Acme.Bikes", TO_SC));
    }

    @Test
    public void unassignSecurityContextAdmin() throws Exception {
        group();
        assertEquals("", Seed.mql(c, RUN + "assignSecurityContextAdmin Riders Designer.Acme.Bikes",
                RUN + "unassignSecurityContextAdmin Riders Designer.Acme.Bikes", TO_SC));
    }

    @Test
    public void assignPersonAdmin() throws Exception {
        group();
        assertEquals("4||", Seed.mql(c, RUN + "assignPersonAdmin Riders jdoe", TO_PERSON));
    }

    @Test
    public void assignPersonAdminToAnUnknownPersonConnectsNothing() throws Exception {
        group();
        Seed.mql(c, RUN + "assignPersonAdmin Riders ghost");
        assertEquals("", Seed.mql(c, "expand bus Group Riders - from relationship 'Group Member' type * recurse to 1"));
    }

    @Test
    public void unassignPersonAdmin() throws Exception {
        group();
        assertEquals("", Seed.mql(c, RUN + "assignPersonAdmin Riders jdoe", RUN + "unassignPersonAdmin Riders jdoe", TO_PERSON));
    }

    @Test
    public void getMembersFullNames() throws Exception {
        Seed.mql(c, "add person jdoe fullname 'John Doe'", "add person asmith fullname 'Ann Smith'");
        assertEquals("John Doe\u0007\u0007Ann Smith\u0007", MqlUtil.mqlCommand(c, RUN + "getMembersFullNames $1", "jdoe\u0007User Agent\u0007asmith\u0007ghost"));
        assertEquals("", MqlUtil.mqlCommand(c, RUN + "getMembersFullNames $1", ""));
    }
}
