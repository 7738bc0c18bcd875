/*
 * Runs each organization program through MQL on a fresh session and reads the result back with
 * print, list or temp query. Seed.mql returns only the last command's output, so each assertion
 * checks one readout. organization() builds the shared Acme, Designer and Bikes data that the
 * rename, title and check tests depend on.
 */
import static org.junit.Assert.assertEquals;

import com.matrixone.apps.domain.util.CacheUtil;

import java.util.Map;

import matrix.db.Context;

import org.junit.Test;

/** The organization programs of VPLMPosOrganization_mxJPO. */
public class OrganizationTest {
    private static final String RUN = "execute program VPLMPosOrganization -method ";
    private static final String SC = "'Security Context' Designer.Acme.Bikes -";
    /**
     * JUnit builds a new instance for each test, so each test gets its own session on an empty
     * tenant, and ids such as 1 count from that empty start.
     */
    private final Context c = Seed.context();

    /** The organization Acme with the context Designer.Acme.Bikes: roles, objects 1 to 4 and their connections. */
    private void organization() throws Exception {
        // The ctx role gets Designer, Acme and Bikes as parents, and the Security Context object
        // is linked to the Company, Business Role and PnOProject objects, which the title tests
        // read.
        Seed.mql(c, "add role Acme asanorg", "add role ctx::Designer.Acme.Bikes", "modify role ctx::Designer.Acme.Bikes parent Designer, Acme, Bikes",
                "add bus Company Acme -", "add bus 'Business Role' Designer -", "add bus PnOProject Bikes - Title 'Mountain Bikes'", "add bus " + SC,
                "connect bus " + SC + " to Company Acme - relationship 'Security Context Organization'",
                "connect bus " + SC + " to 'Business Role' Designer - relationship 'Security Context Role'",
                "connect bus " + SC + " to PnOProject Bikes - relationship 'Security Context Project'");
    }

    @Test
    public void addOwnership() throws Exception {
        Seed.mql(c, "add bus Company Beta -", RUN + "addOwnership 1 Beta");
        // The output is an empty organization, an empty project, then the ownership organizations
        // Beta and Company Name, so a second ownership is expected next to the one asked for.
        assertEquals("||Beta|Company Name", Seed.mql(c, "print bus 1 select organization project ownership[*|-|P&O].organization dump |"));
    }

    @Test
    public void addOwnershipOfTheHostCompanyOnce() throws Exception {
        Seed.mql(c, "add bus Company 'Company Name' -", RUN + "addOwnership 1 'Company Name'");
        // When Company Name itself is asked for, a single entry is expected, with no duplicate.
        assertEquals("Company Name", Seed.mql(c, "print bus 1 select ownership[*|-|P&O].organization dump |"));
    }

    @Test
    public void renameSecurityContexts() throws Exception {
        organization();
        Seed.mql(c, "add person jdoe property preference_VPLMIntegVPLMContext value Designer.Acme.Bikes");
        // Puts the session in the context about to be renamed, so the check below shows the
        // session following the new name.
        c.resetRole("ctx::Designer.Acme.Bikes");
        // The role and Company object are renamed before the program runs with the old and new
        // names.
        Seed.mql(c, "modify role Acme name Acme2", "modify bus Company Acme - name Acme2", RUN + "renameSecurityContexts Acme Acme2");
        assertEquals("Acme2\nctx::Designer.Acme2.Bikes", Seed.mql(c, "list role *"));
        assertEquals("ctx::Designer.Acme2.Bikes", c.getRole());
        // preference_DefaultSecurityContext was never set, yet it is expected to hold the new
        // context name too.
        assertEquals("Designer.Acme2.Bikes|Designer.Acme2.Bikes", Seed.mql(c, "print person jdoe select property[preference_VPLMIntegVPLMContext].value"
                + " property[preference_DefaultSecurityContext].value dump |"));
        assertEquals("Security Context Designer.Acme2.Bikes -", Seed.mql(c, "temp query bus 'Security Context' * *"));
    }

    @Test
    public void updateProperty() throws Exception {
        organization();
        Seed.mql(c, RUN + "updateProperty Acme Title 'Acme Corp'");
        // The Title joins the Business Role name, the new organization title and the PnOProject
        // Title: Designer, Acme Corp and Mountain Bikes.
        assertEquals("Designer.Acme Corp.Mountain Bikes", Seed.mql(c, "print bus " + SC + " select attribute[Title]"));
        // The cache maps the organization name to an entry whose key is the title.
        assertEquals("Acme Corp", ((Map.Entry<?, ?>) CacheUtil.getCacheMap(c, "CollabSpaceAndOrganizationTitles").get("Acme")).getKey());
    }

    @Test
    public void updatePropertyOfAnotherAttributeOrEmptyChangesNothing() throws Exception {
        organization();
        // Neither another attribute nor a blank Title may change the context Title or fill the
        // cache.
        Seed.mql(c, RUN + "updateProperty Acme Description 'Acme Corp'", RUN + "updateProperty Acme Title ' '");
        assertEquals("", Seed.mql(c, "print bus " + SC + " select attribute[Title]"));
        assertEquals(0, CacheUtil.getCacheMap(c, "CollabSpaceAndOrganizationTitles").size());
    }

    @Test
    public void checkSecurityContexts() throws Exception {
        organization();
        // 1 for an organization with a linked context, 0 for Beta, which has none.
        assertEquals("1", Seed.mql(c, RUN + "checkSecurityContexts Acme"));
        assertEquals("0", Seed.mql(c, RUN + "checkSecurityContexts Beta"));
    }

    @Test
    public void copyApplicableRoles() throws Exception {
        // Ids follow creation order: Acme 1, Beta 2, Designer 3, Reviewer 4. Acme's two links are
        // copied to Beta.
        Seed.mql(c, "add bus Company Acme -", "add bus Company Beta -", "add bus 'Business Role' Designer -", "add bus 'Business Role' Reviewer -",
                "connect bus 1 to 3 relationship 'Applicable Role'", "connect bus 1 to 4 relationship 'Applicable Role'", RUN + "copyApplicableRoles 1 2");
        assertEquals("Designer|Reviewer", Seed.mql(c, "print bus 2 select from[Applicable Role].to.name dump |"));
    }

    @Test
    public void removeApplicableRoles() throws Exception {
        // Beta shares Designer with Acme and also has Reviewer. Only the shared role should leave
        // Beta, and Acme keeps its own link.
        Seed.mql(c, "add bus Company Acme -", "add bus Company Beta -", "add bus 'Business Role' Designer -", "add bus 'Business Role' Reviewer -",
                "connect bus 1 to 3 relationship 'Applicable Role'", "connect bus 2 to 3 relationship 'Applicable Role'",
                "connect bus 2 to 4 relationship 'Applicable Role'", RUN + "removeApplicableRoles 1 2");
        assertEquals("Reviewer", Seed.mql(c, "print bus 2 select from[Applicable Role].to.name dump |"));
        assertEquals("Designer", Seed.mql(c, "print bus 1 select from[Applicable Role].to.name dump |"));
    }
}
