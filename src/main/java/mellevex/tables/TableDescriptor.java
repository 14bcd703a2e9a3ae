package mellevex.tables;

import mellevex.imtables.WorklistTableParams;

/** A table on a page: its parameters, and whether the page only refreshes some of its rows. */
public class TableDescriptor {
    private final String m_page;
    private WorklistTableParams m_tableParams;
    private boolean m_updating;

    public TableDescriptor() {
        this(null);
    }

    public TableDescriptor(String page) {
        m_page = page;
    }

    public String getPage() {
        return m_page;
    }

    public WorklistTableParams getTableParams() {
        return m_tableParams;
    }

    public void setTableParams(WorklistTableParams tableParams) {
        m_tableParams = tableParams;
    }

    public boolean isUpdating() {
        return m_updating;
    }

    public void setUpdating(boolean updating) {
        m_updating = updating;
    }
}
