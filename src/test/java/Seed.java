import com.matrixone.apps.domain.util.MqlUtil;

import matrix.db.Context;

/** Test helper: a session on a fresh tenant, and MQL on it. */
class Seed {
    /**
     * Counts tenants so each session gets a new one, test1, test2 and so on, and no test sees
     * another's data.
     */
    private static int tenants;

    /** A session of a VPLMAdmin on a new tenant, so that each test starts on empty data. */
    static Context context() {
        Context context = new Context("");
        context.setUser("admin@@test" + ++tenants);
        context.resetRole("ctx::VPLMAdmin.Acme.Default");
        context.connect();
        return context;
    }

    /** Runs the commands; the last one's output. */
    static String mql(Context context, String... commands) throws Exception {
        // With no commands this returns "". Earlier commands run only for their effect.
        String output = "";
        for (String command : commands) {
            output = MqlUtil.mqlCommand(context, command);
        }
        return output;
    }
}
