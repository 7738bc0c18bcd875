/*
 * Stand-in for the 3DSpace API (not the maker's code): a licence, that is a product, and its use.
 */
package com.matrixone.vplm.posmodel.license;

import java.util.Map;
import java.util.Vector;

import matrix.db.Context;
import matrix.db.Tenant;

public class LicenseInfo {
    private final String name;
    private final boolean casual;
    private boolean used;

    /** The title is not used by this stand-in. */
    public LicenseInfo(String name, String title, boolean used, boolean casual) {
        this.name = name;
        this.used = used;
        this.casual = casual;
    }

    /** Adds the person's products to the vector; false for an unknown person. */
    public static boolean getUserLicenses(Context context, String person, Vector<String> licenses) {
        Tenant tenant = context.tenant();
        if (!tenant.admins("person").containsKey(person)) {
            return false;
        }
        tenant.admins("product").values().stream().filter(p -> p.persons.containsKey(person)).forEach(p -> licenses.add(p.name));
        return true;
    }

    /** A licence is used when its product has persons. */
    public static void updateLicensesStatus(Context context, Map<String, LicenseInfo> licenses) {
        for (LicenseInfo license : licenses.values()) {
            license.used = !context.tenant().admin("product", license.name).persons.isEmpty();
        }
    }

    public String getName() {
        return name;
    }

    /** More than 0 hours on a casual licence. */
    public boolean hasCasual(int hours) {
        return casual && hours > 0;
    }
}
