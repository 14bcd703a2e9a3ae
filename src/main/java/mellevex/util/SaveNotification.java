package mellevex.util;

import java.io.PrintWriter;

/** Tells that the preferences were saved, and asks for a reload when the language changed. */
public class SaveNotification {
    private final boolean m_refreshNeeded;

    public SaveNotification(boolean refreshNeeded) {
        m_refreshNeeded = refreshNeeded;
    }

    public void print(PrintWriter out) {
        out.print("<span id=\"saveNotification\">" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage("PREF_SAVED")));
        if (m_refreshNeeded) {
            out.print(" " + Helper.htmlEncode(LocalizedMessage.getSimpleMessage("PREF_REFRESH")));
        }
        out.print("</span>");
    }
}
