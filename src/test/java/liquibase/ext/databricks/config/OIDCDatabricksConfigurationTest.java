/*
 * Checks how OIDCDatabricksConfiguration resolves its settings through Liquibase's Scope: a scoped
 * value first, then a system property, then the built-in default. It also checks that a reference
 * connection switches some settings, but not all, to their reference-prefixed keys. Finally it
 * checks that every definition's key equals the full form of its short name in ConfigurationKeys.
 */
package liquibase.ext.databricks.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import liquibase.Scope;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.ext.databricks.config.OIDCDatabricksConfiguration.ConfigurationKeys;

class OIDCDatabricksConfigurationTest {

    @Test
    void settingsAreReadFromTheScopeThenSystemPropertiesElseTheDefault() throws Exception {
        // Set before the scope and cleared in finally, so the property never leaks into other
        // tests, even when an assertion fails.
        System.setProperty("liquibase.databricks.httpPath", "/sql/from-property");
        try {
            Scope.child(Map.of("liquibase.databricks.oauth.clientId", "scoped-id"), () -> {
                // clientId comes from the scope map, and httpPath comes only from the system
                // property. AUTH_FLOW is set nowhere and falls back to its default "1".
                assertEquals("scoped-id", OIDCDatabricksConfiguration.OAUTH_CLIENT_ID.getCurrentValue());
                assertEquals("/sql/from-property", OIDCDatabricksConfiguration.HTTP_PATH.getCurrentValue());
                assertEquals("1", OIDCDatabricksConfiguration.AUTH_FLOW.getCurrentValue());
            });
        } finally {
            System.clearProperty("liquibase.databricks.httpPath");
        }
    }

    @Test
    void referenceConnectionReadsTheReferenceKeyOfReferenceScopedSettingsOnly() throws Exception {
        // Both the target key and the reference key are set for clientId and for schema, so each
        // assertion shows which key the definition reads.
        Scope.child(Map.of("liquibase.connection.isReference", true,
                "liquibase.databricks.oauth.clientId", "target-id",
                "liquibase.databricks.reference.oauth.clientId", "reference-id",
                "liquibase.databricks.schema", "target_schema",
                "liquibase.databricks.reference.schema", "reference_schema"), () -> {
            assertEquals("reference-id", OIDCDatabricksConfiguration.OAUTH_CLIENT_ID.getCurrentValue());
            // The schema keeps its target value although a reference schema is set, so the
            // reference switch does not apply to this setting.
            assertEquals("target_schema", OIDCDatabricksConfiguration.CONN_SCHEMA.getCurrentValue());
        });
    }

    @Test
    void fullKeysMatchTheDefinitions() {
        // Map.of throws on a repeated key, so two ConfigurationKeys names with the same value
        // would fail here before any assertion runs.
        Map<String, ConfigurationDefinition<String>> definitions = Map.of(
                ConfigurationKeys.OAUTH_CLIENT_ID, OIDCDatabricksConfiguration.OAUTH_CLIENT_ID,
                ConfigurationKeys.OAUTH_CLIENT_SECRET, OIDCDatabricksConfiguration.OAUTH_CLIENT_SECRET,
                ConfigurationKeys.HTTP_PATH, OIDCDatabricksConfiguration.HTTP_PATH,
                ConfigurationKeys.AUTH_MECHANISM, OIDCDatabricksConfiguration.AUTH_MECHANISM,
                ConfigurationKeys.AUTH_FLOW, OIDCDatabricksConfiguration.AUTH_FLOW,
                ConfigurationKeys.CONN_SCHEMA, OIDCDatabricksConfiguration.CONN_SCHEMA,
                ConfigurationKeys.CONN_CATALOG, OIDCDatabricksConfiguration.CONN_CATALOG);
        definitions.forEach((name, definition) -> assertEquals(definition.getKey(), ConfigurationKeys.getFullKey(name)));
        // Pins the prefix: "oauth.clientSecret" becomes "liquibase.databricks.oauth.clientSecret".
        assertEquals("liquibase.databricks.oauth.clientSecret", ConfigurationKeys.getFullKey("oauth.clientSecret"));
    }
}
