/*
 * Stand-in for the 3DSpace API (not the maker's code): an iterator over a StringList.
 */
package matrix.util;

import java.util.Iterator;

public class StringItr {
    private final Iterator<String> iterator;
    private String current;

    public StringItr(StringList list) {
        iterator = list.iterator();
    }

    /** Moves to the next string; false when there is none. */
    public boolean next() {
        if (!iterator.hasNext()) {
            return false;
        }
        current = iterator.next();
        return true;
    }

    public String obj() {
        return current;
    }
}
