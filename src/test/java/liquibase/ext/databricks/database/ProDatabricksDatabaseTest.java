/*
 * Checks that service registration resolves to the Pro classes and that ProDatabricksDatabase
 * reports its commit behaviour. HostExample.highestPriority is given each interface's getPriority,
 * and the test expects the Pro implementations to come out on top. The snapshot generator check
 * compares sets, so it needs exactly the two Pro generators, no more and no fewer.
 */
package liquibase.ext.databricks.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.example.HostExample;
import liquibase.ext.databricks.config.OIDCDatabricksConfiguration;
import liquibase.ext.databricks.snapshot.jvm.ProForeignKeySnapshotGeneratorDatabricks;
import liquibase.ext.databricks.snapshot.jvm.ProUniqueConstraintSnapshotGeneratorDatabricks;
import liquibase.statement.core.RawParameterizedSqlStatement;

class ProDatabricksDatabaseTest {

    @Test
    void registeredServicesPickTheProClasses() {
        assertInstanceOf(ProDatabricksDatabase.class, HostExample.highestPriority(Database.class, Database::getPriority));
        assertInstanceOf(DatabricksProConnectionWrapper.class,
                HostExample.highestPriority(DatabaseConnection.class, DatabaseConnection::getPriority));
        assertEquals(Set.of(ProForeignKeySnapshotGeneratorDatabricks.class, ProUniqueConstraintSnapshotGeneratorDatabricks.class),
                HostExample.snapshotGenerators().stream().map(Object::getClass).collect(Collectors.toSet()));
        // ServiceLoader.Provider.type() yields the provider class without instantiating it.
        assertTrue(ServiceLoader.load(AutoloadedConfigurations.class).stream()
                .anyMatch(provider -> provider.type() == OIDCDatabricksConfiguration.class));
    }

    @Test
    void dataDefinitionAndEveryStatementCommit() {
        ProDatabricksDatabase database = new ProDatabricksDatabase();
        assertTrue(database.dataDefinitionAutoCommitted());
        // Even a plain SELECT counts as a committing statement.
        assertTrue(database.doesStatementCommit(new RawParameterizedSqlStatement("SELECT 1")));
    }
}
