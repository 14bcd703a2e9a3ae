package mellevex.imtables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A piece of SQL with the tables that it needs and what went wrong making it. */
public class QueryPart {
    public final String m_queryPart;
    public final Set<String> m_neededTables;
    public final List<String> m_errorMessages;

    public QueryPart(String queryPart) {
        this(queryPart, new HashSet<String>());
    }

    public QueryPart(String queryPart, Set<String> neededTables) {
        this(queryPart, neededTables, new ArrayList<String>());
    }

    public QueryPart(String queryPart, Set<String> neededTables, List<String> errorMessages) {
        m_queryPart = queryPart;
        m_neededTables = neededTables;
        m_errorMessages = errorMessages;
    }
}
