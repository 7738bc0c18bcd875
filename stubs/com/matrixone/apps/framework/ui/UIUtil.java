/*
 * Stand-in for the 3DSpace API (not the maker's code): UI helpers.
 */
package com.matrixone.apps.framework.ui;

public class UIUtil {
    public static boolean isNotNullAndNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
