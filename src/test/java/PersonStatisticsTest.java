/*
 * Checks the person programs and the tenant statistics through MQL on a fresh session. Licence and
 * casual-hour tests read the three products back as text. The beforeDelete test redirects
 * System.err to capture a trace. The statistics test reads the XML file the program writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import matrix.db.Context;

import org.junit.Test;

/** The person programs of VPLMPosPerson_mxJPO and the tenant statistics of VPLMPosStatistics_mxJPO. */
public class PersonStatisticsTest {
    private static final String RUN = "execute program VPLMPosPerson -method ";
    private final Context c = Seed.context();

    /** The person jdoe with a full licence of CSV, IFW and XYZ. */
    private void licensed() throws Exception {
        // Adds jdoe to each product without casual hours, so the print shows a bare person line.
        Seed.mql(c, "add person jdoe", "add product CSV", "add product IFW", "add product XYZ", "modify product CSV add person jdoe",
                "modify product IFW add person jdoe", "modify product XYZ add person jdoe");
    }

    /** The persons of the three products, with their casual hours. */
    private String products() throws Exception {
        // Joins the three print outputs with "/" so one string shows every product's persons.
        return Seed.mql(c, "print product CSV") + "/" + Seed.mql(c, "print product IFW") + "/" + Seed.mql(c, "print product XYZ");
    }

    @Test
    public void beforeDelete() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // The trace is written to System.err, so it is captured in memory here.
        System.setErr(new PrintStream(trace));
        try {
            assertEquals("0", Seed.mql(c, RUN + "beforeDelete jdoe"));
        } finally {
            // Restored in finally, so a failed assertion does not leave later output redirected.
            System.setErr(err);
        }
        // Returns 0 but still logs an exception naming the person.
        assertTrue(trace.toString().startsWith("java.lang.Exception: Deleting person jdoe"));
    }

    @Test
    public void updateCasualHourFromAFullLicence() throws Exception {
        licensed();
        // Old value empty, new value 10: all three licences get casualhour 10.
        Seed.mql(c, RUN + "updateCasualHour jdoe '' 10");
        assertEquals("product CSV\n  person jdoe casualhour 10/product IFW\n  person jdoe casualhour 10/product XYZ", products());
    }

    @Test
    public void updateCasualHourUnchangedChangesNothing() throws Exception {
        licensed();
        // Old 0 and new empty are both read as no change.
        Seed.mql(c, RUN + "updateCasualHour jdoe 0 ''");
        assertEquals("product CSV\n  person jdoe/product IFW\n  person jdoe/product XYZ\n  person jdoe", products());
    }

    @Test
    public void updateCasualHourBackToZero() throws Exception {
        licensed();
        // Raising to 10 and then going back to 0 is expected to drop jdoe from all three products.
        Seed.mql(c, RUN + "updateCasualHour jdoe 0 10", RUN + "updateCasualHour jdoe 10 0");
        assertEquals("product CSV/product IFW/product XYZ", products());
    }

    @Test
    public void addOwnership() throws Exception {
        Seed.mql(c, "add bus Person jdoe -", RUN + "addOwnership 1 Acme");
        // Expects Acme plus a Company Name ownership.
        assertEquals("||Acme|Company Name", Seed.mql(c, "print bus 1 select organization project ownership[*|-|P&O].organization dump |"));
    }

    @Test
    public void removeOwnership() throws Exception {
        Seed.mql(c, "add bus Person jdoe -", RUN + "addOwnership 1 Acme", "modify bus 1 add ownership Beta - for P&O", RUN + "removeOwnership 1 Acme");
        // Only Beta, added by hand, remains, so both entries from addOwnership are expected to go.
        assertEquals("Beta", Seed.mql(c, "print bus 1 select ownership[*|*|*].organization dump |"));
    }

    @Test
    public void statisticsOfTheActiveTenants() throws Exception {
        // Each set context user switches the session to another tenant's guest, so the following
        // adds land in that tenant. Only p1 and p3 are Active.
        Seed.mql(c, "add tenant statsActive", "add tenant statsLocked", "add tenant statsInactive active FALSE", "add tenant statsLast",
                "set context user guest@@statsLocked", "add person guest inactive", "set context user guest@@statsActive",
                "add bus Person p1 - current Active", "add bus Person p2 - current Inactive", "add bus Person p3 - current Active",
                "add bus PnOProject Bikes -", "set context user guest@@statsInactive", "add bus PnOProject Bikes -");
        // a tenant that refuses its guest after one that let it in: the loop goes on to the next one
        assertEquals("0", Seed.mql(c, "execute program VPLMPosStatistics"));
        // The program writes its report to this fixed path.
        String xml = Files.readString(Path.of("/tmp/VPMStatistics.xml"));
        // (?s) lets ".*" cross lines, and \s* allows any indentation between elements.
        assertTrue(xml, xml.matches("(?s).*<tenant name=\"statsActive\">\\s*<users declared=\"2\"/>\\s*<collabspaces created=\"1\"/>.*"));
        assertTrue(xml, xml.contains("<tenant name=\"statsLast\">"));
        // Neither the inactive tenant nor the tenant whose guest is inactive may appear.
        assertFalse(xml, xml.contains("statsInactive") || xml.contains("statsLocked"));
    }
}
