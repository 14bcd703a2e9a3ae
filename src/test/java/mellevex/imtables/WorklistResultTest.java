/*
 * Tests WorklistResult, the study list of folder wl for user wltest, against five seeded rows.
 * Rows w.1 to w.4 are in wl. Row w.5 is in folder other and belongs to patient wP1, like w.1 and
 * w.2. session builds an IMSession whose request holds folder=wl plus the given pairs, and
 * worklist wraps it in a TableDescriptor with WorklistTableParams. ids runs generateResult and
 * collects the SYUI of every row, so most tests compare id lists for a set of request parameters.
 */
package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class WorklistResultTest {
    static final String USER = "wltest";
    IMSession session;

    @BeforeEach
    void seed() throws Exception {
        try (Statement st = IMEnv.getDB().createStatement()) {
            st.execute("DELETE FROM study WHERE STYIUID LIKE 'w.%'");
            st.execute("DELETE FROM studycache WHERE CACHEIUID LIKE 'w.%'");
            // wltest may open only folder wl. localOnlyRowLimitAndGlobal also grants other, and
            // that grant lasts until the next seed deletes it.
            st.execute("DELETE FROM folderaccess WHERE USERID='" + USER + "'");
            st.execute("INSERT INTO folderaccess VALUES ('" + USER + "','wl')");
            // Study dates rise from w.1 to w.5, so a_DATE gives id order. CHANGED is true for w.1
            // and w.4, and w.3 has no modality, which the null-sort cases need.
            st.execute("INSERT INTO study (STYIUID,PATID,PNAME,MODALITY,STUDYDATE,STUDYTIME,STATUS,CHANGED,FOLDER) VALUES "
                    + "('w.1','wP1','Doe','CT','20260101','101010',1,'true','wl'),"
                    + "('w.2','wP1','Doe','MR','20260102','090000',1,'false','wl'),"
                    + "('w.3','wP2','Roe',NULL,'20260103','080000',1,'false','wl'),"
                    + "('w.4','wP3','Poe','US','20260104','070000',1,'true','wl'),"
                    + "('w.5','wP1','Doe','CT','20260105','070000',1,'false','other')");
            // Only w.2 and w.3 are cached, under ws1 and ws2; localOnly filters on these.
            st.execute("INSERT INTO studycache VALUES ('w.2','ws1',1),('w.3','ws2',1)");
        }
        session = session(USER);
    }

    @AfterEach
    void clean() throws Exception {
        try (Statement st = IMEnv.getDB().createStatement()) {
            st.execute("DELETE FROM study WHERE STYIUID LIKE 'w.%'");
            st.execute("DELETE FROM studycache WHERE CACHEIUID LIKE 'w.%'");
        }
    }

    /**
     * Each name and value pair becomes a single-valued parameter. folder=wl is put first, so a
     * later folder pair would replace it.
     */
    static IMSession session(String user, String... params) {
        Map<String, String[]> map = new HashMap<String, String[]>();
        map.put("folder", new String[] {"wl"});
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], new String[] {params[i + 1]});
        }
        return new IMSession(user, "sid1", new IMRequest(map), new PrintWriter(new StringWriter()));
    }

    /**
     * With updating true, the result lists only the rows posted as id_ parameters, as
     * updateModeReturnsThePostedRows checks.
     */
    static WorklistResult worklist(IMSession s, boolean updating) {
        TableDescriptor table = new TableDescriptor("/cases/index.jsp");
        table.setTableParams(new WorklistTableParams(s.regID, s.request));
        table.setUpdating(updating);
        return new WorklistResult(s, table);
    }

    static List<String> ids(WorklistResult wlr) {
        // Asserting here keeps a failed query from passing as an empty list.
        assertTrue(wlr.generateResult(), "query failed");
        List<String> ids = new ArrayList<String>();
        while (wlr.next()) {
            ids.add(wlr.getValue("SYUI"));
        }
        return ids;
    }

    @Test
    void listsTheFolderSortedAndPaged() {
        WorklistResult wlr = worklist(session(USER, "sort", "a_DATE", "pageSize", "3", "page", "1"), false);
        // Page 1 of size 3 holds w.1 to w.3, but countAll still counts all four wl rows; page 2
        // holds w.4 alone.
        assertEquals(List.of("w.1", "w.2", "w.3"), ids(wlr));
        assertEquals(4, wlr.countAll());
        assertEquals(List.of("w.4"), ids(worklist(session(USER, "sort", "a_DATE", "pageSize", "3", "page", "2"), false)));
    }

    @Test
    void changedFirstOrderAndIncrementalPaging() {
        // changedFirst puts the CHANGED rows w.1 and w.4 ahead, with each group in date order.
        assertEquals(List.of("w.1", "w.4", "w.2", "w.3"), ids(worklist(session(USER, "sort", "a_DATE", "changedFirst", "true"), false)));
        WorklistResult page1 = worklist(session(USER, "sort", "a_DATE", "changedFirst", "true", "pageSize", "2"), false);
        assertEquals(List.of("w.1", "w.4"), ids(page1));
        // Rewinds and steps onto the second shown row, w.4, so the incremental context is taken
        // there.
        page1.reset();
        page1.next();
        page1.next();
        String[] after = page1.getIncrementalContext().toParams().split("&");
        List<String> params = new ArrayList<String>(List.of("sort", "a_DATE", "changedFirst", "true", "pageSize", "2"));
        for (String p : after) {
            // A pair is split at its first '=' only, so a value that itself holds '=' stays whole.
            params.add(java.net.URLDecoder.decode(p.split("=")[0], java.nio.charset.StandardCharsets.UTF_8));
            params.add(java.net.URLDecoder.decode(p.split("=", 2)[1], java.nio.charset.StandardCharsets.UTF_8));
        }
        // Fed back as parameters, the context continues after w.4 with w.2 and w.3, across the
        // boundary between changed and unchanged rows.
        assertEquals(List.of("w.2", "w.3"), ids(worklist(session(USER, params.toArray(new String[0])), false)));
    }

    @Test
    void localOnlyRowLimitAndGlobal() throws Exception {
        // With ws1, localOnly keeps just w.2, the one row cached for ws1.
        assertEquals(List.of("w.2"), ids(worklist(session(USER, "localOnly", "true", "ws", "ws1"), false)));
        // rowLimit 2 stops after two rows; countAll then reports 2 instead of 4, and isComplete is
        // false.
        WorklistResult limited = worklist(session(USER, "sort", "a_DATE", "rowLimit", "2"), false);
        assertEquals(List.of("w.1", "w.2"), ids(limited));
        assertEquals(2, limited.countAll());
        assertFalse(limited.isComplete());
        try (Statement st = IMEnv.getDB().createStatement()) {
            st.execute("INSERT IGNORE INTO folderaccess VALUES ('" + USER + "','other')");
        }
        // With folder other also granted, setGlobal(true) lists w.5 too, while the list without it
        // stays on folder wl.
        WorklistResult global = worklist(session(USER, "sort", "a_DATE"), false);
        global.setGlobal(true);
        assertEquals(List.of("w.1", "w.2", "w.3", "w.4", "w.5"), ids(global));
        assertEquals(List.of("w.1", "w.2", "w.3", "w.4"), ids(worklist(session(USER, "sort", "a_DATE"), false)));
    }

    @Test
    void updateModeReturnsThePostedRows() {
        // Only the posted ids come back, in sort order rather than posting order. No ids gives an
        // empty list, and an id containing a quote matches nothing while the query still succeeds.
        assertEquals(List.of("w.1", "w.3"), ids(worklist(session(USER, "sort", "a_DATE", "id_w.3", "", "id_w.1", ""), true)));
        assertEquals(List.of(), ids(worklist(session(USER), true)));
        assertEquals(List.of(), ids(worklist(session(USER, "id_w'1", ""), true)));
    }

    @Test
    void neighboursWithinAndBeyondThePage() throws Exception {
        WorklistResult wlr = worklist(session(USER, "sort", "a_DATE", "pageSize", "2"), false);
        assertTrue(wlr.generateResult());
        // On page 1 of size 2, w.2 is the last row, so its next is null. The neighbours found from
        // its sort values reach w.3 beyond the page.
        String[] prevNext = wlr.findRowByID("w.2");
        assertArrayEquals(new String[] {"w.1", null}, prevNext);
        assertEquals("Doe", wlr.getValue("PNAM"));
        assertArrayEquals(new String[] {"w.1", "w.3"}, wlr.getNeighbourRowsByValues(wlr.getIncrementalContext().m_values));
    }

    @Test
    void neighboursOfANullValueAndChangedFirst() throws Exception {
        // w.3 has a null MODY. Ascending puts it first, so it has no previous row and w.1 follows.
        // Descending puts it last, after w.1.
        assertArrayEquals(new String[] {null, "w.1"}, neighbours("w.3", "sort", "a_MODY"));
        assertArrayEquals(new String[] {"w.1", null}, neighbours("w.3", "sort", "d_MODY"));
        // In d_DATE order, w.2 lies between w.3 and w.1. With changedFirst the order is w.1, w.4,
        // w.2, w.3, so w.4 sits between w.1 and w.2.
        assertArrayEquals(new String[] {"w.3", "w.1"}, neighbours("w.2", "sort", "d_DATE"));
        assertArrayEquals(new String[] {"w.1", "w.2"}, neighbours("w.4", "sort", "a_DATE", "changedFirst", "true"));
    }

    String[] neighbours(String id, String... params) throws Exception {
        WorklistResult wlr = worklist(session(USER, params), false);
        assertTrue(wlr.generateResult());
        // findRowByID leaves the cursor on the row, and the incremental context then holds that
        // row's sort values.
        assertNotNull(wlr.findRowByID(id));
        return wlr.getNeighbourRowsByValues(wlr.getIncrementalContext().m_values);
    }

    @Test
    void accessByFolderOrStudyKey() {
        // Folder access admits w.1 but not w.5. w.5 passes only with the key built from its id and
        // this session's id, sid1.
        assertTrue(WorklistResult.isInAccessList(session, "w.1"));
        assertFalse(WorklistResult.isInAccessList(session, "w.5"));
        assertFalse(WorklistResult.isInAccessList(session, "w.5", "bad"));
        assertTrue(WorklistResult.isInAccessList(session, "w.5", mellevex.util.IMKey.studyKey("w.5", "sid1")));
    }

    @Test
    void expandedRowShowsThePatientsOtherStudies() {
        // expand=RELEV expands the first row, w.1. expandRow lists the other studies of the same
        // patient, w.5 then w.2 (newest first), and marks each with whether this user's folders
        // admit it.
        WorklistResult wlr = worklist(session(USER, "sort", "a_DATE", "expand", "RELEV"), false);
        assertTrue(wlr.generateResult());
        assertTrue(wlr.next());
        assertTrue(wlr.isExpanded());
        mellevex.tables.SingleRowResult[] priors = wlr.expandRow(session, false);
        assertEquals(2, priors.length);
        assertEquals("w.5", priors[0].getValue("SYUI"));
        assertFalse(priors[0].isInAccessList());
        assertEquals("w.2", priors[1].getValue("SYUI"));
        assertTrue(priors[1].isInAccessList());
    }
}
