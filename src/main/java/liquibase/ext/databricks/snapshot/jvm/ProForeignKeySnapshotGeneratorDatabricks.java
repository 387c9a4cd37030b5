/*
 * Snapshots Databricks foreign keys, mostly from one information_schema query per schema instead
 * of a query per table. When a Schema is visited, the rows are grouped into ForeignKey objects per
 * table and constraint and attached to the matching Table objects in the schema. Two scratch
 * entries are then stored in the snapshot: the grouped map, and the set of table names found to
 * have no foreign keys. When a Table is visited, those entries decide whether to skip it, reuse
 * cached ForeignKey objects, or fall back to the parent's per-table query. The cache only helps
 * Tables visited after their Schema.
 */
package liquibase.ext.databricks.snapshot.jvm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.ForeignKeySnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.StringUtil;

/**
 * Pro-level Databricks foreign key snapshot generator using optimized bulk queries with
 * Unity Catalog information_schema.
 */
public class ProForeignKeySnapshotGeneratorDatabricks extends ForeignKeySnapshotGeneratorDatabricks {
    
    /**
     * Scratch key for the map of table name to constraint name to ForeignKeyData; an empty map is
     * stored when the bulk query fails or returns no rows.
     */
    private static final String BULK_FOREIGN_KEYS_CACHE_KEY = "ProForeignKeySnapshotGeneratorDatabricks.bulkForeignKeys";
    /**
     * Scratch key for the set of table names that the schema pass found to have no foreign keys.
     */
    private static final String NO_FOREIGN_KEYS_CACHE_KEY = "ProForeignKeySnapshotGeneratorDatabricks.noForeignKeys";
    
    // Column name constants
    private static final String FK_TABLE_NAME_KEY = "FK_TABLE_NAME";
    /**
     * Each of these keys must equal an AS alias in the bulk query, because groupForeignKeyData
     * reads row values by these names.
     */
    private static final String FK_CONSTRAINT_NAME_KEY = "FK_CONSTRAINT_NAME";
    private static final String FK_COLUMN_NAME_KEY = "FK_COLUMN_NAME";
    private static final String FK_ORDINAL_POSITION_KEY = "FK_ORDINAL_POSITION";
    private static final String PK_TABLE_NAME_KEY = "PK_TABLE_NAME";
    private static final String PK_COLUMN_NAME_KEY = "PK_COLUMN_NAME";
    private static final String PK_TABLE_CATALOG_KEY = "PK_TABLE_CATALOG";
    private static final String PK_TABLE_SCHEMA_KEY = "PK_TABLE_SCHEMA";
    
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (database instanceof DatabricksDatabase) {
            // Adds 100 to the parent's priority for Databricks, so this generator is chosen over
            // the parent for the same object type; for example, a parent priority of 5 becomes
            // 105.
            return super.getPriority(objectType, database) + 100;
        }
        return PRIORITY_NONE;
    }
    
    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // Returns without adding anything when the snapshot excludes foreign keys or the database
        // reports no foreign key support.
        if (!databaseSnapshot.getSnapshotControl().shouldInclude(ForeignKey.class)) {
            return;
        }
        if (!databaseSnapshot.getDatabase().supports(ForeignKey.class)) {
            return;
        }
        
        // A Schema triggers the bulk pass, which fills both scratch entries used by later Table
        // visits.
        if (databaseObject instanceof Schema) {
            Schema schema = (Schema) databaseObject;
            Database database = databaseSnapshot.getDatabase();
            
            bulkAddForeignKeysToSchema(schema, database, databaseSnapshot);
        } else if (databaseObject instanceof Table) {
            Table table = (Table) databaseObject;
            
            // Check if table was already identified as having no foreign keys (optimization)
            @SuppressWarnings("unchecked")
            Set<String> tablesWithoutForeignKeys = (Set<String>) databaseSnapshot.getScratchData(NO_FOREIGN_KEYS_CACHE_KEY);
            // The set is null until a schema pass has stored it, so this shortcut only applies
            // after one has run.
            if (tablesWithoutForeignKeys != null && tablesWithoutForeignKeys.contains(table.getName())) {
                // Table has no foreign keys, skip the JDBC call entirely
                return;
            }
            
            @SuppressWarnings("unchecked")
            Map<String, Map<String, ForeignKeyData>> bulkForeignKeys = 
                (Map<String, Map<String, ForeignKeyData>>) databaseSnapshot.getScratchData(BULK_FOREIGN_KEYS_CACHE_KEY);
            
            // A missing bulk cache means the schema pass has not run, for example for a Table
            // visited before its Schema, so the parent's per-table query is used.
            if (bulkForeignKeys == null) {
                Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                    "ProForeignKeySnapshotGeneratorDatabricks: No bulk cache found, falling back to JDBC for table %s",
                    table.getName()));
                super.addTo(databaseObject, databaseSnapshot);
                return;
            }
            
            // A table that appears in neither the cache nor the no-foreign-key set is still
            // queried individually, so no table is silently left without its keys.
            if (bulkForeignKeys.containsKey(table.getName())) {
                Map<String, ForeignKeyData> tableForeignKeys = bulkForeignKeys.get(table.getName());
                for (ForeignKeyData fkData : tableForeignKeys.values()) {
                    // Reuses the ForeignKey instance held in the cache, so one the schema pass
                    // already attached to this table is not added again. System objects are
                    // skipped as in the schema pass.
                    ForeignKey fk = fkData.foreignKey.setForeignKeyTable(table);
                    // The contains check stops a second visit to the same table from adding a
                    // cached ForeignKey it already holds.
                    if (!databaseSnapshot.getDatabase().isSystemObject(fk) && !table.getOutgoingForeignKeys().contains(fk)) {
                        table.getOutgoingForeignKeys().add(fk);
                        // Registers the key with the table's own schema, mirroring what the schema
                        // pass does.
                        table.getSchema().addDatabaseObject(fk);
                    }
                }
                Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                    "ProForeignKeySnapshotGeneratorDatabricks: Added %d cached foreign keys to table %s",
                    tableForeignKeys.size(), table.getName()));
            } else {
                Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                    "ProForeignKeySnapshotGeneratorDatabricks: No cached data for table %s, falling back to JDBC",
                    table.getName()));
                super.addTo(databaseObject, databaseSnapshot);
            }
        } else {
            // Object types other than Schema and Table are handled entirely by the parent.
            super.addTo(databaseObject, databaseSnapshot);
        }
    }
    
    /**
     * Runs the bulk query, attaches keys to tables already in the schema, and always leaves both
     * scratch entries set, even when the query fails or finds nothing.
     */
    private void bulkAddForeignKeysToSchema(Schema schema, Database database, DatabaseSnapshot snapshot) 
            throws DatabaseException {
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        
        // A null catalog or schema name on the Schema falls back to the database defaults, and
        // these are the values bound to the query.
        final String catalogName = schema.getCatalogName() != null ? schema.getCatalogName() : 
                                  database.getDefaultCatalogName();
        final String schemaName = schema.getName() != null ? schema.getName() : database.getDefaultSchemaName();
        
        // Schema and catalog names are bound as parameters
        String bulkForeignKeyQuery =
            "SELECT " +
            "    fk_tc.constraint_name AS FK_CONSTRAINT_NAME, " +
            "    fk_tc.table_name AS FK_TABLE_NAME, " +
            "    fk_kcu.column_name AS FK_COLUMN_NAME, " +
            "    fk_kcu.ordinal_position AS FK_ORDINAL_POSITION, " +
            "    pk_tc.table_name AS PK_TABLE_NAME, " +
            "    pk_kcu.column_name AS PK_COLUMN_NAME, " +
            "    fk_tc.table_catalog AS FK_TABLE_CATALOG, " +
            "    fk_tc.table_schema AS FK_TABLE_SCHEMA, " +
            "    pk_tc.table_catalog AS PK_TABLE_CATALOG, " +
            "    pk_tc.table_schema AS PK_TABLE_SCHEMA " +
            "FROM information_schema.table_constraints fk_tc " +
            "JOIN information_schema.key_column_usage fk_kcu " +
            "    ON fk_tc.constraint_catalog = fk_kcu.constraint_catalog " +
            "    AND fk_tc.constraint_schema = fk_kcu.constraint_schema " +
            "    AND fk_tc.constraint_name = fk_kcu.constraint_name " +
            "JOIN information_schema.referential_constraints rc " +
            "    ON fk_tc.constraint_catalog = rc.constraint_catalog " +
            "    AND fk_tc.constraint_schema = rc.constraint_schema " +
            "    AND fk_tc.constraint_name = rc.constraint_name " +
            "JOIN information_schema.table_constraints pk_tc " +
            "    ON rc.unique_constraint_catalog = pk_tc.constraint_catalog " +
            "    AND rc.unique_constraint_schema = pk_tc.constraint_schema " +
            "    AND rc.unique_constraint_name = pk_tc.constraint_name " +
            "JOIN information_schema.key_column_usage pk_kcu " +
            "    ON pk_tc.constraint_catalog = pk_kcu.constraint_catalog " +
            "    AND pk_tc.constraint_schema = pk_kcu.constraint_schema " +
            "    AND pk_tc.constraint_name = pk_kcu.constraint_name " +
            "    AND fk_kcu.position_in_unique_constraint = pk_kcu.ordinal_position " +
            "WHERE fk_tc.constraint_type = 'FOREIGN KEY' " +
            "    AND fk_tc.table_schema = ? " +
            "    AND fk_tc.table_catalog = ? " +
            "ORDER BY fk_tc.table_name, fk_tc.constraint_name, fk_kcu.ordinal_position";
        
        Scope.getCurrentScope().getLog(getClass()).info(String.format(
            "ProForeignKeySnapshotGeneratorDatabricks: Bulk querying foreign keys for schema %s.%s", 
            catalogName, schemaName));
        Scope.getCurrentScope().getLog(getClass()).fine(String.format(
            "ProForeignKeySnapshotGeneratorDatabricks: FK Query: %s", bulkForeignKeyQuery));
        
        long startTime = System.nanoTime();
        List<Map<String, ?>> foreignKeyRows;
        try {
            // Each row is one foreign key column paired with the referenced column at the same
            // position, through position_in_unique_constraint; a two-column key yields two rows.
            // Parameters are bound in placeholder order, schema first and catalog second.
            foreignKeyRows = executor.queryForList(new RawParameterizedSqlStatement(bulkForeignKeyQuery, schemaName, catalogName));
        } catch (Exception e) {
            // Handle cases where foreign keys are disabled or information_schema tables are empty
            Scope.getCurrentScope().getLog(getClass()).warning(String.format(
                "ProForeignKeySnapshotGeneratorDatabricks: Bulk foreign key query failed: %s. " +
                "Foreign keys may not be supported in this workspace.", e.getMessage()));
            
            // Set empty cache to indicate no foreign keys exist
            snapshot.setScratchData(BULK_FOREIGN_KEYS_CACHE_KEY, new HashMap<>());
            // On failure every table in the schema is marked as having no foreign keys, so later
            // Table visits return at once without querying.
            snapshot.setScratchData(NO_FOREIGN_KEYS_CACHE_KEY, DatabricksSchemaTableLister.listTableNames(schema, database));
            return;
        }
        long endTime = System.nanoTime();
        StringUtil.printTimingMessage(startTime, endTime, bulkForeignKeyQuery, ProForeignKeySnapshotGeneratorDatabricks.class);
        
        // An empty result is treated the same as a failure: an empty cache and every schema table
        // marked as free of foreign keys.
        if (foreignKeyRows.isEmpty()) {
            Scope.getCurrentScope().getLog(getClass()).fine("No foreign keys found in schema");
            // Set empty cache to indicate no foreign keys exist
            snapshot.setScratchData(BULK_FOREIGN_KEYS_CACHE_KEY, new HashMap<>());
            snapshot.setScratchData(NO_FOREIGN_KEYS_CACHE_KEY, DatabricksSchemaTableLister.listTableNames(schema, database));
            return;
        }
        
        Scope.getCurrentScope().getLog(getClass()).info(String.format(
            "ProForeignKeySnapshotGeneratorDatabricks: Found %d foreign key column entries, processing with bulk optimization",
            foreignKeyRows.size()));
        
        // Group foreign key data by table and constraint
        Map<String, Map<String, ForeignKeyData>> foreignKeysByTable = groupForeignKeyData(foreignKeyRows);
        
        int processedTables = 0;
        // Counts tables that have foreign keys in the query result; tables not found in the schema
        // below are left out of processedTables but still count here.
        int totalTables = foreignKeysByTable.size();
        
        for (Map.Entry<String, Map<String, ForeignKeyData>> tableEntry : foreignKeysByTable.entrySet()) {
            String tableName = tableEntry.getKey();
            
            try {
                // Find the corresponding Table object in the schema to add the foreign keys to
                Table table = null;
                // Get all tables from the schema to find the one we need
                for (Table schemaTable : schema.getDatabaseObjects(Table.class)) {
                    if (tableName.equals(schemaTable.getName())) {
                        table = schemaTable;
                        break;
                    }
                }
                
                if (table != null) {
                    for (ForeignKeyData fkData : tableEntry.getValue().values()) {
                        // System objects are neither attached to the table nor added to the
                        // schema.
                        if (!database.isSystemObject(fkData.foreignKey)) {
                            // setForeignKeyTable returns the same ForeignKey, which lets it be
                            // linked to the table and added to the outgoing list in one call.
                            table.getOutgoingForeignKeys().add(fkData.foreignKey.setForeignKeyTable(table));
                            schema.addDatabaseObject(fkData.foreignKey);
                        }
                    }
                    processedTables++;
                    
                    // Logs progress once every 50 processed tables, for example at 50, 100 and
                    // 150.
                    if (processedTables % 50 == 0) {
                        Scope.getCurrentScope().getLog(getClass()).info(String.format(
                            "ProForeignKeySnapshotGeneratorDatabricks: Progress - processed foreign keys for %d/%d tables", 
                            processedTables, totalTables));
                    }
                }
                
            } catch (Exception e) {
                // A failure for one table is logged and the loop moves on, so the caches below are
                // still stored.
                Scope.getCurrentScope().getLog(getClass()).warning(String.format(
                    "Failed to process foreign keys for table %s: %s", 
                    tableName, e.getMessage()));
            }
        }
        
        // Cache the grouped foreign keys in the snapshot for per-table lookups
        snapshot.setScratchData(BULK_FOREIGN_KEYS_CACHE_KEY, foreignKeysByTable);
        
        // Identify tables that have no foreign keys by comparing with all tables in schema
        Set<String> tablesWithForeignKeys = foreignKeysByTable.keySet();
        
        // Get all table names in the schema using bulk listing for efficiency
        Set<String> allTablesInSchema = DatabricksSchemaTableLister.listTableNames(schema, database);
        
        Scope.getCurrentScope().getLog(getClass()).fine(String.format(
            "ProForeignKeySnapshotGeneratorDatabricks: Tables with FKs: %s, All tables: %s", 
            tablesWithForeignKeys, allTablesInSchema));
        
        // Mark tables without foreign keys for optimization
        Set<String> tablesWithoutForeignKeys = new HashSet<>(allTablesInSchema);
        // Set difference: if the schema lists {a, b, c} and only a has foreign keys, then {b, c}
        // are cached as having none.
        tablesWithoutForeignKeys.removeAll(tablesWithForeignKeys);
        snapshot.setScratchData(NO_FOREIGN_KEYS_CACHE_KEY, tablesWithoutForeignKeys);
        
        Scope.getCurrentScope().getLog(getClass()).info(String.format(
            "ProForeignKeySnapshotGeneratorDatabricks: Successfully processed foreign keys for %d/%d tables using Unity Catalog bulk optimization. " +
            "%d tables have no foreign keys (cached).", 
            processedTables, totalTables, tablesWithoutForeignKeys.size()));
    }
    
    /**
     * Helper class to store foreign key data during processing
     */
    static class ForeignKeyData {
        /**
         * Created on the first row seen for its constraint and reused for every later row of that
         * constraint.
         */
        ForeignKey foreignKey;
        /**
         * Keyed by ordinal position, so columns come out in ascending order whatever order the
         * rows arrived in.
         */
        final TreeMap<Integer, Column> fkColumnsByOrdinal = new TreeMap<>();
        /**
         * Uses the same ordinal keys as the foreign key columns, so each referenced column lines
         * up with its foreign key column.
         */
        final TreeMap<Integer, Column> pkColumnsByOrdinal = new TreeMap<>();
    }
    
    /**
     * Groups foreign key column data by table name and constraint name.
     */
    Map<String, Map<String, ForeignKeyData>> groupForeignKeyData(List<Map<String, ?>> foreignKeyRows) {
        // Two passes: the first groups rows by table and constraint and collects columns by
        // ordinal; the second adds the collected columns to each ForeignKey in order.
        Map<String, Map<String, ForeignKeyData>> result = new HashMap<>();
        
        for (Map<String, ?> row : foreignKeyRows) {
            String fkTableName = (String) row.get(FK_TABLE_NAME_KEY);
            String fkConstraintName = (String) row.get(FK_CONSTRAINT_NAME_KEY);
            String fkColumnName = (String) row.get(FK_COLUMN_NAME_KEY);
            String pkTableName = (String) row.get(PK_TABLE_NAME_KEY);
            String pkColumnName = (String) row.get(PK_COLUMN_NAME_KEY);
            
            // Rows without a table, constraint or column name are dropped; a row missing only the
            // referenced column still adds its foreign key column.
            if (fkTableName == null || fkConstraintName == null || fkColumnName == null) {
                continue;
            }
            
            // Creates the inner map on a table's first row, so every table in the result has at
            // least one constraint.
            Map<String, ForeignKeyData> tableConstraints = result.computeIfAbsent(fkTableName, k -> new HashMap<>());
            ForeignKeyData fkData = tableConstraints.get(fkConstraintName);
            
            if (fkData == null) {
                fkData = new ForeignKeyData();
                fkData.foreignKey = new ForeignKey().setName(fkConstraintName);
                // With no referenced table name, the key is left without a primary key table.
                if (pkTableName != null) {
                    // The referenced table keeps its own schema and catalog, which may differ from
                    // the foreign key's.
                    fkData.foreignKey.setPrimaryKeyTable(new Table().setName(pkTableName).setSchema(
                        new Schema((String) row.get(PK_TABLE_CATALOG_KEY), (String) row.get(PK_TABLE_SCHEMA_KEY))));
                }
                tableConstraints.put(fkConstraintName, fkData);
            }
            
            Object ordinalRaw = row.get(FK_ORDINAL_POSITION_KEY);
            // When the ordinal is not a Number, the next free position is used; for example, the
            // first such column of a constraint gets 1 and the second gets 2, assuming earlier
            // columns took 1.
            int ordinal = (ordinalRaw instanceof Number) ? 
                         ((Number) ordinalRaw).intValue() : fkData.fkColumnsByOrdinal.size() + 1;
            
            // A repeated ordinal within one constraint replaces the earlier column instead of
            // adding another.
            fkData.fkColumnsByOrdinal.put(ordinal, new Column(fkColumnName));
            
            if (pkColumnName != null) {
                fkData.pkColumnsByOrdinal.put(ordinal, new Column(pkColumnName));
            }
        }
        
        // Build the final columns in order
        for (Map<String, ForeignKeyData> tableConstraints : result.values()) {
            for (ForeignKeyData fkData : tableConstraints.values()) {
                for (Column fkCol : fkData.fkColumnsByOrdinal.values()) {
                    fkData.foreignKey.addForeignKeyColumn(fkCol);
                }
                for (Column pkCol : fkData.pkColumnsByOrdinal.values()) {
                    fkData.foreignKey.addPrimaryKeyColumn(pkCol);
                }
            }
        }
        
        return result;
    }
    
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        // Single foreign key lookups bypass the bulk cache; this only logs the fallback and
        // delegates to the parent.
        Scope.getCurrentScope().getLog(getClass()).fine(String.format(
            "ProForeignKeySnapshotGeneratorDatabricks: Falling back to individual snapshot for foreign key %s", 
            example.getName()));
        
        return super.snapshotObject(example, snapshot);
    }
    
    public Class<? extends DatabaseObject>[] addsTo() {
        // Registers this generator for both object types that addTo handles with the bulk cache.
        return new Class[]{Schema.class, Table.class};
    }
    
    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Replacing the Databricks and core foreign key generators stops them from also running
        // and adding the same keys a second time.
        return new Class[]{ForeignKeySnapshotGeneratorDatabricks.class, ForeignKeySnapshotGenerator.class};
    }
}
