package app.util2;

/**
 * A row of a web-service reply as CySync reads it: get(column) is getColumnValue. WebService makes
 * every row a ServiceRow, so the same rows also serve the callers that read them as TableSqlBuilder.
 */
public class ServiceRow extends TableSqlBuilder {
    public String get(String column) {
        return getColumnValue(column);
    }
}
