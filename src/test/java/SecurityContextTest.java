/*
 * Checks the security context programs through MQL: ownership changes on parts and connections,
 * the ctx role and its Title, parent inheritance, person assignment, settings proxies and
 * preferences. securityContextObject() links a Security Context object to its role, organization
 * and project, with titles on the Acme and Bikes roles. person() creates jdoe and ctx roles
 * parented to their three parts. Tests check effects by reading them back, often after running a
 * program twice or with its reverse.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import matrix.db.Context;

import org.junit.Test;

/** The security context programs of emxSecurityContextBase_mxJPO. */
public class SecurityContextTest {
    private static final String RUN = "execute program emxSecurityContextBase -method ";
    private static final String SC = "'Security Context' Designer.Acme.Bikes -";
    private final Context c = Seed.context();

    /** The Security Context object Designer.Acme.Bikes connected to its role, organization and project, with their titles. */
    private void securityContextObject() throws Exception {
        // The titles are set on the Acme and Bikes roles, not on the objects, and the context
        // Title is built from them.
        Seed.mql(c, "add role Acme asanorg property Title value 'Acme Corp'", "add role Bikes asaproject property Title value 'Mountain Bikes'",
                "add bus 'Business Role' Designer -", "add bus Company Acme -", "add bus PnOProject Bikes -", "add bus " + SC,
                "connect bus " + SC + " to 'Business Role' Designer - relationship 'Security Context Role'",
                "connect bus " + SC + " to Company Acme - relationship 'Security Context Organization'",
                "connect bus " + SC + " to PnOProject Bikes - relationship 'Security Context Project'");
    }

    /** The person jdoe, and the context roles ctx::R.Acme.Bikes with their parents. */
    private void person(String... roles) throws Exception {
        // Each role name r gives the context ctx::r.Acme.Bikes with parents r, Acme and Bikes.
        Seed.mql(c, "add person jdoe", "add bus Person jdoe -");
        for (String role : roles) {
            // Both commands use the same role name, so a call with Designer and Reviewer yields
            // two contexts on Bikes.
            Seed.mql(c, "add role ctx::" + role + ".Acme.Bikes", "modify role ctx::" + role + ".Acme.Bikes parent " + role + ", Acme, Bikes");
        }
    }

    @Test
    public void addOrganizationOwnership() throws Exception {
        // The part has two ownership entries with no organization and projects P1 and P2.
        Seed.mql(c, "add bus Part P-1 A", "modify bus 1 add ownership - P1|P2 for P&O", RUN + "addOrganizationOwnership 1 Acme");
        // Acme is expected in both entries, and each keeps its project: Acme, Acme, P1, P2.
        assertEquals("Acme|Acme|P1|P2", Seed.mql(c, "print bus 1 select ownership[*|*|P&O].organization ownership[*|*|P&O].project dump |"));
        // The part's own organization and project stay empty.
        assertEquals("|", Seed.mql(c, "print bus 1 select organization project dump |"));
    }

    @Test
    public void addProjectOwnership() throws Exception {
        Seed.mql(c, "add bus Part P-1 A", "modify bus 1 add ownership Acme|Beta - for P&O", RUN + "addProjectOwnership 1 Bikes");
        // Mirrors the organization case: both entries, Acme and Beta, get project Bikes.
        assertEquals("Acme|Beta|Bikes|Bikes", Seed.mql(c, "print bus 1 select ownership[*|*|P&O].organization ownership[*|*|P&O].project dump |"));
    }

    @Test
    public void createSecurityContextAdminmxUser() throws Exception {
        securityContextObject();
        Seed.mql(c, RUN + "createSecurityContextAdminmxUser Designer.Acme.Bikes");
        // The new role's Title property and the object's Title are both set to the context name.
        assertEquals("Designer.Acme.Bikes", Seed.mql(c, "print role ctx::Designer.Acme.Bikes select property[Title].value"));
        assertEquals("Designer.Acme.Bikes", Seed.mql(c, "print bus " + SC + " select attribute[Title]"));
    }

    @Test
    public void createSecurityContextAdminmxUserLeavesAnExistingOneAlone() throws Exception {
        securityContextObject();
        // The role already exists with Title Kept.
        Seed.mql(c, "add role ctx::Designer.Acme.Bikes property Title value Kept", RUN + "createSecurityContextAdminmxUser Designer.Acme.Bikes");
        assertEquals("Kept", Seed.mql(c, "print role ctx::Designer.Acme.Bikes select property[Title].value"));
        // The existing role keeps Kept and the object's Title stays empty, so the program changes
        // neither.
        assertEquals("", Seed.mql(c, "print bus " + SC + " select attribute[Title]"));
    }

    @Test
    public void inheritParentAdminmxUser() throws Exception {
        securityContextObject();
        Seed.mql(c, RUN + "createSecurityContextAdminmxUser Designer.Acme.Bikes", RUN + "inheritParentAdminmxUser Designer.Acme.Bikes VPLMAdmin");
        // The parents come from the object's three links, in role, organization, project order.
        assertEquals("Designer|Acme|Bikes", Seed.mql(c, "print role ctx::Designer.Acme.Bikes select parent dump |"));
        // Built from the Business Role name and the Title properties of the Acme and Bikes roles.
        assertEquals("Designer.Acme Corp.Mountain Bikes", Seed.mql(c, "print bus " + SC + " select attribute[Title]"));
    }

    @Test
    public void inheritParentAdminmxUserWithoutConnectionsChangesNothing() throws Exception {
        // The role and object exist, but the object has no links.
        Seed.mql(c, "add role ctx::Designer.Acme.Bikes", "add bus " + SC + " Title Old", RUN + "inheritParentAdminmxUser Designer.Acme.Bikes VPLMAdmin");
        assertEquals("", Seed.mql(c, "print role ctx::Designer.Acme.Bikes select parent"));
        assertEquals("Old", Seed.mql(c, "print bus " + SC + " select attribute[Title]"));
    }

    @Test
    public void deleteSecurityContextAdminmxUser() throws Exception {
        person("Designer");
        // person() creates only this role, so an empty list shows it was deleted.
        assertEquals("", Seed.mql(c, RUN + "deleteSecurityContextAdminmxUser Designer.Acme.Bikes", "list role *"));
    }

    @Test
    public void assignAdminmxUser() throws Exception {
        person("Designer");
        // Assigning makes the context role a parent of the person.
        assertEquals("ctx::Designer.Acme.Bikes", Seed.mql(c, RUN + "assignAdminmxUser jdoe Designer.Acme.Bikes", "print person jdoe select parent"));
    }

    @Test
    public void unassignAdminmxUser() throws Exception {
        person("Designer");
        assertEquals("", Seed.mql(c, RUN + "assignAdminmxUser jdoe Designer.Acme.Bikes", RUN + "unassignAdminmxUser jdoe Designer.Acme.Bikes",
                "print person jdoe select parent"));
    }

    @Test
    public void assignAdminProxyOnce() throws Exception {
        person("Designer");
        // Two calls leave one settings object jdoe/Bikes, owned by jdoe, on project Bikes, with
        // that name as its ExternalID.
        assertEquals("PLMPosSettingsRef|jdoe/Bikes|---|jdoe|Bikes|jdoe/Bikes", Seed.mql(c, RUN + "assignAdminProxy jdoe Designer.Acme.Bikes",
                RUN + "assignAdminProxy jdoe Designer.Acme.Bikes", "temp query bus PLMPosSettingsRef * * select owner project attribute[PLMEntity.PLM_ExternalID] dump |"));
    }

    @Test
    public void unassignAdminProxy() throws Exception {
        person("Designer");
        assertEquals("", Seed.mql(c, RUN + "assignAdminProxy jdoe Designer.Acme.Bikes", RUN + "unassignAdminProxy jdoe Designer.Acme.Bikes",
                "temp query bus PLMPosSettingsRef * *"));
    }

    @Test
    public void unassignAdminProxyKeepsSettingsWhileAnotherContextIsOnTheProject() throws Exception {
        person("Designer", "Reviewer");
        // jdoe also holds Reviewer.Acme.Bikes on the same project Bikes.
        Seed.mql(c, RUN + "assignAdminmxUser jdoe Reviewer.Acme.Bikes", RUN + "assignAdminProxy jdoe Designer.Acme.Bikes",
                RUN + "unassignAdminProxy jdoe Designer.Acme.Bikes");
        // The settings object is per person and project, so it stays while Reviewer still covers
        // Bikes.
        assertEquals("PLMPosSettingsRef jdoe/Bikes ---", Seed.mql(c, "temp query bus PLMPosSettingsRef * *"));
    }

    @Test
    public void removePreferredSecurityContext() throws Exception {
        Seed.mql(c, "add person jdoe property preference_VPLMIntegVPLMContext value Designer.Acme.Bikes",
                "add person asmith property preference_VPLMIntegVPLMContext value Reviewer.Acme.Bikes",
                RUN + "removePreferredSecurityContext Designer.Acme.Bikes");
        // Only the person whose preference named the given context loses it.
        assertEquals("asmith", Seed.mql(c, "list person * where property[preference_VPLMIntegVPLMContext].value ~~ '*'"));
    }

    @Test
    public void updateProperty() throws Exception {
        person("Designer");
        Seed.mql(c, RUN + "updateProperty Designer.Acme.Bikes Title 'Bike designers'");
        // A non-empty Title is copied to the role's Title property.
        assertEquals("Bike designers", Seed.mql(c, "print role ctx::Designer.Acme.Bikes select property[Title].value"));
        Exception e = assertThrows(Exception.class, () -> Seed.mql(c, RUN + "updateProperty Designer.Acme.Bikes Title ''"));
        // An empty Title is refused with this exact message.
        assertEquals("Invalid definition of attribute Title for SecurityContext", e.getMessage());
    }

    @Test
    public void unsetConnectionOwnership() throws Exception {
        // The parts take ids 1 and 2, so the connection is id 3.
        Seed.mql(c, "add bus Part P-1 A", "add bus Part P-2 A", "connect bus 1 to 2 relationship Link");
        // A new connection gets Acme and Default, the organization and project of the session role
        // ctx::VPLMAdmin.Acme.Default set in Seed.context.
        assertEquals("Acme|Default", Seed.mql(c, "print connection bus 1 to 2 relationship Link select organization project dump |"));
        // Both the organization and the project are cleared.
        assertEquals("|", Seed.mql(c, RUN + "unsetConnectionOwnership 3", "print connection bus 1 to 2 relationship Link select organization project dump |"));
    }
}
