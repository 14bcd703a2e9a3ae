/*
 * Builds, runs and reads a paged SQL query over a layout's tables for one session's user.
 * createQuery assembles the select list, the where clause (deleted studies out, folder access
 * through @regid, keyset paging, an added clause) and the order. It gathers the tables these need
 * for FROM and records unknown fields as errors, which leave m_selectQuery null. generateResult
 * runs the query, then a count without the limit. next, reset and the getValue methods walk the
 * rows, reading either the live result set or, after fillRecord, a record keyed by field.
 * m_queryParams is filled during assembly and bound in order when either query runs.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A result over the tables of a layout (DBLayoutDataSource), queried on MariaDB:
 * SELECT fields FROM tables WHERE restrictions GROUP BY ... ORDER BY sort LIMIT page.
 */
public abstract class DBLDSWrapperSqlResult implements Result {
    public static final String RESULTLOGCFGFILE = "resultlog.cfg";

    /** The sort values of a row, to page on from it: m_order holds "changedFirst" and sort terms, m_values the values by name and colid. */
    public static class IncrementalContext {
        public final List<String> m_order = new ArrayList<String>();
        public final Properties m_values = new Properties();

        /**
         * Puts name at the front of the order and stores its value under the same name.
         */
        public void addFirst(String name, String value) {
            m_order.add(0, name);
            m_values.setProperty(name, value);
        }

        /** The request parameters that WorklistTableParams reads back. */
        public String toParams() {
            // The order is comma-joined into inc_order, and each value becomes inc.<name>=<value>,
            // all URL-encoded; e.g. a value STAT=done adds "&inc.STAT=done".
            StringBuilder params = new StringBuilder("inc_order=" + URLEncoder.encode(String.join(",", m_order), StandardCharsets.UTF_8));
            for (String name : m_values.stringPropertyNames()) {
                params.append("&inc.").append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(m_values.getProperty(name), StandardCharsets.UTF_8));
            }
            return params.toString();
        }
    }

    protected final TableDescriptor m_descriptor;
    protected final WorklistTableParams m_tableParams;
    protected final DBLayoutDataSource m_dataSource;
    protected final IMBaseFieldManager m_fieldManager = IMBaseFieldManager.DEFAULTFIELDMANAGER;
    protected final IMBaseFieldManager m_sqlFilter = m_fieldManager;
    /**
     * SYUI is selected in any case, because selectedColids adds it again even when a subclass
     * replaces this array.
     */
    protected String[] m_requiredFields = new String[] {"SYUI"};
    /**
     * The table's configured fields from the comma list, part of every select and mutable for
     * subclasses.
     */
    protected final List<String> m_refreshingFields;
    protected Result.ExpandMode m_expMode = Result.ExpandMode.EXP_NONE;
    protected String m_recordSource;
    protected QueryPart m_addToWhereClause;
    protected boolean m_priorityFirst;
    protected String m_selectQuery;
    protected String m_countQuery;
    /**
     * Replaced by each createQuery; a nonempty list means m_selectQuery is null.
     */
    protected List<String> m_queryErrors = new ArrayList<String>();
    /**
     * Values for the ? placeholders, in the order the where clause appends them; cleared at the
     * start of each createQuery.
     */
    protected final List<String> m_queryParams = new ArrayList<String>();
    /**
     * Stays -1 until a count query succeeds.
     */
    protected int m_numOfResult = -1;
    protected boolean m_hasResult;
    protected ResultSet m_rs;
    protected int m_rowNum;
    /**
     * When set by fillRecord, takes precedence over m_rs for value reads; moving or resetting the
     * cursor clears it.
     */
    private Map<String, List<String>> m_record;

    protected DBLDSWrapperSqlResult(TableDescriptor table, DBLayoutDataSource dataSource) {
        m_descriptor = table;
        m_tableParams = table.getTableParams();
        m_dataSource = dataSource;
        m_refreshingFields = new ArrayList<String>(Arrays.asList(getFields(m_tableParams.getFields())));
    }

    protected String[] getFields(String fields) {
        // Empty pieces are dropped, e.g. " A, ,B " gives ["A","B"].
        return Arrays.stream(fields.split(",")).map(String::trim).filter(f -> !f.isEmpty()).toArray(String[]::new);
    }

    // ---- query assembly

    protected void createQuery() {
        createQuery(false);
    }

    /** @param reverse whether the rows come in the opposite order of the sort */
    protected void createQuery(boolean reverse) {
        // Cleared first because createWhereClauseQP appends the incremental clause's values
        // afresh.
        m_queryParams.clear();
        QueryPart select = createSelectClause();
        QueryPart where = createWhereClauseQP();
        // reverse flips every term's direction, so the rows come back in the opposite order of the
        // same sort.
        QueryPart order = createOrderPart(getSortWithExtras(m_tableParams.getSort()), !reverse);
        List<String> tables = new ArrayList<String>();
        // The study table always comes first; createFromClause uses the list only to check for the
        // cache table.
        addTable(tables, DBLayoutFactory.studyTable);
        addTables(tables, select.m_neededTables);
        addTables(tables, where.m_neededTables);
        addTables(tables, order.m_neededTables);
        m_queryErrors = new ArrayList<String>(select.m_errorMessages);
        m_queryErrors.addAll(where.m_errorMessages);
        m_queryErrors.addAll(order.m_errorMessages);
        // Any unknown field cancels the whole query, and runQuery then throws with these messages.
        if (!m_queryErrors.isEmpty()) {
            m_selectQuery = null;
            return;
        }
        String from = createFromClause(tables);
        // Each part starts with its separator: where terms with " AND", order terms with a comma
        // that substring(1) drops, e.g. ",A,B DESC" becomes " ORDER BY A,B DESC".
        m_selectQuery = "SELECT " + select.m_queryPart + " FROM " + from + " WHERE 1=1" + where.m_queryPart
                + createGroupByClause() + (order.m_queryPart.isEmpty() ? "" : " ORDER BY " + order.m_queryPart.substring(1))
                + createLimitClause();
        // Same FROM and WHERE without order or limit, counting distinct STYIUID values. It binds
        // the same m_queryParams, which fits because only the where part adds placeholders.
        m_countQuery = "SELECT COUNT(DISTINCT STYIUID) FROM " + from + " WHERE 1=1" + where.m_queryPart;
    }

    /** The required fields, the table's fields and the sort's fields. */
    protected QueryPart createSelectClause() {
        Set<String> colids = selectedColids();
        StringBuilder select = new StringBuilder();
        Set<String> tables = new HashSet<String>();
        List<String> errors = new ArrayList<String>();
        for (String colid : colids) {
            // A calculated field is selected as an expression aliased to its colid; its
            // dependencies' tables join the FROM.
            if (IMBaseFieldManager.staticIsCalculated(colid)) {
                QueryPart calc = getCalcQueryPart(colid);
                tables.addAll(calc.m_neededTables);
                select.append(getCalcSelClausePart(colid));
            }
            else if (m_fieldManager.getDbName(colid) == null) {
                errors.add("Unknown field: " + colid);
            }
            else {
                tables.add(m_dataSource.getTableFor(colid));
                // Each field adds a leading comma, which the substring(1) below removes once.
                select.append(",").append(m_fieldManager.getDbName(colid));
            }
        }
        return new QueryPart(select.substring(1), tables, errors);
    }

    protected QueryPart getCalcQueryPart(String colid) {
        Set<String> tables = new HashSet<String>();
        for (String dep : IMBaseFieldManager.staticGetDependingColids(colid)) {
            tables.add(m_dataSource.getTableFor(dep));
        }
        // The expression is the field's DB name from the static field manager, without any table
        // prefix.
        return new QueryPart(getSqlform("", colid), tables);
    }

    protected String getCalcSelClausePart(String colid) {
        // E.g. ",<expression> AS colid", so readValue can fetch it by colid.
        return "," + getCalcQueryPart(colid).m_queryPart + " AS " + colid;
    }

    /** The SQL of a field, its columns prefixed by tableColid ("" or "table."). */
    protected String getSqlform(String tableColid, String colid) {
        // Only the first column gets the prefix, e.g. "T." with "X,Y" gives "T.X,Y";
        // getIncrementalClauseFrom adds the prefix to the rest.
        return tableColid + IMBaseFieldManager.staticGetDbName(colid);
    }

    /** Deleted studies are left out, and so are the folders that the user may not see; then the incremental and added clauses. */
    protected QueryPart createWhereClauseQP() {
        QueryPart restriction = createGlobRestrClause(0, m_dataSource.getSession().regID);
        // Deleted studies are excluded before any other restriction.
        StringBuilder where = new StringBuilder(" AND Dcstudy_D != 'yes'").append(restriction.m_queryPart);
        Set<String> tables = new HashSet<String>(restriction.m_neededTables);
        IncrementalContext incremental = m_tableParams.getIncrementalContext();
        // Keyset paging applies only when the context has at least one term.
        if (incremental != null && !incremental.m_order.isEmpty()) {
            where.append(getIncrementalClauseFrom(0, incremental));
            for (String colid : getIncrementalFields()) {
                tables.add(m_dataSource.getTableFor(colid));
            }
        }
        if (m_addToWhereClause != null) {
            where.append(m_addToWhereClause.m_queryPart);
            tables.addAll(m_addToWhereClause.m_neededTables);
        }
        // Only the folder restriction can report errors here; the incremental and added clauses
        // add none.
        return new QueryPart(where.toString(), tables, restriction.m_errorMessages);
    }

    /** Only the folders that folderaccess lists for the user; the user travels as the SQL variable @regid. */
    protected QueryPart createGlobRestrClause(int level, String user) {
        // The SET runs on this thread's connection from IMEnv.getDB, which runQuery also uses, so
        // @regid is set when the select runs on the same thread.
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SET @regid=?")) {
            ps.setString(1, user);
            ps.execute();
        }
        catch (SQLException se) {
            // On failure the clause matches no row, and the error stops the query in createQuery.
            return new QueryPart(" AND 1=2", new HashSet<String>(), new ArrayList<String>(Arrays.asList(se.toString())));
        }
        return new QueryPart(" AND FOLDER IN (SELECT FOLDER FROM folderaccess WHERE USERID=@regid)");
    }

    protected String createGroupByClause() {
        return "";
    }

    /** ",col1, col2 DESC, ...": each term's direction, turned round when asc is false. */
    protected QueryPart createOrderPart(String[] sortFields, boolean asc) {
        StringBuilder order = new StringBuilder();
        Set<String> tables = new HashSet<String>();
        List<String> errors = new ArrayList<String>();
        for (String term : sortFields) {
            // substring(2) drops the two-character direction prefix.
            String colid = term.substring(2);
            // A term starting with 'a' sorts ascending when asc is true and descending when it is
            // false; any other term does the opposite.
            String dir = term.startsWith("a") == asc ? "" : " DESC";
            if (IMBaseFieldManager.staticIsCalculated(colid)) {
                QueryPart calc = getCalcQueryPart(colid);
                tables.addAll(calc.m_neededTables);
                order.append(",").append(calc.m_queryPart).append(dir);
            }
            else if (m_fieldManager.getDbName(colid) == null) {
                errors.add("Unknown sort field: " + colid);
            }
            else {
                tables.add(m_dataSource.getTableFor(colid));
                // A field stored in two columns sorts by each of them in the same direction.
                for (String column : m_fieldManager.getDbName(colid).split(",")) {
                    order.append(",").append(column).append(dir);
                }
            }
        }
        return new QueryPart(order.toString(), tables, errors);
    }

    public String[] getExtraSorts() {
        return new String[0];
    }

    /** The sort terms, then each extra sort whose field the sort doesn't name. */
    protected String[] getSortWithExtras(String sort) {
        List<String> terms = new ArrayList<String>(Arrays.asList(getFields(sort)));
        Set<String> colids = new HashSet<String>();
        for (String term : terms) {
            colids.add(term.substring(2));
        }
        for (String extra : getExtraSorts()) {
            // add returns false for a field already sorted on, so an extra never repeats a sort
            // field.
            if (colids.add(extra.substring(2))) {
                terms.add(extra);
            }
        }
        return terms.toArray(new String[0]);
    }

    protected String createLimitClause() {
        int pageSize = m_tableParams.getPageSize();
        // Keyset paging already starts after the context's row, so only the limit applies.
        // Otherwise page N starts at (N-1)*pageSize, e.g. page 3 with 25 rows per page gives
        // OFFSET 50.
        if (m_tableParams.getIncrementalContext() != null) {
            return " LIMIT " + pageSize;
        }
        return " LIMIT " + pageSize + " OFFSET " + (m_tableParams.getPage() - 1) * pageSize;
    }

    protected void addTable(List<String> tables, String table) {
        // Keeps the first position and no duplicates.
        if (!tables.contains(table)) {
            tables.add(table);
        }
    }

    protected void addTables(List<String> tables, Set<String> more) {
        for (String table : more) {
            addTable(tables, table);
        }
    }

    /** The study table, and the cache table joined to it when needed. */
    protected String createFromClause(List<String> tables) {
        StringBuilder from = new StringBuilder(DBLayoutFactory.studyTable);
        // The cache table is LEFT JOINed, so studies without a cache row stay in the result.
        if (tables.contains(DBLayoutFactory.cacheTable)) {
            from.append(" LEFT JOIN ").append(DBLayoutFactory.cacheTable).append(" ON CACHEIUID=STYIUID");
        }
        return from.toString();
    }

    /**
     * Replaces any earlier part; it takes effect at the next createQuery.
     */
    public void addToWhereClause(QueryPart part) {
        m_addToWhereClause = part;
    }

    // ---- incremental (keyset) paging

    /** The fields of the sort. */
    protected Set<String> getIncrementalFields() {
        // Keeps the sort's order and drops repeated fields.
        Set<String> fields = new LinkedHashSet<String>();
        for (String term : getSortWithExtras(m_tableParams.getSort())) {
            fields.add(term.substring(2));
        }
        return fields;
    }

    /** The fields outside the study table, which the incremental clause names with their table. */
    protected Set<String> getFields2BQualified() {
        Set<String> fields = new HashSet<String>();
        for (String colid : getIncrementalFields()) {
            // Fields outside the study table get their table name in the incremental clause, so a
            // column name shared with the study table is not ambiguous.
            if (!DBLayoutFactory.studyTable.equals(m_dataSource.getTableFor(colid))) {
                fields.add(colid);
            }
        }
        return fields;
    }

    /** The current row's sort values. */
    public IncrementalContext getIncrementalContext() {
        // A term whose current value is null gets no entry in m_values, which
        // getIncrementalClauseFrom reads as a NULL position.
        IncrementalContext context = new IncrementalContext();
        for (String term : getSortWithExtras(m_tableParams.getSort())) {
            context.m_order.add(term);
            String value = getValue(term.substring(2));
            if (value != null) {
                context.m_values.setProperty(term.substring(2), value);
            }
        }
        return context;
    }

    /** The rows after the context's row in the order of its terms from ix on; NULL sorts first. */
    protected String getIncrementalClauseFrom(int ix, IncrementalContext context) {
        // E.g. ascending terms A then B with values a and b give " AND (A>? OR A=? AND B>?)",
        // binding a, a, b.
        String term = context.m_order.get(ix);
        boolean asc = term.startsWith("a");
        String colid = term.substring(2);
        String value = context.m_values.getProperty(colid);
        String table = getFields2BQualified().contains(colid) ? m_dataSource.getTableFor(colid) + "." : "";
        String sqlform = getSqlform(table, colid);
        // A two-column field is compared as one string, e.g. "T.X,Y" becomes
        // "CONCAT(T.X,'_',T.Y)", matching readValue's "x_y" form.
        if (sqlform.contains(",")) {
            sqlform = "CONCAT(" + sqlform.replace(",", ",'_'," + table) + ")";
        }
        boolean last = ix == context.m_order.size() - 1;
        // For a NULL value: ascending, non-NULL rows follow and NULL rows are decided by the later
        // terms. Descending, only NULL rows can follow, and as the last term none can.
        if (value == null) {
            String rest = last ? "" : getIncrementalClauseFrom(ix + 1, context);
            return asc ? " AND (" + sqlform + " IS NOT NULL OR " + sqlform + " IS NULL" + rest + ")"
                       : " AND " + sqlform + " IS NULL" + (last ? " AND 1=2" : rest);
        }
        m_queryParams.add(value);
        // Descending, the rows after have lower values or NULL, which sorts last in descending
        // order.
        String after = asc ? sqlform + ">?" : "(" + sqlform + "<? OR " + sqlform + " IS NULL)";
        if (last) {
            return " AND " + after;
        }
        // The value is bound a second time for the "=?" placeholder of the tie.
        m_queryParams.add(value);
        return " AND (" + after + " OR " + sqlform + "=?" + getIncrementalClauseFrom(ix + 1, context) + ")";
    }

    // ---- running and reading

    protected void runQuery() throws SQLException, IMException {
        if (m_selectQuery == null) {
            throw new IMException("No query: " + m_queryErrors);
        }
        // Scrollable so reset can return to the first row.
        PreparedStatement ps = IMEnv.getDB().prepareStatement(m_selectQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        for (int i = 0; i < m_queryParams.size(); i++) {
            ps.setString(i + 1, m_queryParams.get(i));
        }
        m_rs = ps.executeQuery();
        // The row number counts rows read by nextRow from this result set.
        m_rowNum = 0;
        m_record = null;
    }

    /** Counts the rows of the query without its page limit into m_numOfResult. */
    protected boolean runCountQuery() {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(m_countQuery)) {
            for (int i = 0; i < m_queryParams.size(); i++) {
                ps.setString(i + 1, m_queryParams.get(i));
            }
            ResultSet rs = ps.executeQuery();
            // COUNT answers exactly one row, so this next() needs no check.
            rs.next();
            m_numOfResult = rs.getInt(1);
            return true;
        }
        catch (SQLException se) {
            Helper.DEBUG("count query " + m_countQuery + " caused " + Helper.throwable2String(se));
            return false;
        }
    }

    public boolean generateResult() {
        createQuery();
        try {
            runQuery();
        }
        catch (SQLException | IMException e) {
            Helper.DEBUG("query " + m_selectQuery + " caused " + Helper.throwable2String(e));
            return false;
        }
        // A failed count leaves the rows readable but makes the result false.
        m_hasResult = runCountQuery();
        return m_hasResult;
    }

    /** The number of rows of the whole result, over all pages. */
    public int countAll() {
        // -1 when no count has succeeded.
        return m_numOfResult;
    }

    public boolean next() {
        return nextRow();
    }

    protected boolean nextRow() {
        // Clears the record so values come from the new row.
        m_record = null;
        try {
            if (m_rs != null && m_rs.next()) {
                m_rowNum++;
                return true;
            }
        }
        catch (SQLException se) {
            Helper.DEBUG(Helper.throwable2String(se));
        }
        return false;
    }

    public boolean reset() {
        m_record = null;
        if (m_rs == null) {
            return false;
        }
        try {
            // beforeFirst works because runQuery opened a scroll-insensitive result set.
            m_rs.beforeFirst();
            m_rowNum = 0;
            return true;
        }
        catch (SQLException e) {
            return false;
        }
    }

    /** Reads the rows with these IDs as the current record; with multiValue each field holds all rows' values, else the first row's. */
    protected void fillRecord(List<String> ids, boolean multiValue) {
        // Keeps the select list and FROM but replaces everything from WHERE 1=1 on (filters,
        // order, limit) with an ID list, one placeholder per ID; e.g. 3 IDs give "WHERE STYIUID IN
        // (?,?,?)". With no IDs the IN list is empty.
        String query = m_selectQuery.replaceFirst(" WHERE 1=1.*$", " WHERE STYIUID IN (" + String.join(",", ids.stream().map(id -> "?").toArray(String[]::new)) + ")");
        Map<String, List<String>> record = new HashMap<String, List<String>>();
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(query)) {
            for (int i = 0; i < ids.size(); i++) {
                ps.setString(i + 1, ids.get(i));
            }
            ResultSet rs = ps.executeQuery();
            Set<String> colids = selectedColids();
            // Without multiValue the loop stops after the first row has filled the record.
            while (rs.next() && (multiValue || record.isEmpty())) {
                for (String colid : colids) {
                    record.computeIfAbsent(colid, c -> new ArrayList<String>()).add(readValue(rs, colid));
                }
            }
        }
        catch (SQLException se) {
            Helper.DEBUG("query " + query + " caused " + Helper.throwable2String(se));
        }
        // Set even after an SQL error, so later reads use this possibly empty record instead of
        // m_rs.
        m_record = record;
    }

    private Set<String> selectedColids() {
        // Required fields, SYUI, refreshing fields, then sort fields, without repeats;
        // createSelectClause and fillRecord both use this set.
        Set<String> colids = new LinkedHashSet<String>(Arrays.asList(m_requiredFields));
        colids.add("SYUI");
        colids.addAll(m_refreshingFields);
        colids.addAll(getIncrementalFields());
        return colids;
    }

    private String readValue(ResultSet rs, String colid) throws SQLException {
        if (IMBaseFieldManager.staticIsCalculated(colid)) {
            // Calculated fields are read by their alias from getCalcSelClausePart.
            return rs.getString(colid);
        }
        String[] columns = m_fieldManager.getDbName(colid).split(",");
        String value = rs.getString(columns[0]);
        // Two columns are joined with '_', e.g. "12" and "3" give "12_3"; a null first column
        // gives null.
        return columns.length == 2 && value != null ? value + "_" + rs.getString(columns[1]) : value;
    }

    /** The current row's values of the field, NULLs left out; null when it has none or the query doesn't read it. */
    protected String[] getFieldValues(String colid) {
        List<String> values = m_record != null ? m_record.get(colid) : null;
        // Without a record, the value is read from the cursor's current row, only for fields the
        // manager knows; before the first next the read fails and null is returned.
        if (m_record == null && m_rs != null && (m_fieldManager.getDbName(colid) != null || IMBaseFieldManager.staticIsCalculated(colid))) {
            try {
                values = Arrays.asList(readValue(m_rs, colid));
            }
            catch (SQLException se) {
                return null;
            }
        }
        // NULL values are dropped, and nothing left means null.
        String[] result = values == null ? new String[0] : values.stream().filter(v -> v != null).toArray(String[]::new);
        return result.length == 0 ? null : result;
    }

    protected String getFieldValue(String colid, String def) {
        String[] values = getFieldValues(colid);
        // def is used when the field has no non-NULL value.
        return values == null ? def : values[0];
    }

    public String getValue(String colid) {
        return getValue(colid, null);
    }

    public String getValue(String colid, String def) {
        return getFieldValue(colid, def);
    }

    /** The field and value of the status-first ordering: rows whose STAT has the value and whose PRST is below the limit. */
    protected String[] getStatFirstParameters() {
        return new String[] {"STAT", "PRST", "1", "1"};
    }
}
