/*
 * Builds one data source per call for a named layout from a static table of per-layout field
 * placements. Only pacsStudy is registered, and in it only LOADED and WSID lie outside the study
 * table.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DBLayoutFactory {
    public static final String studyTable = "study";
    public static final String cacheTable = "studycache";

    /** The table of each field that is not in the study table, per layout. */
    private static final Map<String, Map<String, String>> LAYOUTS = new HashMap<String, Map<String, String>>();
    static {
        Map<String, String> pacsStudy = new HashMap<String, String>();
        // These two fields live in the cache table; every other pacsStudy field resolves to the
        // study table.
        for (String colid : Arrays.asList("LOADED", "WSID")) {
            pacsStudy.put(colid, cacheTable);
        }
        LAYOUTS.put("pacsStudy", pacsStudy);
    }

    public static DBLayoutDataSource getDefaultDBLDS(IMSession session, String layout) {
        Map<String, String> tables = LAYOUTS.get(layout);
        // An unregistered layout name fails here instead of yielding a source that would place
        // every field in the study table.
        if (tables == null) {
            throw new IllegalArgumentException("Unknown layout: " + layout);
        }
        // The layout map is passed on as is, so every source for a layout shares one map.
        return new DBLayoutDataSource(session, tables, studyTable);
    }
}
