package mellevex.tables;

import mellevex.imsession.IMSession;

/** A result whose rows can be expanded into the rows that belong to them. */
public interface ExpandableResult extends Result {
    ExpandMode getExpMode();

    void setExpMode(ExpandMode em);

    boolean isExpanded();

    ExpandMode[] getExpandModes();

    SingleRowResult[] expandRow(IMSession sess, boolean withExtra);

    int getExpandedRowCount(IMSession sess);
}
