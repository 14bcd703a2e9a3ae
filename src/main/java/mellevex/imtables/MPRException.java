package mellevex.imtables;

import mellevex.tables.Result;

/** A row of a result that can't be processed. */
public class MPRException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MPRException(Result result, String message) {
        super(message + " (" + result.getClass().getSimpleName() + ")");
    }
}
