/*
 * Holds one choice of a Select: the value, label, id and style that Select.print writes into its
 * option tag.
 */
package mellevex.util;

/** An option of a Select; its label is a message key unless literal. */
public class Option {
    final String m_value;
    final String m_label;
    final String m_id;
    final String m_style;

    public Option(String value, String labelKey) {
        this(value, labelKey, null, null, false);
    }

    public Option(String value, String label, boolean literal) {
        this(value, label, null, null, literal);
    }

    public Option(String value, String labelKey, String id) {
        this(value, labelKey, id, null, false);
    }

    public Option(String value, String label, String id, String style, boolean literal) {
        m_value = value;
        // A message key is looked up once, here, so the stored label is already the text and print
        // never looks it up again.
        m_label = literal ? label : LocalizedMessage.getSimpleMessage(label);
        m_id = id;
        m_style = style;
    }
}
