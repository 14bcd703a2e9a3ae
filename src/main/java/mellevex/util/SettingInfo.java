package mellevex.util;

/** A known preference: its default, the name of its form field, and what an absent form field stores (null: keep the value). */
public class SettingInfo {
    private final String m_defaultValue;
    final String m_formName;
    final String m_formNull;

    public SettingInfo(String defaultValue, String formName, String formNull) {
        m_defaultValue = defaultValue;
        m_formName = formName;
        m_formNull = formNull;
    }

    public String getDefaultValue() {
        return m_defaultValue;
    }
}
