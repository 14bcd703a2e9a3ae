package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.PrintWriter;

public class JSHelper {

    public static void printJsInclude(PrintWriter out, String path) {
        out.println("<script type=\"text/javascript\" src=\"" + path + "\"></script>");
    }

    /** A link that runs the script; the button's image size is left to the style when 0. */
    public static String getJsButtonLink(IMSession session, String script, String name, int width, int height, String altText) {
        return "<a href=\"javascript:" + Helper.htmlEncode(script) + "\" id=\"" + name + "\" title=\"" + Helper.htmlEncode(altText) + "\""
                + (width > 0 ? " style=\"width: " + width + "px; height: " + height + "px;\"" : "") + ">"
                + Helper.htmlEncode(altText) + "</a>";
    }
}
