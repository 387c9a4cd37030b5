// Does the host's part in a try of this plug-in, and no more: loads the registered services, picks the database
// and connection types of highest priority, opens the connection to the URL given as the argument through its
// JDBC driver, then snapshots the default schema's foreign keys and unique constraints. Settings are read from
// -D system properties.
package liquibase.example;

import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;

public final class HostExample {

    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        String url = args[0];
        // Priority alone picks the database type here, before any connection is open, unlike
        // Liquibase, which picks only among the database types that accept the connection.
        Database database = highestPriority(Database.class, Database::getPriority);
        DatabaseConnection connection = highestPriority(DatabaseConnection.class, DatabaseConnection::getPriority);
        System.out.println("Database: " + database.getClass().getName());
        System.out.println("Connection: " + connection.getClass().getName());
        try {
            connection.open(url, DriverManager.getDriver(url), new Properties());
        } catch (DatabaseException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        database.setConnection(connection);
        snapshot(database, System.out);
    }

    public static <T> T highestPriority(Class<T> type, ToIntFunction<T> priority) {
        return ServiceLoader.load(type).stream().map(ServiceLoader.Provider::get)
                .max(Comparator.comparingInt(priority)).orElseThrow();
    }

    /**
     * The registered snapshot generators that no other registered one replaces.
     */
    public static List<SnapshotGenerator> snapshotGenerators() {
        List<SnapshotGenerator> generators = ServiceLoader.load(SnapshotGenerator.class).stream()
                .map(ServiceLoader.Provider::get).collect(Collectors.toList());
        Set<Class<?>> replaced = generators.stream().flatMap(generator -> Arrays.stream(generator.replaces()))
                .collect(Collectors.toSet());
        generators.removeIf(generator -> replaced.contains(generator.getClass()));
        return generators;
    }

    /**
     * Lists the default schema's tables, runs the generators on the schema and then on each table, and prints
     * each table with its foreign keys and unique constraints.
     */
    public static Schema snapshot(Database database, PrintStream out) throws Exception {
        Schema schema = new Schema(database.getDefaultCatalogName(), database.getDefaultSchemaName());
        try (ResultSet tables = ((JdbcConnection) database.getConnection()).getUnderlyingConnection().getMetaData()
                .getTables(schema.getCatalogName(), schema.getName(), null, null)) {
            while (tables.next()) {
                schema.addDatabaseObject(new Table().setName(tables.getString("TABLE_NAME")).setSchema(schema));
            }
        }
        DatabaseSnapshot snapshot = new DatabaseSnapshot(database, new SnapshotControl(ForeignKey.class, UniqueConstraint.class));
        List<SnapshotGenerator> generators = snapshotGenerators();
        // Every generator that is not replaced runs on every object, whatever its getPriority
        // returns, unlike Liquibase, which orders the generators for each type by priority and
        // leaves out those with PRIORITY_NONE.
        for (SnapshotGenerator generator : generators) {
            generator.snapshot(schema, snapshot);
        }
        for (Table table : schema.getDatabaseObjects(Table.class)) {
            for (SnapshotGenerator generator : generators) {
                generator.snapshot(table, snapshot);
            }
            out.println(table.getName());
            for (ForeignKey foreignKey : table.getOutgoingForeignKeys()) {
                out.println("  foreign key " + foreignKey.getName() + ": " + names(foreignKey.getForeignKeyColumns())
                        + " -> " + foreignKey.getPrimaryKeyTable().getName() + names(foreignKey.getPrimaryKeyColumns()));
            }
            for (UniqueConstraint uniqueConstraint : table.getUniqueConstraints()) {
                out.println("  unique constraint " + uniqueConstraint.getName() + ": " + names(uniqueConstraint.getColumns()));
            }
        }
        return schema;
    }

    private static String names(List<? extends DatabaseObject> objects) {
        return objects.stream().map(DatabaseObject::getName).collect(Collectors.joining(", ", "(", ")"));
    }
}
