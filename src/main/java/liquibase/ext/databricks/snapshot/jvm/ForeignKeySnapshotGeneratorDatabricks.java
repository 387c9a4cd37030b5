/*
 * Snapshots Databricks foreign keys by running one information_schema query per table and grouping
 * its rows into ForeignKey objects. getPriority makes this generator win only on a
 * DatabricksDatabase, and replaces() takes the stock generator's place. addTo attaches every key
 * of a found table, while snapshotObject reruns the same table query and picks one key by name.
 * Both paths go through queryForeignKeys, and the class holds no fields, so every call costs one
 * query and nothing is reused between calls.
 */
package liquibase.ext.databricks.snapshot.jvm;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.ForeignKeySnapshotGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Databricks foreign key snapshot generator, reading one table's foreign keys at a time from
 * Unity Catalog information_schema.
 */
public class ForeignKeySnapshotGeneratorDatabricks extends ForeignKeySnapshotGenerator {

    // Catalog, schema and table name are bound as parameters, in that order
    private static final String TABLE_FOREIGN_KEYS_QUERY =
        "SELECT " +
        "    kcu.constraint_name AS CONSTRAINT_NAME, " +
        "    kcu.column_name AS COLUMN_NAME, " +
        "    pk_kcu.table_catalog AS PK_TABLE_CATALOG, " +
        "    pk_kcu.table_schema AS PK_TABLE_SCHEMA, " +
        "    pk_kcu.table_name AS PK_TABLE_NAME, " +
        "    pk_kcu.column_name AS PK_COLUMN_NAME " +
        "FROM information_schema.referential_constraints rc " +
        "JOIN information_schema.key_column_usage kcu " +
        "    ON rc.constraint_catalog = kcu.constraint_catalog " +
        "    AND rc.constraint_schema = kcu.constraint_schema " +
        "    AND rc.constraint_name = kcu.constraint_name " +
        "JOIN information_schema.key_column_usage pk_kcu " +
        "    ON rc.unique_constraint_catalog = pk_kcu.constraint_catalog " +
        "    AND rc.unique_constraint_schema = pk_kcu.constraint_schema " +
        "    AND rc.unique_constraint_name = pk_kcu.constraint_name " +
        "    AND kcu.position_in_unique_constraint = pk_kcu.ordinal_position " +
        "WHERE kcu.table_catalog = ? " +
        "    AND kcu.table_schema = ? " +
        "    AND kcu.table_name = ? " +
        "ORDER BY kcu.constraint_name, kcu.ordinal_position";

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (database instanceof DatabricksDatabase) {
            // Adds PRIORITY_DATABASE to the base generator's priority so this class outranks it on
            // Databricks. On any other database PRIORITY_NONE keeps it from being picked at all.
            return super.getPriority(objectType, database) + PRIORITY_DATABASE;
        }
        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // Only found tables get keys attached; any other found object is left untouched.
        if (foundObject instanceof Table) {
            Table table = (Table) foundObject;
            for (ForeignKey foreignKey : queryForeignKeys(table, snapshot.getDatabase())) {
                // Each key goes onto the table's outgoing list and into the table's schema, so it
                // can be reached from either. The table must therefore have a schema set.
                table.getOutgoingForeignKeys().add(foreignKey);
                table.getSchema().addDatabaseObject(foreignKey);
            }
        }
    }

    /**
     * The foreign key named like the example on the example's table, or null when there is none.
     */
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        // The example must be a ForeignKey with its foreign key table set. Its name is compared
        // with equals, so "fk_a" does not match a returned "FK_A".
        for (ForeignKey foreignKey : queryForeignKeys(((ForeignKey) example).getForeignKeyTable(), snapshot.getDatabase())) {
            if (foreignKey.getName().equals(example.getName())) {
                return foreignKey;
            }
        }
        return null;
    }

    private Collection<ForeignKey> queryForeignKeys(Table table, Database database) throws DatabaseException {
        // One entry per constraint name, in the query's order by constraint name.
        Map<String, ForeignKey> foreignKeys = new LinkedHashMap<>();
        // Rows come ordered by ordinal position, so each column is appended in key order
        for (Map<String, ?> row : DatabricksSchemaTableLister.queryForTable(TABLE_FOREIGN_KEYS_QUERY, table, database)) {
            // The first row of a constraint creates the key and fixes its referenced table from
            // that row's PK_TABLE_* columns. Later rows of the same constraint only add columns.
            ForeignKey foreignKey = foreignKeys.computeIfAbsent((String) row.get("CONSTRAINT_NAME"), name -> {
                ForeignKey newForeignKey = new ForeignKey().setName(name).setForeignKeyTable(table);
                // The referenced table is a new Table built from the row's names, not an object
                // taken from the snapshot. Its schema is made from the referenced catalog and
                // schema names.
                newForeignKey.setPrimaryKeyTable(new Table().setName((String) row.get("PK_TABLE_NAME"))
                        .setSchema(new Schema((String) row.get("PK_TABLE_CATALOG"), (String) row.get("PK_TABLE_SCHEMA"))));
                return newForeignKey;
            });
            // Each row pairs one referencing column with the referenced column at the same
            // position, because the query joins position_in_unique_constraint to the referenced
            // key's ordinal_position. Example: a key on (a, b) referencing (x, y) gives the rows
            // (a, x) then (b, y), so the lists become [a, b] and [x, y].
            foreignKey.addForeignKeyColumn(new Column((String) row.get("COLUMN_NAME")));
            foreignKey.addPrimaryKeyColumn(new Column((String) row.get("PK_COLUMN_NAME")));
        }
        // Empty when the table has no foreign keys; the values keep their insertion order.
        return foreignKeys.values();
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Names the stock generator that this class takes the place of for foreign keys.
        return new Class[]{ForeignKeySnapshotGenerator.class};
    }
}
