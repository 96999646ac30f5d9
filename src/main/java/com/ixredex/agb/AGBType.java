/*
 * Lists the document kinds; id() gives the lowercase name used in server URLs, and byId maps it
 * back.
 */
package com.ixredex.agb;

import java.util.Locale;

public enum AGBType {
    AGB, PRIVACY, FAQ, IMPRESSUM;

    String id() {
        return name().toLowerCase(Locale.ENGLISH);
    }

    static AGBType byId(String id) {
        return valueOf(id.toUpperCase(Locale.ENGLISH));
    }
}
