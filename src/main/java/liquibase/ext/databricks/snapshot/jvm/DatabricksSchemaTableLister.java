package liquibase.ext.databricks.snapshot.jvm;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Utility for listing all table names within a schema on Databricks, and for querying
 * information_schema about one table.
 *
 */
final class DatabricksSchemaTableLister {

    private static final String TABLE_NAME_KEY = "TABLE_NAME";

    private DatabricksSchemaTableLister() {
        // Utility class, prevent instantiation
    }

    /**
     * Query the information_schema to get all table names for a specific schema and catalog.
     *
     * @param schema The schema to query
     * @param database The database to use for execution
     * @return Set of table names in this schema
     */
    static Set<String> listTableNames(Schema schema, Database database) {
        // A HashSet is used, so the ORDER BY in the query does not decide iteration order.
        Set<String> tableNames = new HashSet<>();
        
        try {
            // The executor is looked up inside the try, so a failed lookup also ends in the
            // empty-set fallback.
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

            // Get catalog and schema names with fallback to defaults
            String catalogName = schema.getCatalogName() != null ? 
                schema.getCatalogName() : database.getDefaultCatalogName();
            // If the default schema or catalog is itself null, the equality test on a null
            // parameter matches no rows and the set stays empty.
            String schemaName = schema.getName() != null ? 
                schema.getName() : database.getDefaultSchemaName();

            // Query information_schema to get all table names
            // Include base tables and metastore-managed and external tables
            String tableNamesQuery =
                "SELECT table_name AS TABLE_NAME " +
                "FROM information_schema.tables " +
                "WHERE table_schema = ? " +
                "AND table_catalog = ? " +
                "AND table_type IN ('BASE TABLE', 'MANAGED', 'EXTERNAL') " +
                "ORDER BY table_name";

            // The arguments are bound in placeholder order: schema first, then catalog. Swapping
            // them would silently return no tables.
            List<Map<String, ?>> tableRows = executor.queryForList(new RawParameterizedSqlStatement(tableNamesQuery, schemaName, catalogName));
            
            for (Map<String, ?> row : tableRows) {
                // The key must match the TABLE_NAME alias in the query, since the returned row
                // keys follow that alias.
                String tableName = (String) row.get(TABLE_NAME_KEY);
                if (tableName != null) {
                    tableNames.add(tableName);
                }
            }

            Scope.getCurrentScope().getLog(DatabricksSchemaTableLister.class).fine(
                String.format("Found %d tables in schema %s.%s for negative caching", 
                    tableNames.size(), catalogName, schemaName));


        } catch (Exception e) {
            // If the query fails (e.g., information_schema not available), log and return empty set
            // This will gracefully fall back to normal behavior without negative caching
            Scope.getCurrentScope().getLog(DatabricksSchemaTableLister.class).warning(
                String.format("Failed to get table names for negative caching: %s. Falling back to no negative caching.", 
                    e.getMessage()));
        }

        // An empty set means either that the schema has no matching tables or that the query
        // failed. The caller cannot tell the two apart.
        return tableNames;
    }

    /**
     * Runs an information_schema query for one table, binding its catalog, schema and table name
     * in that order. Null catalog or schema names fall back to the database defaults.
     */
    static List<Map<String, ?>> queryForTable(String query, Table table, Database database) throws DatabaseException {
        Schema schema = table.getSchema();
        String catalogName = schema.getCatalogName() != null ? schema.getCatalogName() : database.getDefaultCatalogName();
        String schemaName = schema.getName() != null ? schema.getName() : database.getDefaultSchemaName();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        return executor.queryForList(new RawParameterizedSqlStatement(query, catalogName, schemaName, table.getName()));
    }
    
}
