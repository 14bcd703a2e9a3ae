/*
 * Wraps a request's parameter map. getParameter answers the first value of a name, or null when
 * the name is absent or has no values. getParameterNames lists the map's keys.
 */
package mellevex.http;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

/** The parameters of a page request (the servlet request's parameter map). */
public class IMRequest {
    private final Map<String, String[]> m_params;

    public IMRequest(Map<String, String[]> params) {
        m_params = params;
    }

    public String getParameter(String name) {
        String[] values = m_params.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(m_params.keySet());
    }
}
