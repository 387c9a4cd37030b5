// Stands in for the host's class of this name: SQL with its parameters, bound in order.
package liquibase.statement.core;

import java.util.Arrays;
import java.util.List;

import liquibase.statement.SqlStatement;

public class RawParameterizedSqlStatement implements SqlStatement {

    private final String sql;
    private final List<Object> parameters;

    public RawParameterizedSqlStatement(String sql, Object... parameters) {
        this.sql = sql;
        this.parameters = Arrays.asList(parameters);
    }

    public String getSql() {
        return sql;
    }

    public List<Object> getParameters() {
        return parameters;
    }
}
