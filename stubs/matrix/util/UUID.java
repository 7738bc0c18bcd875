/*
 * Stand-in for the 3DSpace API (not the maker's code): unique ids.
 */
package matrix.util;

public class UUID {
    /** A new random UUID in hexadecimal digits. */
    public static String getNewUUIDHEXString() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
