/*
 * Stand-in for the 3DSpace API (not the maker's code): a list of maps.
 */
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Map;

public class MapList extends ArrayList<Map<String, Object>> {
}
