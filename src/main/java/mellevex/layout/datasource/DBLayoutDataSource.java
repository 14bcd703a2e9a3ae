/*
 * Resolves each field to the table that holds it for one session, falling back to the layout's
 * main table when the field has no entry of its own.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

import java.util.Map;

/** Which table of a layout holds each field, for one session. */
public class DBLayoutDataSource {
    private final IMSession m_session;
    private final Map<String, String> m_tables;
    private final String m_mainTable;

    DBLayoutDataSource(IMSession session, Map<String, String> tables, String mainTable) {
        m_session = session;
        m_tables = tables;
        m_mainTable = mainTable;
    }

    public String getTableFor(String colid) {
        // With the pacsStudy layout, LOADED gives studycache and PNAM, which has no entry, gives
        // study.
        return m_tables.getOrDefault(colid, m_mainTable);
    }

    public IMSession getSession() {
        return m_session;
    }
}
