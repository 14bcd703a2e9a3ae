package mellevex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The page texts, from the messages resources (mellevex/util/messages_LANG.properties); English is the one there is. */
public class LocalizedMessage {
    private static final String BUNDLE = "mellevex.util.messages";

    public static String getEnglishMessage(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE, Locale.ENGLISH).getString(key);
        }
        catch (MissingResourceException e) {
            return key;
        }
    }

    public static String getSimpleMessage(String key) {
        return getEnglishMessage(key);
    }

    /** An option for each language that has a messages resource, after "system" when asked for. */
    public static List<Option> parseAvailableLanguages(boolean withSystem) {
        List<Option> options = new ArrayList<Option>();
        if (withSystem) {
            options.add(new Option("system", "LANGUAGE_SYSTEM"));
        }
        for (String lang : Locale.getISOLanguages()) {
            if (LocalizedMessage.class.getResource("/" + BUNDLE.replace('.', '/') + "_" + lang + ".properties") != null) {
                options.add(new Option(lang, new Locale(lang).getDisplayLanguage(Locale.ENGLISH), true));
            }
        }
        return options;
    }
}
