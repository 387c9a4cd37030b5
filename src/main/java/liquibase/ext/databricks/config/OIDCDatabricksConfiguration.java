package liquibase.ext.databricks.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfigurationValueObfuscator;

/**
 * Configuration definitions for Databricks OAuth authentication.
 */
public class OIDCDatabricksConfiguration implements AutoloadedConfigurations {

    /**
     * OAuth Client ID for authentication.
     * Configuration key: liquibase.databricks.oauth.clientId
     */
    public static final ConfigurationDefinition<String> OAUTH_CLIENT_ID;

    /**
     * OAuth Client Secret for authentication.
     * Configuration key: liquibase.databricks.oauth.clientSecret
     */
    public static final ConfigurationDefinition<String> OAUTH_CLIENT_SECRET;

    /**
     * HTTP Path for the Databricks connection.
     * Configuration key: liquibase.databricks.httpPath
     */
    public static final ConfigurationDefinition<String> HTTP_PATH;

    /**
     * Authentication mechanism (e.g., OAUTH).
     * Configuration key: liquibase.databricks.authMechanism
     */
    public static final ConfigurationDefinition<String> AUTH_MECHANISM;

    /**
     * Authentication flow type (1 for M2M).
     * Configuration key: liquibase.databricks.oauth.authFlow
     */
    public static final ConfigurationDefinition<String> AUTH_FLOW;

    /**
     * Schema name for the connection.
     * Configuration key: liquibase.databricks.schema
     */
    public static final ConfigurationDefinition<String> CONN_SCHEMA;

    /**
     * Catalog name for the connection.
     * Configuration key: liquibase.databricks.catalog
     */
    public static final ConfigurationDefinition<String> CONN_CATALOG;

    static {
        // The builder puts "liquibase.databricks." before each name, so "oauth.clientId" becomes
        // "liquibase.databricks.oauth.clientId". The names in ConfigurationKeys must stay
        // identical to the ones defined here.
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.databricks");

        OAUTH_CLIENT_ID = builder.define("oauth.clientId", String.class)
                .setDescription("Client ID for OAuth authentication with Databricks")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .referenceScoped()
                .build();

        OAUTH_CLIENT_SECRET = builder.define("oauth.clientSecret", String.class)
                .setDescription("Client Secret for OAuth authentication with Databricks")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .referenceScoped()
                .build();

        // The HTTP path is masked like the credentials but is not reference-scoped, so it has no
        // separate reference-connection key.
        HTTP_PATH = builder.define("httpPath", String.class)
                .setDescription("HTTP Path for the Databricks SQL warehouse")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();

        AUTH_MECHANISM = builder.define("authMechanism", String.class)
                .setDescription("Authentication mechanism for Databricks (e.g., OAUTH)")
                .referenceScoped()
                .build();

        // Defaulting to "1" means the wrapper always has a value to send as Auth_Flow unless one
        // is set explicitly.
        AUTH_FLOW = builder.define("oauth.authFlow", String.class)
                .setDescription("OAuth flow type (1 for M2M)")
                .setDefaultValue("1")
                .referenceScoped()
                .build();

        // Schema and catalog are not reference-scoped, so both connections read the same keys.
        CONN_SCHEMA = builder.define("schema", String.class)
                .setDescription("Schema name for the connection")
                .build();

        CONN_CATALOG = builder.define("catalog", String.class)
                .setDescription("Catalog name for the connection")
                .build();
    }

    /**
     * Configuration keys for OIDCDatabricksConfiguration.
     * This class provides the key constants for all properties in this configuration.
     */
    public static class ConfigurationKeys {
        // Base configuration key
        public static final String BASE = "liquibase.databricks";

        // OAuth Configuration Keys
        public static final String OAUTH_CLIENT_ID = "oauth.clientId";
        public static final String OAUTH_CLIENT_SECRET = "oauth.clientSecret";

        // Connection parameter keys
        public static final String HTTP_PATH = "httpPath";
        public static final String AUTH_MECHANISM = "authMechanism";

        // OAuth flow type
        public static final String AUTH_FLOW = "oauth.authFlow";

        // Connection architecture parameters
        public static final String CONN_SCHEMA = "schema";
        public static final String CONN_CATALOG = "catalog";

        /**
         * Helper to get the full configuration key path for a given property.
         *
         * @param keyName the property name
         * @return the full configuration key
         */
        public static String getFullKey(String keyName) {
            // The name is not checked against the constants, so getFullKey("httpPath") gives
            // "liquibase.databricks.httpPath" and a null name gives "liquibase.databricks.null".
            return BASE + "." + keyName;
        }
    }

}
