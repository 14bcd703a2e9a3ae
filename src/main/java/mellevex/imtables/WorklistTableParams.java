/*
 * Reads a worklist request's parameters once, in the constructor, into fields that later calls
 * read back; only page and page size can change afterwards. A missing or empty parameter takes its
 * default. Numbers and the expand mode are parsed at once, so a bad value fails construction. When
 * inc_order is present, it also builds the incremental context from that order and from every
 * parameter prefixed "inc.".
 */
package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

/**
 * What a user's worklist shows, from the page's request: folder, sort ("a_"/"d_" + colid, comma
 * separated), page and page size, fields, workstation, prefetch, changed-first, local-only, row
 * limit, expansion, and the previous page's last row for incremental paging ("inc_order", "inc.*").
 */
public class WorklistTableParams {
    /**
     * The user the list belongs to; it has no getter and is read directly within the package.
     */
    final String m_user;
    private final IMRequest m_request;
    private int m_page;
    private int m_pageSize;
    private final String m_sort;
    private final String m_fields;
    private final String m_folder;
    private final String m_workstationID;
    private final String m_listName;
    private final String m_compoundLists;
    private final boolean m_prefetch;
    private final boolean m_changedFirst;
    private final boolean m_localOnly;
    private final boolean m_extraOrdering;
    private final int m_rowLimit;
    private final Result.ExpandMode m_expMode;
    private final DBLDSWrapperSqlResult.IncrementalContext m_incremental;

    public WorklistTableParams(String user) {
        this(user, new IMRequest(Collections.<String, String[]>emptyMap()));
    }

    public WorklistTableParams(String user, IMRequest request) {
        m_user = user;
        m_request = request;
        // Integer.parseInt throws NumberFormatException for a non-numeric page, page size or row
        // limit, so a request like page=abc fails here.
        m_page = Integer.parseInt(param("page", "1"));
        m_pageSize = Integer.parseInt(param("pageSize", "25"));
        m_sort = param("sort", "d_DATE");
        m_fields = param("fields", "SYUI,PNAM,DATE,MODY,STDE,STAT,NIMG");
        m_folder = param("folder", "worklist");
        // The default is the DEVICE_ID environment value, so without a ws parameter the list is
        // this device's.
        m_workstationID = param("ws", IMEnvBase.getEnv("DEVICE_ID"));
        m_listName = param("list", "");
        m_compoundLists = param("CompoundList", "");
        // Only the exact text "true" switches these on; "TRUE" or "yes" leaves them false.
        m_prefetch = "true".equals(param("prefetch", "false"));
        m_changedFirst = "true".equals(param("changedFirst", "false"));
        m_localOnly = "true".equals(param("localOnly", "false"));
        // The reverse of the flags above: anything but the exact text "false" leaves extra
        // ordering on.
        m_extraOrdering = !"false".equals(param("extraOrdering", "true"));
        // The default -1 means no row limit.
        m_rowLimit = Integer.parseInt(param("rowLimit", "-1"));
        // The parameter is the mode name without its prefix, e.g. expand=PRIOR gives EXP_PRIOR; an
        // unknown name makes valueOf throw IllegalArgumentException.
        m_expMode = Result.ExpandMode.valueOf("EXP_" + param("expand", "NONE"));
        // Read directly rather than through param, so an empty inc_order still starts incremental
        // paging, with an order list of one empty entry.
        String order = request.getParameter("inc_order");
        if (order == null) {
            m_incremental = null;
        }
        else {
            m_incremental = new DBLDSWrapperSqlResult.IncrementalContext();
            // The order keeps the sort's form, e.g. "d_DATE,a_PNAM" gives the entries d_DATE and
            // a_PNAM in that order.
            m_incremental.m_order.addAll(Arrays.asList(order.split(",")));
            for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements(); ) {
                String name = e.nextElement();
                if (name.startsWith("inc.")) {
                    // Strips the four-character "inc." prefix, so inc.DATE=x stores x under DATE
                    // as the previous page's last value of that field.
                    m_incremental.m_values.setProperty(name.substring(4), request.getParameter(name));
                }
            }
        }
    }

    private String param(String name, String def) {
        String value = m_request.getParameter(name);
        // An empty value counts as missing, so "page=" still gives page 1.
        return value == null || value.isEmpty() ? def : value;
    }

    private static String encode(String s, boolean urlEncoded) {
        // UTF-8 form encoding, so a space becomes "+" and "a/b" becomes "a%2Fb".
        return urlEncoded ? URLEncoder.encode(s, StandardCharsets.UTF_8) : s;
    }

    public IMRequest getRequest() {
        return m_request;
    }

    public int getPage() {
        return m_page;
    }

    public void setPageDirectly(int page) {
        m_page = page;
    }

    public int getPageSize() {
        return m_pageSize;
    }

    public void setPageSize(int pageSize) {
        m_pageSize = pageSize;
    }

    public String getSort() {
        return m_sort;
    }

    public String getFields() {
        return m_fields;
    }

    public String getFolderName(boolean urlEncoded) {
        return encode(m_folder, urlEncoded);
    }

    /** Whether the list is a folder's. */
    public boolean isFolder() {
        return !m_folder.isEmpty();
    }

    public String getWorkstationID() {
        return m_workstationID;
    }

    public String getListName(boolean urlEncoded) {
        return encode(m_listName, urlEncoded);
    }

    /** "" or "&&CompoundList=" and the lists, one a line, URL-encoded. */
    public String getCompoundListsAsParams() {
        return m_compoundLists.isEmpty() ? "" : "&&CompoundList=" + encode(m_compoundLists, true);
    }

    public boolean isPrefetch() {
        return m_prefetch;
    }

    public boolean isChangedFirst() {
        return m_changedFirst;
    }

    public boolean isLocalOnly() {
        return m_localOnly;
    }

    /** Whether orderings beyond the sort (changed-first) apply. */
    public boolean isExtraOrderingEnabled() {
        return m_extraOrdering;
    }

    public int getRowLimit() {
        return m_rowLimit;
    }

    public Result.ExpandMode getExpMode() {
        return m_expMode;
    }

    /** The last row of the previous page, for incremental paging; null when paging by offset. */
    public DBLDSWrapperSqlResult.IncrementalContext getIncrementalContext() {
        return m_incremental;
    }
}
