package mellevex.tables;

import mellevex.util.IMMultiValProperties;

/** One row that belongs to row rowNum of another result, such as a prior of an expanded study. */
public class SingleRowResult implements Result {
    private final Result m_parent;
    private final IMMultiValProperties m_values;
    private final int m_rowNum;
    private final String[] m_idFields;
    private final boolean m_inAccessList;
    private String[] m_refreshingFields = new String[0];

    public SingleRowResult(Result parent, IMMultiValProperties values, int rowNum, String[] idFields, boolean inAccessList) {
        m_parent = parent;
        m_values = values;
        m_rowNum = rowNum;
        m_idFields = idFields;
        m_inAccessList = inAccessList;
    }

    /** The values of a multi-valued field are joined by "\". */
    public String getValue(String colid) {
        String[] values = m_values.get(colid);
        return values == null ? null : String.join("\\", values);
    }

    public String getID() {
        return getValue(m_idFields[0]);
    }

    public boolean isInAccessList() {
        return m_inAccessList;
    }

    public void setRefreshingFields(String[] fields) {
        m_refreshingFields = fields;
    }
}
