package mellevex.util;

/** A preference that a system config file (and key in it) also sets. */
public class OverrideSettingInfo extends SettingInfo {
    final String m_systemConfigFile;
    final String m_systemConfigKey;

    public OverrideSettingInfo(String defaultValue, String systemConfigFile, String systemConfigKey,
                               String formName, String formNull) {
        super(defaultValue, formName, formNull);
        m_systemConfigFile = systemConfigFile;
        m_systemConfigKey = systemConfigKey;
    }
}
