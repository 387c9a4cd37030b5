/*
 * Snapshots Databricks unique constraints with one information_schema query per table. The query
 * keeps only constraints of type UNIQUE, and the rows are grouped by constraint name. Priority and
 * replaces() put this generator in place of the stock one, but only on a DatabricksDatabase. addTo
 * attaches every constraint of a found table, and snapshotObject reruns the same query and returns
 * the one whose name matches. Both therefore share queryUniqueConstraints and its column ordering.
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
import liquibase.snapshot.jvm.UniqueConstraintSnapshotGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;

/**
 * Databricks unique constraint snapshot generator, reading one table's unique constraints at a
 * time from Unity Catalog information_schema.
 */
public class UniqueConstraintSnapshotGeneratorDatabricks extends UniqueConstraintSnapshotGenerator {

    // Catalog, schema and table name are bound as parameters, in that order
    private static final String TABLE_UNIQUE_CONSTRAINTS_QUERY =
        "SELECT " +
        "    tc.constraint_name AS CONSTRAINT_NAME, " +
        "    kcu.column_name AS COLUMN_NAME " +
        "FROM information_schema.table_constraints tc " +
        "JOIN information_schema.key_column_usage kcu " +
        "    ON tc.constraint_catalog = kcu.constraint_catalog " +
        "    AND tc.constraint_schema = kcu.constraint_schema " +
        "    AND tc.constraint_name = kcu.constraint_name " +
        "WHERE tc.constraint_type = 'UNIQUE' " +
        "    AND tc.table_catalog = ? " +
        "    AND tc.table_schema = ? " +
        "    AND tc.table_name = ? " +
        "ORDER BY tc.constraint_name, kcu.ordinal_position";

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (database instanceof DatabricksDatabase) {
            // Outranks the stock generator on Databricks by adding PRIORITY_DATABASE.
            // PRIORITY_NONE rules this generator out on every other database.
            return super.getPriority(objectType, database) + PRIORITY_DATABASE;
        }
        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        if (foundObject instanceof Table) {
            Table table = (Table) foundObject;
            for (UniqueConstraint uniqueConstraint : queryUniqueConstraints(table, snapshot.getDatabase())) {
                // Attached both to the table and to its schema, so the table needs a schema set.
                table.getUniqueConstraints().add(uniqueConstraint);
                table.getSchema().addDatabaseObject(uniqueConstraint);
            }
        }
    }

    /**
     * The unique constraint named like the example on the example's table, or null when there is none.
     */
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        // The example must be a UniqueConstraint with its table set. Names are matched
        // case-sensitively with equals.
        for (UniqueConstraint uniqueConstraint : queryUniqueConstraints(((UniqueConstraint) example).getTable(), snapshot.getDatabase())) {
            if (uniqueConstraint.getName().equals(example.getName())) {
                return uniqueConstraint;
            }
        }
        return null;
    }

    private Collection<UniqueConstraint> queryUniqueConstraints(Table table, Database database) throws DatabaseException {
        Map<String, UniqueConstraint> uniqueConstraints = new LinkedHashMap<>();
        // Rows come ordered by ordinal position, so each column is appended in key order
        for (Map<String, ?> row : DatabricksSchemaTableLister.queryForTable(TABLE_UNIQUE_CONSTRAINTS_QUERY, table, database)) {
            // The first row for a name creates the constraint on this table; later rows with the
            // same name reuse it.
            UniqueConstraint uniqueConstraint = uniqueConstraints.computeIfAbsent((String) row.get("CONSTRAINT_NAME"),
                name -> new UniqueConstraint().setName(name).setTable(table));
            // Passing the current column count as the index appends the column. Columns therefore
            // land in row order: for UNIQUE (a, b) the rows come a then b, giving [a, b] whatever
            // the table's column order.
            uniqueConstraint.addColumn(uniqueConstraint.getColumns().size(), new Column((String) row.get("COLUMN_NAME")));
        }
        return uniqueConstraints.values();
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        return new Class[]{UniqueConstraintSnapshotGenerator.class};
    }
}
