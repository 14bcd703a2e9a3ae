/*
 * A checked exception with only a message, e.g. for a missing query.
 */
package mellevex.exception;

public class IMException extends Exception {
    private static final long serialVersionUID = 1L;

    public IMException(String message) {
        super(message);
    }
}
