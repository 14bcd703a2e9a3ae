package mellevex.imtables;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps each field (colid) to its database column. A two-column field names both, comma separated,
 * and its value reads "date_time"; a calculated field is an expression over the fields it depends on.
 */
public class IMBaseFieldManager {
    public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager();

    private static final Map<String, String> DB_NAMES = new LinkedHashMap<String, String>();
    static {
        String[][] fields = {
            {"SYUI", "STYIUID"}, {"SSUI", "SERIESUID"}, {"NSRC", "SRCSTUDY"}, {"PID", "PATID"},
            {"PNAM", "PNAME"}, {"MODY", "MODALITY"}, {"DATE", "STUDYDATE,STUDYTIME"}, {"STAT", "STATUS"},
            {"PRST", "PRIORITY"}, {"NIMG", "NUMOFIMG"}, {"N___", "NUMOFIMG"}, {"NIST", "NUMOFSER"},
            {"CHGD", "CHANGED"}, {"SONR", "ORDERNR"}, {"STDE", "STUDYDESC"}, {"FLDR", "FOLDER"},
            {"LOADED", "LOADED"}, {"WSID", "WSID"}};
        for (String[] f : fields) {
            DB_NAMES.put(f[0], f[1]);
        }
    }

    private static final Map<String, List<String>> CALCULATED =
            Collections.singletonMap("LOAD", Arrays.asList("LOADED", "WSID"));

    public static Set<String> staticGetColids() {
        return DB_NAMES.keySet();
    }

    public static boolean staticIsCalculated(String colid) {
        return CALCULATED.containsKey(colid);
    }

    public static List<String> staticGetDependingColids(String colid) {
        return CALCULATED.get(colid);
    }

    /** The column, or the two columns "first,second"; null for an unknown field. */
    public static String staticGetDbName(String colid) {
        return DB_NAMES.get(colid);
    }

    public String getDbName(String colid) {
        return staticGetDbName(colid);
    }
}
