package mellevex.jsputil;

import java.util.HashMap;
import java.util.Map;

/** The pages a user can start on: name to page, and name to the message key of its title. */
public class TabToolbox {
    public static final Map<String, String> STARTPAGESMAP = new HashMap<String, String>();
    public static final Map<String, String> STARTPAGESRESOURCEMAP = new HashMap<String, String>();
    static {
        STARTPAGESMAP.put("Worklist", "/cases/index.jsp");
        STARTPAGESRESOURCEMAP.put("Worklist", "tabWorkList");
        STARTPAGESMAP.put("Preferences", "/pref/index.jsp");
        STARTPAGESRESOURCEMAP.put("Preferences", "tabPreferences");
    }
}
