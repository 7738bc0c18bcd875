/*
 * Drives the collab space programs by MQL and checks the roles, proxy objects, connections,
 * attributes and cache entries they leave. project() creates the PnOProject object, its role and
 * its admin proxies in that order; securityContext() adds a context on that project. Many tests
 * call a program twice and expect one result, or call a program and its reverse and expect nothing
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.matrixone.apps.domain.util.CacheUtil;

import java.util.Map;

import matrix.db.Context;

import org.junit.Test;

/** The collab space programs of emxProjectBase_mxJPO. */
public class ProjectTest {
    private static final String RUN = "execute program emxProjectBase -method ";
    /**
     * Lists the instances that connect to the Parent resource management proxy, one level deep.
     * Tests swap its select or the proxy type with replace.
     */
    private static final String EXPAND_PRM = "expand bus PLMPosProjectResourceMngtRef Parent --- to relationship PLMPosProjectResourceMngtInst"
            + " type * recurse to 1 select relationship id dump |";
    private final Context c = Seed.context();

    /** The collab space P: its object, project role and admin proxies. */
    private void project(String p) throws Exception {
        // The role comes before the proxy, because the proxy tests read objects named after the
        // project.
        Seed.mql(c, "add bus PnOProject " + p + " -", RUN + "createProjectAdminmxUser " + p, RUN + "createProjectAdminProxy " + p);
    }

    /** The security context Designer.Acme.Bikes: its role and object, connected to its role and organization. */
    private void securityContext() throws Exception {
        // The Company Title Acme Corp feeds the context Title in updatePropertyTitle.
        Seed.mql(c, "add role ctx::Designer.Acme.Bikes", "modify role ctx::Designer.Acme.Bikes parent Designer, Acme, Bikes",
                "add bus 'Security Context' Designer.Acme.Bikes -", "add bus 'Business Role' Designer -", "add bus Company Acme - Title 'Acme Corp'",
                "connect bus 'Security Context' Designer.Acme.Bikes - to 'Business Role' Designer - relationship 'Security Context Role'",
                "connect bus 'Security Context' Designer.Acme.Bikes - to Company Acme - relationship 'Security Context Organization'");
    }

    @Test
    public void addOwnership() throws Exception {
        // The print gives an empty organization and project, "-" as ownership organization and
        // Bikes as ownership project, and "|P&O" is appended to that output.
        assertEquals("||-|Bikes|P&O", Seed.mql(c, "add bus Part P-1 A", RUN + "addOwnership 1 Bikes",
                "print bus 1 select organization project ownership[*|*|*].organization ownership[*|*|*].project dump |") + "|P&O");
    }

    @Test
    public void createProjectAdminmxUser() throws Exception {
        project("Bikes");
        // The role's Title property and the object's Title both start as the project name.
        assertEquals("Bikes", Seed.mql(c, "print role Bikes select property[Title].value"));
        assertEquals("Bikes", Seed.mql(c, "print bus PnOProject Bikes - select attribute[Title]"));
    }

    @Test
    public void inheritParentAdminmxUser() throws Exception {
        project("Bikes");
        project("Parent");
        // After inheriting, Parent is the parent role of Bikes.
        assertEquals("Parent", Seed.mql(c, RUN + "inheritParentAdminmxUser Parent Bikes", "print role Bikes select parent"));
    }

    @Test
    public void desheritParentAdminmxUser() throws Exception {
        project("Bikes");
        project("Parent");
        assertEquals("", Seed.mql(c, RUN + "inheritParentAdminmxUser Parent Bikes", RUN + "desheritParentAdminmxUser Parent Bikes",
                "print role Bikes select parent"));
    }

    @Test
    public void renameSecurityContexts() throws Exception {
        project("Bikes");
        securityContext();
        // The program renames the project role and the context role that holds Bikes as its last
        // part.
        assertEquals("ctx::Designer.Acme.Cycles\nCycles", Seed.mql(c, RUN + "renameSecurityContexts Bikes Cycles", "list role *"));
        // The renamed context keeps its three parents, with Cycles in place of Bikes.
        assertEquals("Designer|Acme|Cycles", Seed.mql(c, "print role ctx::Designer.Acme.Cycles select parent dump |"));
    }

    @Test
    public void updatePropertyTitle() throws Exception {
        project("Bikes");
        securityContext();
        Seed.mql(c, RUN + "updateProperty Bikes Title 'Mountain Bikes'");
        assertEquals("Mountain Bikes", Seed.mql(c, "print role Bikes select property[Title].value"));
        // With recordsep "|", each record is type|name|revision|V_Name. The replaceAll strips the
        // first three fields, leaving the V_Name of both proxies.
        assertEquals("Mountain Bikes|Mountain Bikes", Seed.mql(c, "temp query bus PLMPos* Bikes --- select attribute[PLMEntity.V_Name] dump | recordsep |")
                .replaceAll("PLMPos\\w+\\|Bikes\\|---\\|", ""));
        // Joined from the Business Role name, the Company Title and the new project title.
        assertEquals("Designer.Acme Corp.Mountain Bikes", Seed.mql(c, "print bus 'Security Context' Designer.Acme.Bikes - select attribute[Title]"));
        assertEquals("Mountain Bikes", ((Map.Entry<?, ?>) CacheUtil.getCacheMap(c, "CollabSpaceAndOrganizationTitles").get("Bikes")).getKey());
    }

    @Test
    public void updatePropertyOtherAttributes() throws Exception {
        project("Bikes");
        Seed.mql(c, RUN + "updateProperty Bikes 'Security Level' 3", RUN + "updateProperty Bikes Family F1",
                RUN + "updateProperty Bikes Solution S1", RUN + "updateProperty Bikes Visibility Public");
        // Security Level is stored in the Accreditation property.
        assertEquals("3|F1|S1|Public", Seed.mql(c, "print role Bikes select property[Accreditation].value property[Family].value"
                + " property[Solution].value property[Visibility].value dump |"));
        // A Security Level that is not a number is refused.
        assertThrows(Exception.class, () -> Seed.mql(c, RUN + "updateProperty Bikes 'Security Level' high"));
    }

    @Test
    public void updatePropertyEmptyTitleIsRefused() throws Exception {
        project("Bikes");
        Exception e = assertThrows(Exception.class, () -> Seed.mql(c, RUN + "updateProperty Bikes Title ' '"));
        // The message is matched exactly, and the role keeps its Title.
        assertEquals("Invalid definition of attribute Title for  Project", e.getMessage());
        assertEquals("Bikes", Seed.mql(c, "print role Bikes select property[Title].value"));
    }

    @Test
    public void checkSecurityContexts() throws Exception {
        project("Bikes");
        // 0 before any context names Bikes, 1 after securityContext() adds one.
        assertEquals("0", Seed.mql(c, RUN + "checkSecurityContexts Bikes"));
        securityContext();
        assertEquals("1", Seed.mql(c, RUN + "checkSecurityContexts Bikes"));
    }

    @Test
    public void deleteProjectAdminmxUser() throws Exception {
        project("Bikes");
        // Only the project role exists here, so an empty list shows it was removed.
        assertEquals("", Seed.mql(c, RUN + "deleteProjectAdminmxUser Bikes", "list role *"));
    }

    @Test
    public void forbidMajorRevision() throws Exception {
        // Needs no data and answers 1.
        assertEquals("1", Seed.mql(c, RUN + "forbidMajorRevision"));
    }

    @Test
    public void createProjectAdminProxyOnce() throws Exception {
        project("Bikes");
        // project() has already created the proxies, so a second call must leave the same two
        // objects. The query matches only revision ---, which leaves out the PnOProject, and
        // replace drops that revision from each line.
        assertEquals("PLMPosProjectResourceMngtRef|Bikes|Bikes\nPLMPosSettingsEnvironmentRef|Bikes|Bikes", Seed.mql(c,
                RUN + "createProjectAdminProxy Bikes", "temp query bus * * --- select attribute[PLMEntity.PLM_ExternalID] dump |")
                .replace("|---", ""));
    }

    @Test
    public void inheritParentAdminProxy() throws Exception {
        project("Bikes");
        project("Parent");
        // Called twice, yet exactly one instance is expected.
        Seed.mql(c, RUN + "inheritParentAdminProxy Bikes Parent", RUN + "inheritParentAdminProxy Bikes Parent");
        // One level down, the instance links to the Bikes proxy and has ExternalID Bikes_Parent.
        assertEquals("1|PLMPosProjectResourceMngtInst|to|PLMPosProjectResourceMngtRef|Bikes|---|Bikes_Parent",
                Seed.mql(c, EXPAND_PRM.replace("id dump", "attribute[PLMInstance.PLM_ExternalID] dump")));
        // One line means the output holds no second instance.
        assertEquals(1, Seed.mql(c, EXPAND_PRM.replace("ProjectResourceMngt", "SettingsEnvironment")).split("\n").length);
    }

    @Test
    public void desheritParentAdminProxy() throws Exception {
        project("Bikes");
        project("Parent");
        // Both expansions must be empty, so the concatenation is empty.
        assertEquals("", Seed.mql(c, RUN + "inheritParentAdminProxy Bikes Parent", RUN + "desheritParentAdminProxy Bikes Parent", EXPAND_PRM)
                + Seed.mql(c, EXPAND_PRM.replace("ProjectResourceMngt", "SettingsEnvironment")));
    }

    @Test
    public void renameProxyLeavesOtherProjectsAlone() throws Exception {
        project("Bikes");
        // Settings and deliverable objects are named or identified for both Bikes and Parent, so
        // the rename can be shown to leave the Parent ones alone.
        Seed.mql(c, "add bus PLMPosSettingsRef jdoe/Bikes ---", "add bus PLMPosSettingsRef jdoe/Parent ---",
                "add bus PLMPosDeliverableCnx D1 - PLMPosDeliverableCnx.V_dlv_type PRM PLMEntity.PLM_ExternalID Bikes_CNX_PRM",
                "add bus PLMPosDeliverableCnx D2 - PLMPosDeliverableCnx.V_dlv_type PRM PLMEntity.PLM_ExternalID Parent_CNX_PRM",
                RUN + "renameProxy Bikes Cycles");
        // The replaceAll strips type, name and revision from each line, leaving name and
        // ExternalID. The proxies become Cycles, jdoe/Bikes becomes jdoe/Cycles, and D1's
        // ExternalID becomes Cycles_CNX_PRM, while jdoe/Parent and D2 stay as they were.
        assertEquals("Cycles|Cycles\nCycles|Cycles\njdoe/Cycles|jdoe/Cycles\njdoe/Parent|\nD1|Cycles_CNX_PRM\nD2|Parent_CNX_PRM",
                Seed.mql(c, "temp query bus PLMPos* * * select name attribute[PLMEntity.PLM_ExternalID] dump |").replaceAll("(?m)^[^|]*\\|[^|]*\\|[^|]*\\|", ""));
    }

    @Test
    public void deleteProjectAdminProxy() throws Exception {
        project("Bikes");
        Seed.mql(c, "add bus PLMPosDeliverableCnx D1 - PLMPosDeliverableCnx.V_dlv_type PRM PLMEntity.PLM_ExternalID Bikes_CNX_PRM",
                RUN + "deleteProjectAdminProxy Bikes");
        // The proxies and the deliverable connection are removed, and only the PnOProject object
        // is left.
        assertEquals("PnOProject Bikes -", Seed.mql(c, "temp query bus * * *"));
    }
}
