package mellevex.tables;

/** Rows of fields, each field read by its colid. */
public interface Result {
    enum ExpandMode { EXP_NONE, EXP_RELEV, EXP_PRIOR }

    /** The current row's value of the field; null when the row has none. */
    String getValue(String colid);
}
