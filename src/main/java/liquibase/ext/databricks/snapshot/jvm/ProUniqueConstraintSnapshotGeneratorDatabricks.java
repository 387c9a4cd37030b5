/*
 * Snapshots Databricks unique constraints with one information_schema query per schema and reuses
 * the result for later per-table work. The Schema pass of addTo runs the bulk query, groups rows
 * by table and constraint, attaches constraints to the tables already in the schema, then stores
 * the grouped map and a set of constraint-free table names in snapshot scratch data. The Table
 * pass reads that scratch data: it skips tables known to be empty, attaches cached constraints,
 * and otherwise defers to the inherited JDBC lookup. Scratch data only helps if a Schema is
 * visited before its Tables; otherwise each table is queried on its own.
 */
package liquibase.ext.databricks.snapshot.jvm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.UniqueConstraintSnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.util.StringUtil;

public class ProUniqueConstraintSnapshotGeneratorDatabricks extends UniqueConstraintSnapshotGeneratorDatabricks {

    /**
     * Scratch key for the map of table name to constraint name to data; written by the schema pass
     * and read by the table pass of the same snapshot.
     */
    private static final String BULK_UNIQUE_CONSTRAINTS_CACHE_KEY = "ProUniqueConstraintSnapshotGeneratorDatabricks.bulkUniqueConstraints";
    /**
     * Scratch key for the set of table names the schema pass found to have no unique constraints.
     */
    private static final String NO_UNIQUE_CONSTRAINTS_CACHE_KEY = "ProUniqueConstraintSnapshotGeneratorDatabricks.noUniqueConstraints";
    /**
     * Scratch key for a flag that limits the "no bulk cache" message to one log line per snapshot.
     */
    private static final String NO_BULK_CACHE_MESSAGE_LOGGED_KEY = "ProUniqueConstraintSnapshotGeneratorDatabricks.noBulkCacheMessageLogged";
    /**
     * These must match the AS aliases in the bulk query; a mismatch on table, constraint or column
     * makes groupUniqueConstraintData drop every row, and a mismatch on ordinal makes columns
     * append in row order.
     */
    private static final String TABLE_NAME_KEY = "TABLE_NAME";
    private static final String CONSTRAINT_NAME_KEY = "CONSTRAINT_NAME";
    private static final String COLUMN_NAME_KEY = "COLUMN_NAME";
    private static final String ORDINAL_POSITION_KEY = "ORDINAL_POSITION";

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // On Databricks this generator ranks 100 above the inherited priority; elsewhere
        // PRIORITY_NONE keeps it from being chosen.
        if (database instanceof DatabricksDatabase) {
            return super.getPriority(objectType, database) + 100;
        }
        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // Leaves the object untouched when the snapshot excludes unique constraints or the
        // database reports no support for them.
        if (!snapshot.getSnapshotControl().shouldInclude(UniqueConstraint.class)
            || !snapshot.getDatabase().supports(UniqueConstraint.class)) {
            return;
        }

        // The probe query runs on every call that gets this far, for schemas and tables alike, and
        // its result is not stored.
        if (!isUniqueConstraintFeatureEnabled(snapshot.getDatabase())) {
            Scope.getCurrentScope().getLog(this.getClass()).fine(
                "ProUniqueConstraintSnapshotGeneratorDatabricks: Unique constraint feature disabled in workspace, skipping snapshot");
            return;
        }

        if (databaseObject instanceof Schema) {
            Schema schema = (Schema) databaseObject;
            Database database = snapshot.getDatabase();

            // Implement bulk processing for Unity Catalog
            bulkAddUniqueConstraintsToSchema(schema, database, snapshot);
        }
        else if (databaseObject instanceof Table) {
            // Table names are compared as plain names, with no catalog or schema qualifier,
            // against both scratch entries.
            final Table table = (Table) databaseObject;
            // Use the scratch data from the schema pass: skip tables known to have no constraints,
            // add cached data directly for tables in the bulk map, and fall back to JDBC only for uncached tables.
            Set<String> noConstraintTables = (Set<String>) snapshot.getScratchData(NO_UNIQUE_CONSTRAINTS_CACHE_KEY);
            // A table listed as constraint-free needs no query at all.
            if (noConstraintTables != null
                    && noConstraintTables.contains(table.getName())) {
                return;
            }
            Map<String, Map<String, UniqueConstraintData>> cachedConstraints =
                    (Map<String, Map<String, UniqueConstraintData>>) snapshot.getScratchData(BULK_UNIQUE_CONSTRAINTS_CACHE_KEY);
            // A null cache means the schema pass never stored its result for this snapshot, for
            // example for a Table visited before its Schema. Tables are then queried one by one.
            if (cachedConstraints == null) {
                if (snapshot.getScratchData(NO_BULK_CACHE_MESSAGE_LOGGED_KEY) == null) {
                    snapshot.setScratchData(NO_BULK_CACHE_MESSAGE_LOGGED_KEY, true);
                    Scope.getCurrentScope().getLog(this.getClass()).fine(
                        "ProUniqueConstraintSnapshotGeneratorDatabricks: No bulk cache found, falling back to JDBC for each table");
                }
                super.addTo(databaseObject, snapshot);
                return;
            }
            // A table that has an entry in the bulk map uses it; a table in neither the map nor
            // the constraint-free set reaches the JDBC fallback below.
            if (cachedConstraints.containsKey(table.getName())) {
                Map<String, UniqueConstraintData> tableConstraintData = cachedConstraints.get(table.getName());
                for (UniqueConstraintData uniqueConstraintData : tableConstraintData.values()) {
                    // setTable returns the constraint itself, so one the schema pass already
                    // attached to this table is not added again. System objects are skipped as in
                    // the schema pass.
                    final UniqueConstraint uniqueConstraint = uniqueConstraintData.uniqueConstraint.setTable(table);
                    if (!snapshot.getDatabase().isSystemObject(uniqueConstraint) && !table.getUniqueConstraints().contains(uniqueConstraint)) {
                        table.getUniqueConstraints().add(uniqueConstraint);
                        table.getSchema().addDatabaseObject(uniqueConstraint);
                    }
                }
                // The logged count is the size of the cached entry, so it includes constraints
                // skipped as system objects or already present.
                Scope.getCurrentScope().getLog(this.getClass()).fine(String.format(
                    "ProUniqueConstraintSnapshotGeneratorDatabricks: Added %d cached unique constraints to table %s",
                    tableConstraintData.size(), table.getName()));
                return;
            }
            Scope.getCurrentScope().getLog(this.getClass()).fine(String.format(
                "ProUniqueConstraintSnapshotGeneratorDatabricks: No cached data for table %s, falling back to JDBC", table.getName()));
            super.addTo(databaseObject, snapshot);
        }
        else {
            // Objects that are neither Schema nor Table go straight to the inherited handling.
            super.addTo(databaseObject, snapshot);
        }
    }

    /**
     * Runs the bulk query for one schema, attaches results to the schema's Table objects, and
     * fills both scratch entries that addTo reads for tables.
     */
    private void bulkAddUniqueConstraintsToSchema(Schema schema, Database database, DatabaseSnapshot snapshot) throws DatabaseException {
        final Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        // Null catalog or schema names on the Schema fall back to the database defaults, so the
        // query always gets two values.
        final String catalogName = (schema.getCatalogName() != null) ? schema.getCatalogName() : database.getDefaultCatalogName();
        final String schemaName = (schema.getName() != null) ? schema.getName() : database.getDefaultSchemaName();

        // The join ties each constraint to its key columns by catalog, schema and name; ORDER BY
        // delivers each constraint's columns in ordinal order.
        final String bulkUniqueConstraintQuery =
            "SELECT " +
                "    tc.constraint_name AS CONSTRAINT_NAME, " +
                "    tc.table_name AS TABLE_NAME, " +
                "    kcu.column_name AS COLUMN_NAME, " +
                "    kcu.ordinal_position AS ORDINAL_POSITION, " +
                "    tc.table_catalog AS TABLE_CATALOG, " +
                "    tc.table_schema AS TABLE_SCHEMA " +
                "FROM information_schema.table_constraints tc " +
                "JOIN information_schema.key_column_usage kcu " +
                "    ON tc.constraint_catalog = kcu.constraint_catalog " +
                "    AND tc.constraint_schema = kcu.constraint_schema " +
                "    AND tc.constraint_name = kcu.constraint_name " +
                "WHERE tc.constraint_type = 'UNIQUE' " +
                "    AND tc.table_schema = ? " +
                "    AND tc.table_catalog = ? " +
                "ORDER BY tc.table_name, tc.constraint_name, kcu.ordinal_position";

        Scope.getCurrentScope().getLog(this.getClass()).info(String.format(
            "ProUniqueConstraintSnapshotGeneratorDatabricks: Bulk querying unique constraints for schema %s.%s",
            catalogName, schemaName));

        long startTime = System.nanoTime();
        // Arguments follow placeholder order: schema name binds to table_schema, catalog name to
        // table_catalog.
        final List<Map<String, ?>> uniqueConstraintRows = executor.queryForList(
            new RawParameterizedSqlStatement(bulkUniqueConstraintQuery, schemaName, catalogName));
        long endTime = System.nanoTime();
        // Logs the elapsed nanoTime span together with the query text.
        StringUtil.printTimingMessage(startTime, endTime, bulkUniqueConstraintQuery, ProUniqueConstraintSnapshotGeneratorDatabricks.class);

        // An empty result caches every listed table as having no unique constraints, so addTo for
        // each of them skips the JDBC call.
        if (uniqueConstraintRows.isEmpty()) {
            Scope.getCurrentScope().getLog(this.getClass()).fine("No unique constraints found in schema");
            // An empty map is stored rather than null so the table pass treats the cache as
            // present and does not log the no-cache message.
            snapshot.setScratchData(BULK_UNIQUE_CONSTRAINTS_CACHE_KEY, new HashMap<>());
            snapshot.setScratchData(NO_UNIQUE_CONSTRAINTS_CACHE_KEY, DatabricksSchemaTableLister.listTableNames(schema, database));
            return;
        }

        Scope.getCurrentScope().getLog(this.getClass()).info(String.format(
            "ProUniqueConstraintSnapshotGeneratorDatabricks: Found %d unique constraint column entries, processing with bulk optimization",
            uniqueConstraintRows.size()));

        // Group constraint data by table and constraint name
        Map<String, Map<String, UniqueConstraintData>> constraintsByTable = groupUniqueConstraintData(uniqueConstraintRows);

        // Create UniqueConstraint objects and associate them with tables
        int processedTables = 0;
        // Counts tables that have constraint rows, including any not found in the schema, so
        // processedTables can end lower than this.
        int totalTables = constraintsByTable.size();

        for (Map.Entry<String, Map<String, UniqueConstraintData>> tableEntry : constraintsByTable.entrySet()) {
            String tableName = tableEntry.getKey();

            try {
                // Find the table object in the schema snapshot
                Table table = null;
                // Linear scan of the schema's tables with exact, case-sensitive name matching.
                for (Table schemaTable : schema.getDatabaseObjects(Table.class)) {
                    if (tableName.equals(schemaTable.getName())) {
                        table = schemaTable;
                        break;
                    }
                }

                // A table missing from the schema is skipped and not counted, but its entry stays
                // in the cache stored below, so a later addTo for that Table name reuses it.
                if (table != null) {
                    // Create UniqueConstraint objects for this table
                    for (UniqueConstraintData ucData : tableEntry.getValue().values()) {
                        if (!database.isSystemObject(ucData.uniqueConstraint)) {
                            // Unlike the table pass, no contains check is made here, since each
                            // constraint object is attached once in this pass.
                            table.getUniqueConstraints().add(ucData.uniqueConstraint.setTable(table));
                            schema.addDatabaseObject(ucData.uniqueConstraint);
                        }
                    }

                    processedTables++;
                    // Logs progress after every 50 matched tables, e.g. at 50, 100 and 150.
                    if (processedTables % 50 == 0) {
                        Scope.getCurrentScope().getLog(this.getClass()).info(String.format(
                            "ProUniqueConstraintSnapshotGeneratorDatabricks: Progress - processed unique constraints for %d/%d tables",
                            processedTables, totalTables));
                    }
                }
            } catch (Exception e) {
                // A failure on one table is logged and the loop moves on; the cache written below
                // still holds that table's grouped data.
                Scope.getCurrentScope().getLog(this.getClass()).warning(String.format(
                    "Failed to process unique constraints for table %s: %s", tableName, e.getMessage()));
            }
        }

        // Cache the grouped result so addTo(table) can reuse it
        snapshot.setScratchData(BULK_UNIQUE_CONSTRAINTS_CACHE_KEY, constraintsByTable);
        // Mark tables that have no unique constraints
        Set<String> tablesWithUniqueConstraints = constraintsByTable.keySet();
        Set<String> allTablesInSchema = DatabricksSchemaTableLister.listTableNames(schema, database);
        Set<String> tablesWithoutUniqueConstraints = new HashSet<>(allTablesInSchema);
        // Example: the lister returns {a, b, c} and constraints exist on {a, x}; removing {a, x}
        // leaves {b, c} as the constraint-free set.
        tablesWithoutUniqueConstraints.removeAll(tablesWithUniqueConstraints);
        snapshot.setScratchData(NO_UNIQUE_CONSTRAINTS_CACHE_KEY, tablesWithoutUniqueConstraints);
        Scope.getCurrentScope().getLog(this.getClass()).info(String.format(
            "ProUniqueConstraintSnapshotGeneratorDatabricks: Successfully processed unique constraints for %d/%d tables using Unity Catalog bulk optimization. "
                + "%d tables have no unique constraints (cached).",
            processedTables, totalTables,
            tablesWithoutUniqueConstraints.size()));
    }

    /**
     * Groups the query rows by table name and constraint name, building one UniqueConstraint
     * per constraint with its columns placed by ordinal position.
     */
    Map<String, Map<String, UniqueConstraintData>> groupUniqueConstraintData(List<Map<String, ?>> uniqueConstraintRows) {
        Map<String, Map<String, UniqueConstraintData>> constraintsByTable = new HashMap<>();

        for (Map<String, ?> row : uniqueConstraintRows) {
            final String tableName = (String) row.get(TABLE_NAME_KEY);
            final String constraintName = (String) row.get(CONSTRAINT_NAME_KEY);
            final String columnName = (String) row.get(COLUMN_NAME_KEY);

            if (tableName == null || constraintName == null || columnName == null) {
                continue;
            }

            // Both levels are HashMaps, so iteration over tables and constraints does not follow
            // the query's ORDER BY.
            Map<String, UniqueConstraintData> tableConstraints = constraintsByTable.computeIfAbsent(tableName, k -> new HashMap<>());

            // The first row for a constraint creates its UniqueConstraint; later rows for the same
            // name add columns to that same object.
            final UniqueConstraintData ucData = tableConstraints.computeIfAbsent(constraintName,
                k -> {
                    final UniqueConstraintData data = new UniqueConstraintData();
                    data.uniqueConstraint = new UniqueConstraint().setName(constraintName);
                    return data;
                });

            // Add column to unique constraint
            final Object ordinalRaw = row.get(ORDINAL_POSITION_KEY);
            // Ordinal positions are 1-based, so ordinal 3 becomes index 2; a non-numeric or
            // missing ordinal appends after the columns already added.
            int position = (ordinalRaw instanceof Number) ? ((Number) ordinalRaw).intValue() - 1 : ucData.uniqueConstraint.getColumns().size();
            ucData.uniqueConstraint.addColumn(position, new Column(columnName));
        }
        return constraintsByTable;
    }

    /**
     * Checks if the unique constraint feature is enabled in Databricks workspace
     * by querying a standard metadata table.
     */
    private boolean isUniqueConstraintFeatureEnabled(Database database) {
        // Any exception from the probe, whatever its cause, returns false and makes addTo skip the
        // snapshot for that call.
        try {
            // Try to query information_schema.table_constraints for UNIQUE constraints
            // This will fail if the feature is disabled
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
            String testQuery = "SELECT 1 FROM information_schema.table_constraints WHERE constraint_type = 'UNIQUE' LIMIT 1";

            // The rows are ignored; only whether the query runs without throwing matters, and
            // LIMIT 1 keeps the result small.
            executor.queryForList(new RawParameterizedSqlStatement(testQuery));
            return true;
        } catch (Exception e) {
            // If feature is disabled, this query will fail
            Scope.getCurrentScope().getLog(this.getClass()).fine(String.format(
                "Unique constraint feature check failed: %s", e.getMessage()));
            return false;
        }
    }

    /**
     * Helper class to store unique constraint metadata during bulk processing
     */
    static class UniqueConstraintData {
        /**
         * Set once when the constraint is first seen; the same object is then shared by the cache
         * and every table it is attached to.
         */
        UniqueConstraint uniqueConstraint;
    }

    // Override snapshotObject for fallback behavior
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        // Only logs before delegating; the returned object is whatever the superclass produces.
        Scope.getCurrentScope().getLog(this.getClass()).fine(String.format(
            "ProUniqueConstraintSnapshotGeneratorDatabricks: Falling back to individual snapshot for unique constraint %s",
            example.getName()));
        return super.snapshotObject(example, snapshot);
    }

    @Override
    public Class<? extends DatabaseObject>[] addsTo() {
        // Declares Schema and Table as the containers addTo fills, matching its two main branches.
        return new Class[] { Schema.class, Table.class };
    }

    // Override replaces to indicate this generator takes precedence over the base Databricks generator
    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Lists both the base Databricks generator and the core Liquibase generator as replaced,
        // so neither runs alongside this one.
        return new Class[] { UniqueConstraintSnapshotGeneratorDatabricks.class, UniqueConstraintSnapshotGenerator.class };
    }
}
