/*
 * Writes one HTML input element for a name and value, with an optional background color.
 */
package mellevex.util;

import java.io.PrintWriter;

/** A form field: "text" or "checkbox" (checked when the value is "true", sending "true"). */
public class Elem {
    protected final String m_name;
    protected final String m_value;
    private final String m_type;

    public Elem(String type, String name, String value) {
        m_type = type;
        m_name = name;
        m_value = value;
    }

    public void print(PrintWriter out, String color) {
        boolean checkbox = "checkbox".equals(m_type);
        // A checkbox always carries the value "true", so the form sends "true" only when ticked;
        // for example a checkbox named x with value "true" prints value="true" checked. Text
        // values and names are HTML-escaped.
        out.print("<input type=\"" + m_type + "\" name=\"" + Helper.htmlEncode(m_name) + "\" value=\""
                + (checkbox ? "true" : Helper.htmlEncode(m_value)) + "\"" + (checkbox && "true".equals(m_value) ? " checked" : "")
                + (color != null ? " style=\"background-color: " + color + ";\"" : "") + ">");
    }
}
