/*
 * Builds an HTML select element from an array of Option. selected returns a copy that carries a
 * chosen value. print writes the select tag, then one option tag per Option in array order, and
 * marks each option whose value equals that chosen value.
 */
package mellevex.util;

import java.io.PrintWriter;

/** A select field; selected(value) gives the one that shows that value chosen. */
public class Select extends Elem {
    private final Option[] m_options;
    private final String m_id;
    private final String m_onChange;

    public Select(String name, Option[] options) {
        this(name, options, null, null);
    }

    public Select(String name, Option[] options, String id, String onChange) {
        this(name, options, id, onChange, null);
    }

    private Select(String name, Option[] options, String id, String onChange, String value) {
        super("select", name, value);
        m_options = options;
        m_id = id;
        m_onChange = onChange;
    }

    /**
     * Returns a new Select instead of changing this one, so the same instance can be printed with
     * different chosen values; the options array is shared by both copies.
     */
    public Select selected(String value) {
        return new Select(m_name, m_options, m_id, m_onChange, value);
    }

    @Override
    public void print(PrintWriter out, String color) {
        out.print("<select name=\"" + Helper.htmlEncode(m_name) + "\"" + (m_id != null ? " id=\"" + m_id + "\"" : "")
                + (m_onChange != null ? " onchange=\"" + m_onChange + "\"" : "")
                + (color != null ? " style=\"background-color: " + color + ";\"" : "") + ">");
        for (Option o : m_options) {
            // equals is called on o.m_value, so it must not be null; a null chosen value marks no
            // option.
            out.print("<option value=\"" + Helper.htmlEncode(o.m_value) + "\"" + (o.m_id != null ? " id=\"" + o.m_id + "\"" : "")
                    + (o.m_style != null ? " style=\"" + o.m_style + "\"" : "") + (o.m_value.equals(m_value) ? " selected" : "")
                    + ">" + Helper.htmlEncode(o.m_label) + "</option>");
        }
        out.println("</select>");
    }
}
