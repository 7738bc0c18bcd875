/*
 * Stand-in for the 3DSpace API (not the maker's code): the licences that products give to persons.
 */
package matrix.util;

import com.matrixone.apps.domain.util.MapList;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class LicenseUtil {
    /** A map with "username" for each person of the product; the filter is not used by this stand-in. */
    public static MapList getLicenseUsage(Context context, String product, String filter) {
        MapList usage = new MapList();
        for (String person : context.tenant().admin("product", product).persons.keySet()) {
            usage.add(new HashMap<>(Map.of("username", person)));
        }
        return usage;
    }

    /** Takes the person off those products; the filter is not used by this stand-in. */
    public static void releaseLicenses(Context context, String person, String[] products, String filter) {
        for (String product : products) {
            context.tenant().admin("product", product).persons.remove(person);
        }
    }
}
