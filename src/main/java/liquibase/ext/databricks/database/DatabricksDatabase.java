/*
 * Gives Liquibase a Database view of Databricks whose only state is the DatabaseConnection passed
 * to setConnection. The default-name lookups unwrap that connection to JDBC on every call. They
 * therefore need a connection to be set first, and they reflect any catalog or schema change made
 * on it since. isSystemObject picks out Databricks' information_schema objects, and getPriority
 * reports database-level priority.
 */
package liquibase.ext.databricks.database;

import java.sql.Connection;
import java.sql.SQLException;

import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Databricks database implementation. The default catalog and schema are the open connection's
 * current ones.
 */
public class DatabricksDatabase implements Database {

    private DatabaseConnection connection;

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public void setConnection(DatabaseConnection connection) {
        this.connection = connection;
    }

    @Override
    public DatabaseConnection getConnection() {
        return connection;
    }

    @Override
    public String getDefaultCatalogName() throws DatabaseException {
        try {
            return jdbcConnection().getCatalog();
        } catch (SQLException e) {
            // Wraps the driver's SQLException, keeping its message and cause, in the
            // DatabaseException that Database callers expect.
            throw new DatabaseException("Failed to read the current catalog: " + e.getMessage(), e);
        }
    }

    @Override
    public String getDefaultSchemaName() throws DatabaseException {
        try {
            return jdbcConnection().getSchema();
        } catch (SQLException e) {
            // Same wrapping as for the catalog, so callers handle a single exception type.
            throw new DatabaseException("Failed to read the current schema: " + e.getMessage(), e);
        }
    }

    /**
     * Requires the set connection to be a JdbcConnection: any other DatabaseConnection type makes
     * the cast throw ClassCastException, and a null connection throws NullPointerException.
     */
    private Connection jdbcConnection() {
        return ((JdbcConnection) connection).getUnderlyingConnection();
    }

    /**
     * Only Databricks' own information_schema and the tables in it are system objects.
     */
    @Override
    public boolean isSystemObject(DatabaseObject example) {
        // A Table is judged by its schema and a Schema by itself. Any other object type gives
        // null, so it is never a system object, and so is a table with no schema.
        Schema schema = example instanceof Table ? ((Table) example).getSchema()
                : example instanceof Schema ? (Schema) example : null;
        // The name match ignores case, so a schema named INFORMATION_SCHEMA counts too.
        return schema != null && "information_schema".equalsIgnoreCase(schema.getName());
    }

    /**
     * Unity Catalog has foreign keys and unique constraints, the types the snapshot generators ask about.
     */
    @Override
    public boolean supports(Class<? extends DatabaseObject> type) {
        return true;
    }
}
