/*
 * Keeps one shared, insertion-ordered map, created once when the class loads, behind a single
 * instance.
 */
package app.registry;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Registry {
    public static final Registry instance;
    private static final Map entries;

    private Registry() {
    }

    static {
        instance = new Registry();
        entries = new LinkedHashMap();
    }

    public final Map getEntries() {
        // Returns the live map, not a copy, so any caller's change is seen by all.
        return entries;
    }
}
