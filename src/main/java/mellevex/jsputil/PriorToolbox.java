package mellevex.jsputil;

import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.WorklistTableParams;

/** The priors of a study: the other studies of its patient. */
public class PriorToolbox {

    /** The table parameters of a prior list: newest first. */
    public static WorklistTableParams createRelevantTableParams(IMSession sess) {
        return new WorklistTableParams(sess.regID);
    }

    /**
     * Up to size studies of the patient of study, newest first, with the given fields; prefetch
     * fields are plain fields here, so prefetch changes nothing in the query.
     */
    public static RelevantResult getPriorResult(IMSession sess, String study, WorklistTableParams params, int size,
                                                String[] fields, boolean prefetch) {
        RelevantResult result = new RelevantResult(sess, study, params, size, fields);
        result.generateResult();
        return result;
    }
}
