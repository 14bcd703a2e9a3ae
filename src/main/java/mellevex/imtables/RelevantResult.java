/*
 * Lists the studies that share a patient with one given study, using the pacsStudy layout. It
 * always asks for the first page of the requested size. The where clause matches the patient
 * through a subquery on the study table, keyed by the given study's STYIUID, and leaves out rows
 * whose Dcstudy_D is 'yes'.
 */
package mellevex.imtables;

import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;

/** The studies of the same patient as one study, newest first; the study itself among them. */
public class RelevantResult extends DBLDSWrapperSqlResult {
    private final String m_study;

    /**
     * The fields argument becomes the required fields as given; the page is forced to 1 so the
     * list starts at the newest rows whatever page the parameters held.
     */
    public RelevantResult(IMSession session, String study, WorklistTableParams params, int size, String[] fields) {
        super(descriptor(params), DBLayoutFactory.getDefaultDBLDS(session, "pacsStudy"));
        m_study = study;
        m_requiredFields = fields;
        m_tableParams.setPageDirectly(1);
        m_tableParams.setPageSize(size);
    }

    private static TableDescriptor descriptor(WorklistTableParams params) {
        TableDescriptor table = new TableDescriptor();
        table.setTableParams(params);
        return table;
    }

    @Override
    protected QueryPart createWhereClauseQP() {
        // Binds the subquery's only placeholder, so the study must be added here, alongside the
        // clause that holds it.
        m_queryParams.add(m_study);
        return new QueryPart(" AND Dcstudy_D != 'yes' AND PATID = (SELECT PATID FROM study WHERE STYIUID=?)");
    }
}
