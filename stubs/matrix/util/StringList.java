/*
 * Stand-in for the 3DSpace API (not the maker's code): a list of strings.
 */
package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;

public class StringList extends ArrayList<String> {
    public StringList() {
    }

    public StringList(int capacity) {
        super(capacity);
    }

    public StringList(String value) {
        add(value);
    }

    public StringList(String[] values) {
        super(Arrays.asList(values));
    }

    public void addElement(String value) {
        add(value);
    }
}
