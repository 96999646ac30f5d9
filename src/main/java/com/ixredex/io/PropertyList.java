/*
 * Holds one process-wide, initially empty, modifiable collection of search path strings.
 */
package com.ixredex.io;

import java.util.ArrayList;
import java.util.Collection;

public class PropertyList {

    public static final Collection<String> searchPaths = new ArrayList<String>();
}
