package mellevex.tables;

/** A result that stops at a row limit. */
public interface Limited {
    /** The row limit; -1 for none. */
    int getLimit();

    /** Whether the limit left no row out. */
    boolean isComplete();

    /** Whether the limit applies after the query rather than in it. */
    boolean isPostLimit();
}
