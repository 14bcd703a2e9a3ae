/*
 * Logging, exception formatting, call-stack lookup of the calling JSP, and small string helpers.
 * All log calls go to the one "mellevex" logger, with debug messages at FINE and errors at SEVERE.
 */
package mellevex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Helper {
    private static final Logger LOG = Logger.getLogger("mellevex");

    public static void DEBUG(String message) {
        LOG.fine(message);
    }

    public static void DEBUG(String where, String message) {
        LOG.fine(where + ": " + message);
    }

    public static void ERRORLOG(String message) {
        LOG.severe(message);
    }

    /** Logs an exception that the caller has handled. */
    public static void defaultCatch(Throwable t) {
        // Logs at SEVERE with the stack trace attached; the message is only the exception's class
        // and text.
        LOG.log(Level.SEVERE, t.toString(), t);
    }

    public static String toString(Throwable t) {
        return t.toString();
    }

    public static String throwable2String(Throwable t) {
        StringWriter sw = new StringWriter();
        // Unlike toString, this gives the full stack trace, including its causes.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** The page whose compiled JSP class is on the call stack, e.g. "/cases/index.jsp"; "" when none. */
    public static String getCallerJsp() {
        // The frames run innermost first, so the nearest JSP on the stack wins.
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            String cls = e.getClassName();
            if (cls.startsWith("org.apache.jsp.") && cls.endsWith("_jsp")) {
                // Drops the 15-character "org.apache.jsp." prefix and the "_jsp" suffix; for
                // example org.apache.jsp.cases.index_jsp becomes /cases/index.jsp.
                return "/" + cls.substring(15, cls.length() - 4).replace('.', '/') + ".jsp";
            }
        }
        return "";
    }

    public static String replace(String s, String from, String to) {
        // Replaces literal text, not a regular expression, so from may contain dots or brackets as
        // they are.
        return s.replace(from, to);
    }

    public static String URLDecode(String s) {
        // A "+" decodes to a space.
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public static String htmlEncode(String s) {
        // The ampersand is replaced first, so the entities added after it are not escaped a second
        // time.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
