/*
 * Runs the Pro foreign key and unique constraint generators on a database reached through
 * DriverManager with a jdbc:databricks URL. Each test gets a fresh set of three tables. The tests
 * compare what a full snapshot prints, what a table gets when visited alone versus after a schema
 * pass on the shared snapshot, what happens when the connection is closed before the pass, and how
 * raw rows are grouped. Every test table sits in one Schema object, so objects a generator adds to
 * that schema can be checked through it.
 */
package liquibase.ext.databricks.snapshot.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import liquibase.example.HostExample;
import liquibase.ext.databricks.database.DatabricksConnection;
import liquibase.ext.databricks.database.ProDatabricksDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;

/**
 * Runs the generators on an H2 database standing in for the warehouse, with the connection opened as
 * DatabricksConnection does, which is behind the licence check of the connection wrapper.
 */
class ProSnapshotGeneratorsTest {

    /**
     * One database per test instance; setup gives it a new connection each time.
     */
    private final ProDatabricksDatabase database = new ProDatabricksDatabase();
    private Connection jdbc;
    /**
     * Catalog and name are both null, and table(...) puts every test table in this one object.
     */
    private Schema schema;
    /**
     * Shared snapshot limited to foreign keys and unique constraints. Tests that need a view with
     * no schema pass build their own.
     */
    private DatabaseSnapshot snapshot;

    @BeforeEach
    void openShop() throws Exception {
        // The URL carries ConnCatalog=shop and ConnSchema=sales, and later assertions see the
        // catalog as SHOP.
        String url = "jdbc:databricks://localhost:443/default;ConnCatalog=shop;ConnSchema=sales";
        DatabricksConnection connection = new DatabricksConnection();
        // DriverManager.getDriver returns a registered driver that accepts this URL, and it throws
        // SQLException if none does.
        connection.open(url, DriverManager.getDriver(url), new Properties());
        database.setConnection(connection);
        jdbc = connection.getUnderlyingConnection();
        // uq_customers lists region before code, the reverse of the table's column order, so the
        // order checks show that the constraint's own order is kept. The foreign key points at
        // those same two columns, and notes has no constraints at all.
        execute("CREATE TABLE customers (id INT PRIMARY KEY, code VARCHAR(9), region VARCHAR(9), CONSTRAINT uq_customers UNIQUE (region, code))",
                "CREATE TABLE orders (id INT PRIMARY KEY, customer_region VARCHAR(9), customer_code VARCHAR(9),"
                        + " CONSTRAINT fk_orders_customers FOREIGN KEY (customer_region, customer_code) REFERENCES customers (region, code))",
                "CREATE TABLE notes (id INT PRIMARY KEY, body VARCHAR(99))");
        schema = new Schema(null, null);
        snapshot = new DatabaseSnapshot(database, new SnapshotControl(ForeignKey.class, UniqueConstraint.class));
    }

    @AfterEach
    void closeShop() throws Exception {
        // Closing an already closed JDBC Connection is a no-op, so teardown still works after the
        // test that closes it early.
        jdbc.close();
    }

    @Test
    void snapshotAttachesEachKeyAndConstraintOnceWithItsColumnsInOrder() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and UTF-8 on the stream, so the printed bytes decode back the same way.
        HostExample.snapshot(database, new PrintStream(printed, true, StandardCharsets.UTF_8));
        // Tables print in name order, each constraint once with its columns in constraint order.
        // NOTES, which has none, prints its name alone. The trailing empty string makes the joined
        // text end with a line separator.
        assertEquals(String.join(System.lineSeparator(),
                "CUSTOMERS",
                "  unique constraint UQ_CUSTOMERS: (REGION, CODE)",
                "NOTES",
                "ORDERS",
                "  foreign key FK_ORDERS_CUSTOMERS: (CUSTOMER_REGION, CUSTOMER_CODE) -> CUSTOMERS(REGION, CODE)",
                ""), printed.toString(StandardCharsets.UTF_8));
    }

    @Test
    void foreignKeysComeFromTheSchemaPassOrElseFromTheTableQuery() throws Exception {
        // stores references a table in another schema, so the referenced schema must come out as
        // GEO in catalog SHOP.
        execute("CREATE SCHEMA geo", "CREATE TABLE geo.regions (code VARCHAR(9) PRIMARY KEY)",
                "CREATE TABLE stores (id INT, region VARCHAR(9), CONSTRAINT fk_stores_regions FOREIGN KEY (region) REFERENCES geo.regions (code))");
        ProForeignKeySnapshotGeneratorDatabricks generator = new ProForeignKeySnapshotGeneratorDatabricks();
        // A table visited before any schema pass is queried on its own
        Table storesAlone = table("STORES");
        // A new DatabaseSnapshot means no schema pass has run, so this table takes the table-query
        // path.
        generator.snapshot(storesAlone, new DatabaseSnapshot(database, new SnapshotControl(ForeignKey.class)));
        // The schema pass runs on the shared snapshot, and only then is a new STORES table visited
        // in it.
        generator.snapshot(schema, snapshot);
        Table stores = table("STORES");
        generator.snapshot(stores, snapshot);
        for (Table table : List.of(storesAlone, stores)) {
            Schema referenced = table.getOutgoingForeignKeys().get(0).getPrimaryKeyTable().getSchema();
            // Both paths must name the referenced table's catalog and schema the same way.
            assertEquals(List.of("SHOP", "GEO"), List.of(referenced.getCatalogName(), referenced.getName()));
        }
        // Changes after the schema pass show only for tables the pass did not see
        execute("ALTER TABLE orders DROP CONSTRAINT fk_orders_customers",
                "ALTER TABLE notes ADD CONSTRAINT fk_notes_orders FOREIGN KEY (id) REFERENCES orders (id)",
                "CREATE TABLE late (id INT, customer_code VARCHAR(9), customer_region VARCHAR(9),"
                        + " CONSTRAINT fk_late_customers FOREIGN KEY (customer_region, customer_code) REFERENCES customers (region, code))");
        Table orders = table("ORDERS");
        Table notes = table("NOTES");
        Table late = table("LATE");
        for (Table table : List.of(orders, notes, late)) {
            generator.snapshot(table, snapshot);
        }

        // ORDERS still shows its dropped key and NOTES lacks its new one, because the pass saw
        // both tables. LATE did not exist at the pass, so its key is read fresh.
        assertEquals(List.of("FK_ORDERS_CUSTOMERS"), names(orders.getOutgoingForeignKeys()));
        assertTrue(notes.getOutgoingForeignKeys().isEmpty());
        ForeignKey lateKey = late.getOutgoingForeignKeys().iterator().next();
        assertEquals("CUSTOMERS", lateKey.getPrimaryKeyTable().getName());
        // late declares customer_code before customer_region, so this order comes from the
        // constraint, not from the table.
        assertEquals(List.of("CUSTOMER_REGION", "CUSTOMER_CODE"), names(lateKey.getForeignKeyColumns()));
        assertEquals(List.of("REGION", "CODE"), names(lateKey.getPrimaryKeyColumns()));
        // The table-query path also registers the key on the shared schema.
        assertTrue(schema.getDatabaseObjects(ForeignKey.class).contains(lateKey));

        // Looked up by name on LATE; a name that no key has gives null.
        ForeignKey found = (ForeignKey) generator.snapshot(new ForeignKey().setName("FK_LATE_CUSTOMERS").setForeignKeyTable(late), snapshot);
        assertEquals(List.of("CUSTOMER_REGION", "CUSTOMER_CODE"), names(found.getForeignKeyColumns()));
        assertNull(generator.snapshot(new ForeignKey().setName("FK_NONE").setForeignKeyTable(late), snapshot));
    }

    @Test
    void uniqueConstraintsComeFromTheSchemaPassOrElseFromTheTableQuery() throws Exception {
        ProUniqueConstraintSnapshotGeneratorDatabricks generator = new ProUniqueConstraintSnapshotGeneratorDatabricks();
        // A table visited before any schema pass is queried on its own
        Table customersAlone = table("CUSTOMERS");
        // Visited with its own snapshot, before any schema pass on the shared one.
        generator.snapshot(customersAlone, new DatabaseSnapshot(database, new SnapshotControl(UniqueConstraint.class)));
        assertEquals(List.of("UQ_CUSTOMERS"), names(customersAlone.getUniqueConstraints()));
        generator.snapshot(schema, snapshot);
        // fk_orders_customers references customers(region, code), so it is dropped before
        // uq_customers on those columns.
        execute("ALTER TABLE orders DROP CONSTRAINT fk_orders_customers",
                "ALTER TABLE customers DROP CONSTRAINT uq_customers",
                "ALTER TABLE notes ADD CONSTRAINT uq_notes UNIQUE (body)",
                "CREATE TABLE late (id INT, b INT, a INT, CONSTRAINT uq_late UNIQUE (a, b))");
        Table customers = table("CUSTOMERS");
        Table notes = table("NOTES");
        Table late = table("LATE");
        for (Table table : List.of(customers, notes, late)) {
            generator.snapshot(table, snapshot);
        }

        // CUSTOMERS and NOTES keep what the pass saw. LATE is read fresh, and its (a, b)
        // constraint keeps that order though the table declares b first.
        assertEquals(List.of("UQ_CUSTOMERS"), names(customers.getUniqueConstraints()));
        assertTrue(notes.getUniqueConstraints().isEmpty());
        assertEquals(List.of("UQ_LATE"), names(late.getUniqueConstraints()));
        assertEquals(List.of("A", "B"), names(late.getUniqueConstraints().iterator().next().getColumns()));

        UniqueConstraint found = (UniqueConstraint) generator.snapshot(new UniqueConstraint().setName("UQ_LATE").setTable(late), snapshot);
        assertEquals(List.of("A", "B"), names(found.getColumns()));
    }

    @Test
    void uniqueConstraintsAreSkippedWhenTheFeatureProbeFails() throws Exception {
        ProUniqueConstraintSnapshotGeneratorDatabricks generator = new ProUniqueConstraintSnapshotGeneratorDatabricks();
        Table customers = table("CUSTOMERS");
        // Closing the connection before the schema pass makes the generator's queries fail.
        // Neither snapshot call may throw, and the table stays without constraints.
        jdbc.close();
        generator.snapshot(schema, snapshot);
        generator.snapshot(customers, snapshot);
        assertTrue(customers.getUniqueConstraints().isEmpty());
    }

    @Test
    void groupingOrdersColumnsByOrdinalAndDropsRowsWithoutNames() {
        // Rows arrive out of ordinal order, and the third has no constraint name. Grouping must
        // sort by ordinal and drop the nameless row, giving [A, B] and [X, Y].
        List<Map<String, ?>> foreignKeyRows = List.of(
                row("FK_TABLE_NAME", "ORDERS", "FK_CONSTRAINT_NAME", "FK", "FK_COLUMN_NAME", "B", "FK_ORDINAL_POSITION", 2,
                        "PK_TABLE_NAME", "CUSTOMERS", "PK_COLUMN_NAME", "Y"),
                row("FK_TABLE_NAME", "ORDERS", "FK_CONSTRAINT_NAME", "FK", "FK_COLUMN_NAME", "A", "FK_ORDINAL_POSITION", 1,
                        "PK_TABLE_NAME", "CUSTOMERS", "PK_COLUMN_NAME", "X"),
                row("FK_TABLE_NAME", "ORDERS", "FK_COLUMN_NAME", "C", "FK_ORDINAL_POSITION", 3));
        // The result is nested by table name, then by constraint name.
        ForeignKey foreignKey = new ProForeignKeySnapshotGeneratorDatabricks().groupForeignKeyData(foreignKeyRows)
                .get("ORDERS").get("FK").foreignKey;
        assertEquals(List.of("A", "B"), names(foreignKey.getForeignKeyColumns()));
        assertEquals(List.of("X", "Y"), names(foreignKey.getPrimaryKeyColumns()));

        // Same shape for unique constraints: B at 2 comes before A at 1, and the row without a
        // name must vanish.
        List<Map<String, ?>> uniqueRows = List.of(
                row("TABLE_NAME", "CUSTOMERS", "CONSTRAINT_NAME", "UQ", "COLUMN_NAME", "B", "ORDINAL_POSITION", 2),
                row("TABLE_NAME", "CUSTOMERS", "CONSTRAINT_NAME", "UQ", "COLUMN_NAME", "A", "ORDINAL_POSITION", 1),
                row("TABLE_NAME", "CUSTOMERS", "COLUMN_NAME", "C", "ORDINAL_POSITION", 3));
        UniqueConstraint uniqueConstraint = new ProUniqueConstraintSnapshotGeneratorDatabricks().groupUniqueConstraintData(uniqueRows)
                .get("CUSTOMERS").get("UQ").uniqueConstraint;
        assertEquals(List.of("A", "B"), names(uniqueConstraint.getColumns()));
    }

    /**
     * Every test table shares the one schema object, so schema-level registrations can be checked
     * through it.
     */
    private Table table(String name) {
        return new Table().setName(name).setSchema(schema);
    }

    private void execute(String... statements) throws Exception {
        try (Statement statement = jdbc.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Keys and values alternate. With an odd count the last key's value is read past the end of
     * the array, which throws.
     */
    private static Map<String, ?> row(Object... keysAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    /**
     * Keeps the objects' iteration order, so list comparisons check ordering as well as
     * membership.
     */
    private static List<String> names(Iterable<? extends DatabaseObject> objects) {
        List<String> names = new ArrayList<>();
        objects.forEach(object -> names.add(object.getName()));
        return names;
    }
}
