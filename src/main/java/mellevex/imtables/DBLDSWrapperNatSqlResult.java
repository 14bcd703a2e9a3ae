/*
 * Adds three settings to DBLDSWrapperSqlResult: a query mode, a readable flag and a size-log flag.
 * They are fixed at construction and kept as protected fields for subclasses.
 */
package mellevex.imtables;

import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.TableDescriptor;

/** A DBLDSWrapperSqlResult whose SQL is MariaDB's own. */
public abstract class DBLDSWrapperNatSqlResult extends DBLDSWrapperSqlResult {
    protected final int m_queryMode;
    protected final boolean m_readable;
    protected final boolean m_withSizeLog;

    protected DBLDSWrapperNatSqlResult(TableDescriptor table, DBLayoutDataSource dataSource, int queryMode,
                                       boolean readable, boolean withSizeLog) {
        super(table, dataSource);
        m_queryMode = queryMode;
        m_readable = readable;
        m_withSizeLog = withSizeLog;
    }
}
