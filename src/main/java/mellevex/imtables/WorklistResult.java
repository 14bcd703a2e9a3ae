/*
 * Builds and runs the SQL for a worklist of studies over the "pacsStudy" layout data source,
 * adding worklist clauses to the inherited query builder: a prefetch select with group-by, an
 * update mode that refreshes only the rows named by "id_" request parameters, local-only and
 * folder filters, and a changed-first sort term. generateResult calls createQuery, runs the select
 * and the count query, and logs very large results to syslog; nextRow and countAll then cap the
 * rows at the configured row limit. Neighbour lookup either scans the open result set
 * (findRowByID) or runs two one-row queries filtered by the reference row's sort values,
 * overriding page and page size for the duration. expandRow fetches prior or relevant rows for the
 * current row through PriorToolbox and wraps each as a SingleRowResult with its own access flag.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.ExpandableResult;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.IMMultiValProperties;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Result set class for study worklist
 */
public class WorklistResult extends DBLDSWrapperNatSqlResult implements ExpandableResult, Limited {
    /**
     * When prefetch is on, expandRow uses these colids in place of the fields from the table
     * params.
     */
    private static final String[] PREFETCH_COLIDS = new String[] {
            "SYUI", "PNAM", "N___", "MODY"};
    /**
     * m_firstRow is the value m_rowCounter restarts from after generateResult and after a
     * successful reset.
     */
    int m_firstRow, m_countRows;
    /**
     * Counts rows accepted by nextRow, so it can be compared against m_rowLimit.
     */
    int m_rowCounter;
    /**
     * -1 means no limit; initWorklistResult overwrites it from the table params. countAll ignores
     * any negative value, and nextRow ignores any value below 1.
     */
    int m_rowLimit = -1;
    /**
     * Switches the select and group-by clauses, the expansion field list, and turns off the
     * local-only filter in createWhereClauseQP.
     */
    boolean m_prefetch;
    /**
     * Enables the changed-first ordering, incremental clause and context key, but only while the
     * table params also report extra ordering as enabled.
     */
    boolean m_changedFirst;
    /**
     * Adds a filter on the workstation-specific LOAD expression, unless prefetch overrides it.
     */
    boolean m_bLocalOnly;
    /**
     * When true, createLimitClause returns no LIMIT, so every matching row is fetched.
     */
    boolean m_listWholeTable;

    /**
     * Columns always selected in update mode, joined with the refreshing fields;
     * ignoreRequiredFields replaces the reference and leaves this shared static array untouched.
     */
    static final String[] wlrRequiredFields = new String[]{"PNAM","DATE","SYUI","SSUI","STAT","PRST","NIMG","NIST","CHGD","NSRC","SONR","STDE"};

    /// Use this access type for queries that are shared/global - not related to a specific user
    private boolean isGlobal = false;

    /**
     * When true, createWhereClauseQP leaves out the FOLDER restriction.
     */
    public void setGlobal(boolean isGlobal) {
        this.isGlobal = isGlobal;
    }

    /**
     * Assigns a new empty array, so the update-mode select lists only the refreshing fields and
     * the shared static default is never modified.
     */
    public void ignoreRequiredFields() {
        m_requiredFields = new String[0];
    }

    /**
     * Runs at the end of the main constructor, after super has set m_tableParams. "LOCAL" is the
     * record source expandRow uses when an expanded row has no RSRC value.
     */
    private void initWorklistResult(boolean listWholeTable) {
        m_requiredFields = wlrRequiredFields;
        m_expMode = m_tableParams.getExpMode();
        m_prefetch = m_tableParams.isPrefetch();
        m_changedFirst = m_tableParams.isChangedFirst();
        m_bLocalOnly = m_tableParams.isLocalOnly();
        m_rowLimit = m_tableParams.getRowLimit();
        m_listWholeTable = listWholeTable;
        m_recordSource = "LOCAL";
    }

    private static DBLayoutDataSource createDataSource(IMSession session) {
        // Every constructor path ends in this data source, so all queries run against the
        // "pacsStudy" layout.
        return DBLayoutFactory.getDefaultDBLDS(session, "pacsStudy");
    }

    /**
     * Lists the whole table when the descriptor is updating and always enables size logging.
     */
    public WorklistResult(IMSession session, TableDescriptor table) {
        this(session, table, table.isUpdating(), true);
    }

    /**
     * Binds the params to a descriptor for the "/cases/index.jsp" page, for callers that pass
     * params only.
     */
    private static TableDescriptor createDefaultTableDescriptor(WorklistTableParams wlrtp) {
        TableDescriptor table = new TableDescriptor("/cases/index.jsp");
        table.setTableParams(wlrtp);
        return table;
    }

    public WorklistResult(IMSession session, WorklistTableParams wlrtp) {
        this(session, createDefaultTableDescriptor(wlrtp));
    }

    public WorklistResult(IMSession session, WorklistTableParams wlrtp, boolean listWholeTable, boolean withSizeLog) {
        this(session, createDefaultTableDescriptor(wlrtp), listWholeTable, withSizeLog);
    }

    public WorklistResult(IMSession session, TableDescriptor table,boolean listWholeTable, boolean withSizeLog) {
        // The third argument to super is 2 for an updating descriptor and 1 otherwise.
        super(table, createDataSource(session),
                table.isUpdating() ? 2 : 1,
                true, withSizeLog);
        // Must follow super, since it reads m_tableParams, which the parent constructor sets.
        initWorklistResult(listWholeTable);
    }

    /**
     * Caps the inherited total at the row limit; for example, a limit of 100 and a total of 250
     * returns 100, while a limit of -1 returns 250.
     */
    public int countAll() {
        if (m_rowLimit < 0) {
            return super.countAll();
        }
        else {
            return Math.min(m_rowLimit,super.countAll());
        }
    }

    protected QueryPart createSelectClause() {
        // Prefetch selects a fixed column set from the study table only; createGroupByClause pairs
        // it with "group by STYIUID" so each study yields one row.
        if (m_prefetch) {
            Set <String> neededTables = new HashSet<String>();
            neededTables.add (DBLayoutFactory.studyTable);
            return new QueryPart ("STYIUID, SRCSTUDY,PNAME,MODALITY," +
                    "NUMOFIMG as N", neededTables);
        }
        else if (m_descriptor.isUpdating()) {
            Set <String> neededTables = new HashSet<String>();
            StringBuilder selectClause = new StringBuilder();

            Helper.DEBUG("refreshingFields="+m_refreshingFields);
            Set<String> toRefresh = new HashSet<String>();
            // A set removes colids that are both required and refreshing, but it also leaves the
            // column order unspecified.
            toRefresh.addAll(Arrays.asList(m_requiredFields));
            toRefresh.addAll(m_refreshingFields);

            for (String c : toRefresh) {
                // A calculated colid has no single column, so the tables of each colid it depends
                // on are joined.
                if (IMBaseFieldManager.staticIsCalculated(c)) {
                    for (String dep : IMBaseFieldManager.staticGetDependingColids(c)) {
                        neededTables.add(m_dataSource.getTableFor(dep));
                    }
                    selectClause.append(getCalcSelClausePart(c));
                }
                else {
                    neededTables.add(m_dataSource.getTableFor(c));
                    // Each plain column is written with a leading comma, which the return
                    // statement strips.
                    selectClause.append("," + IMBaseFieldManager.DEFAULTFIELDMANAGER.getDbName(c));
                }
            }
            // Drops the first character of the built list, which is the comma written before the
            // first entry.
            return new QueryPart(selectClause.substring(1),neededTables);
        }
        else {
            return super.createSelectClause();
        }
    }

    protected String createGroupByClause() {
        // Matches the prefetch select so that NUMOFIMG and the other prefetch columns are grouped
        // per study.
        if (m_prefetch) {
            return " group by STYIUID";
        }
        else {
            return "";
        }
    }

    /**
     * The update branch ignores the folder, local-only and extra where parts and filters only by
     * the requested ids.
     */
    protected QueryPart  createWhereClauseQP() {
        // In update mode, only the rows whose ids were passed are queried.
        if (m_descriptor != null && m_descriptor.isUpdating()) {

            //refresh only those lines, whose id is among the passed parameters
            IMRequest req = m_tableParams.getRequest();
            StringBuilder whereClause = new StringBuilder(
                    " AND Dcstudy_D != 'yes' AND STYIUID IN (");
            boolean firstElem = true;
            Enumeration<String> parEnum = req.getParameterNames();
            while (parEnum.hasMoreElements()) {
                String paramName = parEnum.nextElement();
                // Only request parameters named "id_" plus an id are used; for example, "id_1.2.3"
                // contributes '1.2.3'.
                if (!paramName.startsWith("id_"))
                    continue;
                // Backslashes and single quotes are doubled before quoting, so id_O'Neil becomes
                // 'O''Neil'.
                whereClause.append((firstElem ? "" : ", ") +
                        "'" + paramName.substring(3).replace("\\", "\\\\").replace("'", "''") + "'");
                firstElem = false;
            }
            // With no id parameters an always-false condition is returned, so no rows come back
            // and no empty "IN ()" list is sent.
            if (firstElem) return new QueryPart(" AND 1=2");

            whereClause.append(")");
            return new QueryPart(whereClause.toString());
        }

        // The extra where part is held back while super builds its clause and then restored, so it
        // is appended once, at the end, after the local-only and folder filters.
        QueryPart addToIgnore = this.m_addToWhereClause;
        this.m_addToWhereClause = null;
        QueryPart resultQP = super.createWhereClauseQP();
        this.m_addToWhereClause = addToIgnore;

        StringBuilder whereClause = new StringBuilder (resultQP.m_queryPart);
        Set<String> whereNeededTables = new HashSet<String>();
        whereNeededTables.addAll (resultQP.m_neededTables);
        // if prefetch is enabled, the results MUST be visible
        boolean isLocalOnly = m_bLocalOnly;
        if (m_prefetch)
            isLocalOnly = false;
        if (isLocalOnly) {
            // Through getSqlform this compares IF(WSID=current workstation, LOADED, 0) with zero,
            // so only rows loaded on this workstation pass; the cache table is joined for it.
            whereClause.append(" AND " + getSqlform("", "LOAD") + ">0");
            whereNeededTables.add(DBLayoutFactory.cacheTable);
        }

        if (!isGlobal) {
            // Restricts rows to the folder named by the table params unless setGlobal(true) was
            // called.
            whereClause.append(" AND FOLDER='" +
                    m_tableParams.getFolderName(false)
                    + "'");
        }

        // Set by getNeighbourRowsByValues, among others, to add its order filter to the query.
        if (m_addToWhereClause != null) {
            whereNeededTables.addAll(m_addToWhereClause.m_neededTables);
            whereClause.append(m_addToWhereClause.m_queryPart);
        }
        // The error messages from the parent clause are carried over unchanged.
        return new QueryPart(whereClause.toString(), whereNeededTables,
                resultQP.m_errorMessages);
    }

    protected QueryPart createOrderPart(String [] sortFields,boolean asc) {
        String orderStub  = "";

        // The added term is true for rows whose CHGD is 'true' and whose STAT is positive. Sorted
        // DESC when asc, it puts those rows first; for a descending listing it stays ascending,
        // which mirrors the reversed order.
        if (m_changedFirst && m_tableParams.isExtraOrderingEnabled()) {
            String chgdField = m_sqlFilter.getDbName("CHGD");
            String statField = m_sqlFilter.getDbName("STAT");
            orderStub = ",(NOT isnull("+chgdField+") AND "+chgdField+"='true' AND "+statField+">0)"+(asc ? " DESC" : "");
        }

        QueryPart orderQP = super.createOrderPart(sortFields,asc);
        return new QueryPart(orderStub+ orderQP.m_queryPart,orderQP.m_neededTables,orderQP.m_errorMessages);
    }

    /**
     * Builds the "rows after the current one" filter for the changedFirst key that
     * getIncrementalContext puts at the front of the context. Later keys are resolved first by
     * recursion and then combined with the changed test.
     */
    protected String getIncrementalClauseFrom(int ix,IncrementalContext context) {
        String name = context.m_order.get(ix);
        if ("changedFirst".equals(name)) {
            String propValue = context.m_values.getProperty(name);
            boolean last = ix == context.m_order.size()-1;
            String nextPart = "";
            if (!last) {
                // Recursion builds the clause for the remaining keys first, because the changed
                // test has to wrap it.
                nextPart = getIncrementalClauseFrom(ix+1,context);
            }

            Set <String> fieldsToQualify = getFields2BQualified();
            boolean trueChgd = "true".equals(propValue);
            String chgdField = m_sqlFilter.getDbName("CHGD");
            String ct = m_dataSource.getTableFor("CHGD");
            // Column names are qualified with their table only when the join makes them ambiguous.
            if (fieldsToQualify.contains("CHGD")) {
                chgdField = ct+"."+chgdField;
            }
            String statField = m_sqlFilter.getDbName("STAT");
            String st = m_dataSource.getTableFor("STAT");
            if (fieldsToQualify.contains("STAT")) {
                statField = st+"."+statField;
            }

            // This matches rows that are not in the changed group: CHGD other than 'true', or STAT
            // at or below zero.
            String nonChangedClause = chgdField+"!='true' OR "+statField+"<=0";
            if (nextPart.length() == 0) {
                // As the last key, a changed current row puts no restriction on the rows after it,
                // and an unchanged one allows only unchanged rows, because changed rows sort
                // first.
                return trueChgd ? "" : " AND (" + nonChangedClause + ")";
            }
            else {
                if (trueChgd) {
                    // The leading " AND " of the next part is stripped so it can sit inside the
                    // OR; with next part " AND (d>'x')", the result is " AND (c!='true' OR s<=0 OR
                    // (d>'x'))", where c and s are the CHGD and STAT columns.
                    return " AND (" + nonChangedClause + " OR " + nextPart.substring(" AND ".length()) + ")";
                }
                else {
                    // An unchanged current row needs both conditions: rows outside the changed
                    // group that also come later by the remaining keys.
                    return " AND (" + nonChangedClause + ") " + nextPart;
                }
            }
        }
        else {
            return super.getIncrementalClauseFrom(ix,context);
        }
    }

    public DBLDSWrapperSqlResult.IncrementalContext getIncrementalContext() {
        // The parent context holds the current row's values for the plain sort keys; the
        // changed-first flag is put in front of them.
        IncrementalContext res = super.getIncrementalContext();
        if (m_changedFirst && m_tableParams.isExtraOrderingEnabled()) {
            boolean chgdCur = "true".equals(getValue("CHGD"));
            if (chgdCur) {
                try {
                    // The row counts as changed only when STAT also parses to a positive integer.
                    // If parsing fails, the error is logged and the flag stays true.
                    chgdCur = (Integer.parseInt(getValue("STAT"))>0);
                }
                catch (Throwable x) {
                    Helper.ERRORLOG(Helper.toString(x));
                }
            }
            res.addFirst("changedFirst",""+chgdCur);
        }
        return res;
    }

    protected Set <String> getIncrementalFields() {
        // CHGD and STAT are added so that getIncrementalContext can read them from the current
        // row.
        Set <String> ret = super.getIncrementalFields();
        if (m_changedFirst && m_tableParams.isExtraOrderingEnabled()) {
            ret.add("CHGD");
            ret.add("STAT");
        }
        return ret;
    }

    protected String getSqlform(String tableColid,String colid) {
        // LOAD is not a plain column: it evaluates to LOADED only for rows whose WSID matches this
        // workstation and to 0 for all others.
        if ("LOAD".equals(colid)) {
            String wsid = m_tableParams.getWorkstationID();
            /* LOADED only counts for records checked in
             * with the current workstation's wsid
             */
            return "IF(WSID='"+wsid+"',"+tableColid+"LOADED,0)";
        }
        // Any other colid is the table prefix followed by the field manager's database name.
        return tableColid+IMBaseFieldManager.staticGetDbName(colid);
    }

///
// Overriden methods because we do not need limits and offsets
// when doing updates, otherwise missing rows will be retrieved
    ///

    protected String createLimitClause() {
        // A page or page size of zero or below also disables the limit, as do whole-table listing
        // and update mode.
        int page = m_tableParams.getPage();
        int pageSize = m_tableParams.getPageSize();
        if (page <= 0 || pageSize <= 0 || m_listWholeTable || m_descriptor.isUpdating())
            return "";
        else
            return super.createLimitClause();
    }

    private static long getSizeLogThreshold() {
        // The default of 2000 stays when the config key is missing or not numeric. A value of zero
        // or less turns off size logging in generateResult.
        long threshold = 2000;
        try {
            threshold = Long.valueOf(IMEnv.getConfigProperty(RESULTLOGCFGFILE,"sizeThreshold"));
        }
        catch (Throwable x) {
            // keep default
        }
        return threshold;
    }

    public boolean generateResult() {
        // Builds m_selectQuery; when createQuery leaves it null, false is returned without
        // touching the database.
        createQuery();
        // Set to -1 before the count query runs, so the threshold check below sees the count from
        // this run.
        m_numOfResult = -1;
        if (m_selectQuery == null) return false;
        try {
            runQuery();
            // The row counter starts from m_firstRow, so nextRow counts the limit from that point.
            m_rowCounter = m_firstRow;
        }
        catch (SQLException se) {
            Helper.DEBUG("WorklistResult.generateResult",
                    "the query " + m_selectQuery + " throwed " +
                            Helper.throwable2String(se));
            return false;
        }
        catch (IMException ie) {
            // An IMException from runQuery only returns false and is not logged.
            return false;
        }
        // The total used for the threshold check comes from this separate count query, not from
        // the rows fetched.
        boolean res = runCountQuery();
        if (!res) return false;

        long threshold = getSizeLogThreshold();
        // For example, with the default threshold of 2000, a result of 2500 rows is logged and a
        // result of 1500 is not.
        if (threshold > 0 && m_numOfResult > threshold) {
            // log the query!!!
            String userName = m_tableParams.m_user;
            boolean hasCompoundList = m_tableParams.getCompoundListsAsParams().length() > 0;
            String listName = m_tableParams.getListName(false);
            String logString = "The user \"" + userName + "\" requested a WorklistResult with "
                    + m_numOfResult + " records at page: " + Helper.getCallerJsp()
                    + (listName.length() > 0 ? ", ListName="+listName : "")
                    + (hasCompoundList ? ", " + Helper.replace(
                    Helper.URLDecode(m_tableParams.getCompoundListsAsParams().substring(2)),
                    "\n","+") : "")
                    + ", Query was: " + m_selectQuery;
            Syslog log = new Syslog("WorklistResult.java",0,
                    IMEnvBase.getEnv("LOG_FACILITY"));
            // Priority 6 is the syslog informational level.
            log.syslog(6,logString);
        }
        // Set only when the query and the count both succeeded.
        m_hasResult = true;
        return true;
    }

    protected boolean nextRow() {
        // The counter is incremented only when super advanced. With m_firstRow 0 and a limit of 2,
        // the third advance gives 3, which is above 2, so the row is refused.
        return super.nextRow() &&
                (m_rowLimit < 1 || ++m_rowCounter <= m_rowLimit);
    }

    public boolean reset() {
        boolean b = super.reset();
        // The counter is restored only when the parent reset succeeded.
        if (b) m_rowCounter = m_firstRow;
        return b;
    }

    // moves to the row which has the passed SYUI value
    // returns the iuids of the previous and next study
    public String[] findRowByID(String id) {
        // Scans the current result set for the id in the STYIUID column. Each slot of the returned
        // pair stays null when the match is the first or the last row. Null is returned when there
        // is no result set, no match, or an SQL error.
        if (m_rs == null) return null;
        // Rewinds through reset so the scan can begin at the start of the result set.
        reset();

        String[] prevNextIDs = new String[]{null,null};
        boolean match = false;
        try {
            while (m_rs.next()) {
                String actId = m_rs.getString("STYIUID");
                if (id.equals(actId)) {
                    match = true;
                }
                else if (!match) { // it is the ID before the proper one, write it up
                    prevNextIDs[0] = actId;
                }
                else {
                    prevNextIDs[1] = actId;
                    // The scan stops on the row after the match, so the cursor is left there and
                    // not on the match.
                    break;
                }
            }
            if (!match) return null;
        }
        catch (SQLException se) {
            Helper.DEBUG("WorklistResult.findRowByID", Helper.throwable2String(se));
            return null;
        }
        // fill the record for reading
        fillRecord(Arrays.asList(id), false);
        return prevNextIDs;
    }
// this function gets the values coming from IDs in this query
    protected String getFieldValue(String field,String def) {
        // Joins multiple values with backslashes; for example, ["a","b"] gives "a\b", null gives
        // def, and an empty array gives "".
        String[] ifields = getFieldValues(field);
        if (ifields == null) return def;
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < ifields.length; i++) {
            res.append("\\"+ifields[i]);
        }
        // cut the initial \ or empty string
        if (res.length() > 0) {
            return res.substring(1);
        }
        else {
            return "";
        }
    }

    /**
     * Reads a raw column label from the current row of m_rs, such as the "N" alias in the prefetch
     * select. An SQLException, for example for a column that is not selected, gives def.
     */
    public String getPrefetchFieldValue(String colid, String def) {
        if (m_rs == null) return def;

        String resStr = null;
        try {
            resStr = m_rs.getString(colid);
        }
        catch (SQLException se) {
            // resStr is already null
        }
        if (resStr == null) return def;
        return resStr;
    }

    public String getPrefetchFieldValue(String colid) {
        return getPrefetchFieldValue(colid, null);
    }

    public boolean isInAccessList(String id) {
        // Runs a separate query joining the study table with the global restriction clause for the
        // session's registration; any returned row means the id is accessible.
        if (id == null) return false;

        StringBuilder whereClause = new StringBuilder(" WHERE STYIUID=?");
        List <String> tableList = new ArrayList<String>();
        addTable(tableList, DBLayoutFactory.studyTable);

        // The restriction clause brings its own tables, which are added to the FROM list before
        // the clause is appended.
        QueryPart resClause = createGlobRestrClause(0,m_dataSource.getSession().regID);
        addTables(tableList,resClause.m_neededTables);
        whereClause.append(resClause.m_queryPart);

        String stmt = "SELECT STYIUID from " + createFromClause(tableList) + whereClause;
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(stmt)) {
            // The id is bound as a parameter, not concatenated into the statement.
            ps.setString(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                rs.close();
                return true;
            }
            rs.close();
        }
        catch (SQLException se) {
            Helper.DEBUG("query "+ stmt + " caused " + Helper.throwable2String(se));
            return false;
        }
        return false;
    }
    // use this function if I do not already have a result set with this ID
    public static boolean isInAccessList(IMSession sess, String StyIUID) {
        return isInAccessList(sess, StyIUID, null);
    }
    public static boolean isInAccessList(IMSession sess, String StyIUID, String key) {
        // A valid study key for this session grants access without any database query; otherwise a
        // default WorklistResult for the session's registration performs the check.
        if ((key != null) && (IMKey.checkStudyKey(StyIUID, sess._sid, key))) {
            return true;
        }
        TableDescriptor td = new TableDescriptor();
        WorklistTableParams wlrtp = new WorklistTableParams(sess.regID);
        td.setTableParams(wlrtp);
        WorklistResult wlr = new WorklistResult(sess, td);
        return wlr.isInAccessList(StyIUID);
    }
/** A row is openable unless its STAT value is negative.
*/
    public boolean isOpenable() {
        // A missing STAT defaults to "--", which also starts with "-", so a row without STAT is
        // not openable.
        String stat = getValue("STAT","--");
        return !stat.startsWith("-");
    }

/// Is this a folder row?
    public boolean isFolder() {
        // Only WorklistTableParams can mark a folder; any other params type gives false.
        if (m_tableParams instanceof WorklistTableParams) {
            return ((WorklistTableParams)m_tableParams).isFolder();
        }
        return false;
    }

    public String[] getExtraSorts() {
        // SYUI is a handy tiebreaker
        return new String[]{"a_DATE","a_SYUI"};
    }

    /**
     * Construct a boolean filter expression of those records, which strictly follow/preceed
     * the one with sort values received in the properties object, or if there's a special ascending/descending
     * sort on neither of these, then of those which are/are not on the same 'level' (ie. having
     * the same sort fields' values) and not in any limits.
     *
     * For instance, if the sort string is "a_PNAM,a_DATE,a_SYUI" and there's no 'above/below limit',
     * then the filter string will be like:
     *
     * (PNAM>:PNAM OR PNAM=:PNAM AND (DATE>:DATE OR DATE=:DATE AND SYUI<:SYUI))
     *
     * (Apart from the absence of the DB-specific aliases)
     * @param prolongSort the sort terms, each prefixed with its direction
     * @param values the sort values of the reference record
     * @param currPos the sort term to start from; -2 and -1 stand for the special orderings
     * @param inclusive whether the following (true) or the preceding (false) records are filtered
     * @return QueryPart featuring proper filter text and set of prerequisite
     * tables.
     */
    private QueryPart getOrderFilterPart(String[] prolongSort,Properties values,int currPos,boolean inclusive) {
        // Holds the SQL expression and reference value for the special ordering at positions -2
        // and -1.
        String limitFieldDb = null;
        String limitFieldValue = null;
        Set <String> resultTables = new HashSet<String>();

        // we have to check if we have a 'primarySort' limit set
        if (currPos == -2) {
            // At -2 the changed-first expression is used if it is enabled; otherwise the position
            // moves on to -1.
            if (m_changedFirst && m_tableParams.isExtraOrderingEnabled()) {
                String chgdField = m_sqlFilter.getDbName("CHGD");
                String statField = m_sqlFilter.getDbName("STAT");
                limitFieldDb = "(NOT isnull("+chgdField+") AND "+chgdField+"='true' AND "+statField+">0)";
                limitFieldValue = values.getProperty("changedFirst");
            }
            else {
                currPos++;
            }
        }
        if (currPos == -1) {
            // getStatFirstParameters gives the stat field, the value field, the limit and the stat
            // value. A row is in the group when the stat equals that value and the value field is
            // below the limit; when disabled, the position moves on to 0.
            if (m_priorityFirst && m_tableParams.isExtraOrderingEnabled()) {
                String[] spfParams = getStatFirstParameters();
                String spfField = spfParams[0];
                String spfValueField = spfParams[1];
                String spfLimit = spfParams[2];
                String spfValue = spfParams[3];
                String statField = m_sqlFilter.getDbName(spfField);
                String spfValueDb = m_sqlFilter.getDbName(spfValueField);
                limitFieldDb = "("+statField + "="+spfValue+" AND "+spfValueDb+"<"+spfLimit+")";
                limitFieldValue = values.getProperty("statFirst");
            }
            else {
                currPos++;
            }
        }
        StringBuilder orderFilter = new StringBuilder();
        // The group test is combined with the filter for the remaining positions. With inclusive
        // true and the reference row in the group, the result is " AND ((NOT L) OR L <rest>)";
        // with the reference row outside the group, only " AND (NOT L)<rest>" remains, because
        // grouped rows sort first.
        if (currPos < 0) { // handling the 'above/below limit' situation
            QueryPart nextPartQP = getOrderFilterPart(prolongSort,values,currPos+1,inclusive);
            resultTables.addAll(nextPartQP.m_neededTables);
            boolean inLimit = ("true".equals(limitFieldValue));
            if (inLimit != inclusive) {
                orderFilter.append(" AND " +(inLimit ? "" : "(NOT ")+limitFieldDb+(inLimit ? "" : ")")+nextPartQP.m_queryPart);
            }
            else {
                orderFilter.append(" AND ("+(inLimit ? "(NOT " : "")+limitFieldDb+(inLimit ? ")" : "")+
                            " OR "+(inLimit ? "" : "(NOT ")+limitFieldDb+(inLimit ? "" : ")")+nextPartQP.m_queryPart+")");
            }
        }
        else {
            // Each term is a direction character, a separator and a colid, for example "d_PNAM".
            String sortfieldPair = prolongSort[currPos];
            boolean asc = sortfieldPair.startsWith("a");
            String colid = sortfieldPair.substring(2);
            String cValue = values.getProperty(colid);
            boolean isNull = cValue == null;
            // The reference value is escaped and quoted, or given as NULL when the property is
            // missing.
            String chtext = isNull ? "NULL" : "'"+escapeSqlLiteral(cValue)+"'";
            String stTable = m_dataSource.getTableFor(colid);
            resultTables.add(stTable);
            if (!inclusive) asc = !asc; // if it is not inclusive, the asc/desc should be reverted to describe the restriction on the immediate neighbours
            // first we should deal with the two-column sort requests
            String sqform = m_fieldManager.getDbName(colid);
            // A database name such as "X,Y" sorts on two columns. The value is split at its first
            // underscore, so 'ab_cd' compares X with 'ab' and Y with 'cd'; without an underscore,
            // Y is compared with ''.
            int comma = sqform.indexOf(",");
            if (comma != -1) {
                String firstDbField = sqform.substring(0,comma);
                String secondDbField = sqform.substring(comma+1);
                String firstCh = chtext;
                String secondCh = isNull? "NULL" : "''";
                int underscorePos = chtext.indexOf('_');
                if (underscorePos != -1) {
                    firstCh = chtext.substring(0,underscorePos);
                    // append the closing ' char
                    firstCh += "'";
                    secondCh = "'"+chtext.substring(underscorePos+1);
                }
                orderFilter.append(" AND (" + firstDbField + (asc ? ">" : "<") + firstCh + " OR " +
                        firstDbField + "=" + firstCh);
                // if there are no more sort terms, finish the recursion here
                if (currPos < prolongSort.length - 1) {
                    QueryPart nextPartQP = getOrderFilterPart(prolongSort,values,currPos+1,inclusive);
                    resultTables.addAll(nextPartQP.m_neededTables);
                    orderFilter.append(" AND (" + secondDbField + (asc ? ">" : "<") + secondCh + " OR " +
                        secondDbField + "=" + secondCh + nextPartQP.m_queryPart + ")");
                }
                else {
                    // On the last term, >= or <= lets the reference row itself qualify;
                    // getNeighbourRowsByValues removes it with its SYUI inequality.
                    orderFilter.append(" AND " + secondDbField + (asc ? ">=" : "<=") + secondCh);
                }
                orderFilter.append(")");
            }

            else { // not two-dbfield sortfield parts
                // dealing with calculated values in the sort
                if (IMBaseFieldManager.staticIsCalculated(colid)) {
                    QueryPart resQP = getCalcQueryPart(colid);
                    resultTables.addAll(resQP.m_neededTables);
                    sqform = resQP.m_queryPart;
                }

                if (currPos < prolongSort.length - 1) {
                    QueryPart nextPartQP = getOrderFilterPart(prolongSort,values,currPos+1,inclusive);
                    resultTables.addAll(nextPartQP.m_neededTables);
                    // For a non-null value the filter is "strictly after, or equal and after by
                    // the later keys". Descending filters also admit NULL, since the code treats
                    // NULL as lowest.
                    if (!isNull) {
                        if (asc) {
                            orderFilter.append(" AND (" + sqform + ">" + chtext + " OR " +
                                sqform + "=" + chtext + nextPartQP.m_queryPart + ")");
                        }
                        else {
                            orderFilter.append(" AND (" + sqform + "<" + chtext + " OR isnull(" +
                                    sqform + ") OR " +
                                    sqform + "=" + chtext + nextPartQP.m_queryPart + ")");
                        }
                    }
                    else {
                        if (asc) {
                            // An ascending null reference admits every non-null row and those NULL
                            // rows that pass the later keys.
                            orderFilter.append(" AND (NOT isnull(" + sqform + ") OR isnull(" +
                                sqform + ")"  + nextPartQP.m_queryPart + ")");
                        }
                        else {
                            // A descending null reference keeps only NULL rows, narrowed further
                            // by the later keys.
                            orderFilter.append(" AND isnull(" + sqform + ")" + nextPartQP.m_queryPart);
                        }
                    }
                }
                else {// if there are no more sort terms, finish the recursion here
                    if (!isNull) {
                        if (asc) {
                            orderFilter.append(" AND " + sqform + ">=" + chtext);
                        }
                        else {
                            orderFilter.append(" AND (" + sqform + "<=" + chtext + " OR isnull(" + sqform + ")" + ")");
                        }
                    }
                    // null valued handling
                    else if (!asc) { //asc==true equals to doing nothing -- adding an always true condition is not really meaningful
                        orderFilter.append(" AND isnull(" + sqform + ")");
                    }
                }
            }
        }
        return new QueryPart(orderFilter.toString(),resultTables);
    }

    private static String escapeSqlLiteral(String value) {
        if (value == null) return null;
        // Backslashes are doubled before quotes, so "O'Hara" becomes "O''Hara" and the quotes that
        // are added do not clash. A null value is passed through as null.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /*
    If I want to get the neighbouring rows of a study, I should filter the query to record lying above/below this
    and set the limit to one.
    */
    public String[] getNeighbourRowsByValues(Properties values) throws SQLException {
        // Same lookup without an extra access restriction.
        return getNeighbourRowsByValues(values,null);
    }

    public String[] getNeighbourRowsByValues(Properties values,QueryPart accessQP) throws SQLException {
        // Slot 0 is the previous row's SYUI and slot 1 the next row's; a slot stays null when no
        // such row exists.
        String[] prevNextIDs = new String[]{null,null};

        String textSort = m_tableParams.getSort();
        // The sort is extended with the extra sort terms, so rows with equal sort values still
        // have a fixed order for the filter.
        String[] prolongSort = getSortWithExtras(textSort);
        // Starting at -2 lets the changed-first and priority groups be considered before the sort
        // terms.
        QueryPart orderFilterPart = getOrderFilterPart(prolongSort,values,-2,true); // the last parameter is a boolean 'inclusive'
        String syuID = m_fieldManager.getDbName("SYUI");
        String myID = escapeSqlLiteral(values.getProperty("SYUI"));
        Set <String> resTables = new HashSet<String>(orderFilterPart.m_neededTables);
        String accessClause = "";
        if (accessQP != null) {
            accessClause = accessQP.m_queryPart;
            resTables.addAll(accessQP.m_neededTables);
        }

        // Excludes the reference row itself, since the last sort term's >= or <= would otherwise
        // match it.
        addToWhereClause(new QueryPart(orderFilterPart.m_queryPart+" AND "+syuID+"!='"+myID+"'"+accessClause,resTables));

        // set the result to my page
        int originalPage = m_tableParams.getPage();
        // Page 1 with page size 1 makes the limit clause return a single row, unless whole-table
        // listing or update mode turns the limit off.
        m_tableParams.setPageDirectly(1);
        int originalPageSize = m_tableParams.getPageSize();
        m_tableParams.setPageSize(1);

        try {
            createQuery();
            String query = m_selectQuery;
            Helper.DEBUG("WorklistResult.getNeighbourRowsByValues","next query="+query);
            try (Statement st = IMEnv.getDB().createStatement()) {
                ResultSet nextRS = st.executeQuery(query);
                // The first row of the filtered result in list order is the next neighbour.
                if (nextRS.first()) {
                    prevNextIDs[1] = nextRS.getString(syuID);
                }
            }

            // now the previous
            orderFilterPart = getOrderFilterPart(prolongSort,values,-2,false); // the last parameter is a boolean 'inclusive'
            addToWhereClause(new QueryPart(orderFilterPart.m_queryPart+" AND "+syuID+"!='"+myID + "'"+accessClause,resTables));
            createQuery(true);
            query = m_selectQuery;
            Helper.DEBUG("WorklistResult.getNeighbourRowsByValues","prev query="+query);
            try (Statement st = IMEnv.getDB().createStatement()) {
                ResultSet prevRS = st.executeQuery(query);
                // The last row of this result is taken as the previous neighbour.
                if (prevRS.last()) {
                    prevNextIDs[0] = prevRS.getString(syuID);
                }
            }
        }
        finally {
            // Runs even when a query fails, so the caller's page and page size always come back.
            m_tableParams.setPageDirectly(originalPage);
            m_tableParams.setPageSize(originalPageSize);
        }
        return prevNextIDs;
    }

    public Result.ExpandMode getExpMode() {
        return m_expMode;
    }
    public void setExpMode(Result.ExpandMode em) {
        m_expMode = em;
    }
    public boolean isExpanded() {
        // Update mode never reports expansion, whatever the mode.
        if (m_descriptor != null && m_descriptor.isUpdating())
            return false;
        return m_expMode != Result.ExpandMode.EXP_NONE;
    }

    public Result.ExpandMode [] getExpandModes() {
        // Only these two modes are handled by expandRow.
        return new Result.ExpandMode[]{Result.ExpandMode.EXP_RELEV,Result.ExpandMode.EXP_PRIOR};
    }

    public SingleRowResult [] expandRow(IMSession sess,boolean withExtra) {
        // Multiple SYUI values would be joined with backslashes; an empty value raises
        // MPRException.
        String syui = getFieldValue("SYUI","");

        if (syui == null || syui.length() == 0)
            throw new MPRException(this,"Failed to identify primary row.");

        String [] mainTableFields = getFields(m_tableParams.getFields());

        if (m_expMode == Result.ExpandMode.EXP_PRIOR || m_expMode == Result.ExpandMode.EXP_RELEV) {
            if (m_prefetch)
                mainTableFields = PREFETCH_COLIDS;
            // RELEV fetches 8 rows and PRIOR 4, plus one more with withExtra; for example, PRIOR
            // with withExtra gives 5.
            int psize = m_expMode == Result.ExpandMode.EXP_RELEV ? 8 : 4;//the size of expansion
            if (withExtra)
                ++psize;
            RelevantResult expResult = PriorToolbox.getPriorResult(sess,syui,
                    PriorToolbox.createRelevantTableParams(sess),
                    psize,mainTableFields,m_prefetch);
            List <SingleRowResult> expInListLimit = new ArrayList<SingleRowResult>();

            while (expResult.next()) {
                String priorSYUI = expResult.getFieldValue("SYUI",null);
                // do not expand the already expanded line
                if (syui.equals(priorSYUI))
                    continue;
                IMMultiValProperties mvp = new IMMultiValProperties();
                for (int i = 0; i < mainTableFields.length; i++) {
                    String colid = mainTableFields[i];
                    // Every field is copied with all its values, so multi-valued columns are kept.
                    mvp.setPropertyArray(colid,expResult.getFieldValues(colid));
                }
                // When the expanded row has no RSRC, this result's record source, "LOCAL" by
                // default, is used.
                mvp.setPropertyArray("RSRC",new String []{expResult.getFieldValue("RSRC",m_recordSource)});
                // This runs one access query for each expanded row.
                boolean inAccessList = isInAccessList(priorSYUI);
                SingleRowResult priorRec = new SingleRowResult(expResult,mvp,m_rowNum,getIDFields(),inAccessList);
                priorRec.setRefreshingFields(m_refreshingFields.toArray(new String[0]));
                expInListLimit.add(priorRec);
            }
            // Stored so getExpandedRowCount can report how many rows the last expansion produced.
            m_expRowsCount = expInListLimit.size();
            return expInListLimit.toArray(new SingleRowResult[]{});
        }
        else {
            // Any other mode, including EXP_NONE, is rejected here.
            throw new RuntimeException("Unhandled expansion type: " + m_expMode);
        }
    }
    public String [] getIDFields() {
        return new String[]{"SYUI"};
    }

    /**
     * Stays -1 until expandRow has run at least once.
     */
    private int m_expRowsCount = -1;

    /// Row limit, a Limited interface implementation
    public int getLimit() {
        return m_rowLimit;
    }
    public boolean isComplete() {
        // Compared against the uncapped parent total; for example, a limit of 100 with 80 rows is
        // complete, and 100 with 250 rows is not.
        return m_rowLimit == -1 || m_rowLimit >= super.countAll();
    }
    public boolean isPostLimit() {
        // The row limit is enforced while iterating in nextRow and not in the SQL limit clause.
        return true;
    }
    public int getExpandedRowCount(IMSession sess) {
        // Returns the count from the most recent expandRow, or -1 if it has not run.
        return m_expRowsCount;
    }
}
