package mellevex.util;

import java.util.HashMap;

/** Each key holds a list of values. */
public class IMMultiValProperties extends HashMap<String, String[]> {
    private static final long serialVersionUID = 1L;

    public void setPropertyArray(String key, String[] values) {
        put(key, values);
    }
}
