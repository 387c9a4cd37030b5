package liquibase.ext.databricks.database;

import liquibase.statement.SqlStatement;

/**
 * Extension of DatabricksDatabase that provides enhanced database capabilities.
 * This extension is designed to override the base DatabricksDatabase behavior
 * with pro-level features and capabilities.
 */
public class ProDatabricksDatabase extends DatabricksDatabase {

    @Override
    public int getPriority() {
        return super.getPriority() + 1;
    }

    /**
     * Both methods return true unconditionally, so every statement, of any type, is reported as
     * committing.
     */
    public boolean dataDefinitionAutoCommitted() {
        return true;
    }

    public boolean doesStatementCommit(SqlStatement sqlStatement) {
        return true;
    }
}
