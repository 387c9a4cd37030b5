package liquibase.ext.databricks.database;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.exception.DatabaseException;
import liquibase.ext.databricks.config.OIDCDatabricksConfiguration;
import liquibase.license.LicenseServiceUtils;

/**
 * Extension of DatabricksConnection that provides enhanced connection capabilities
 * but does NOT contribute as a database implementation of Liquibase.
 * This extension is designed purely to wrap the existing Databricks connection
 * with modified behavior for OAuth OIDC authentication.
 * 
 * Note: The actual database implementation is handled by ProDatabricksDatabase,
 * which extends the base DatabricksDatabase. This wrapper only ensures proper connection handling.
 */
public class DatabricksProConnectionWrapper extends DatabricksConnection {

    private static final String FEATURE_NAME = "Databricks Commercial Extension";
    private static final String OIDC_FEATURE_NAME = "Databricks OAuth Authentication";
    // URL parameter names for Databricks JDBC driver
    private static final String SCHEMA_PARAMETER = "ConnSchema";
    private static final String CATALOG_PARAMETER = "ConnCatalog";

    // Regex to find a schema name in the URL path (e.g., :443/myschema) for backward compatibility
    private static final Pattern SCHEMA_NAME_AFTER_PORT_REGEX = Pattern.compile(":\\d{1,5}/(\\w+)");

    public DatabricksProConnectionWrapper() {
        super();
    }

    /**
     * Constructor that wraps an existing DatabricksConnection.
     *
     * @param connection The connection to wrap.
     */
    public DatabricksProConnectionWrapper(Connection connection) {
        super(connection);
    }

    @Override
    public int getPriority() {
        // This ranks above the base DatabricksConnection, so the wrapper is chosen over it for the
        // same connections.
        return super.getPriority() + 10;
    }

    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        try {
            // OAuth mode depends only on the configured authMechanism, compared
            // case-insensitively. An AuthMech already in the URL does not select it. Both branches
            // require a license, each checked under a different feature name.
            if (isOauthConnection()) {
                LicenseServiceUtils.checkProLicenseAndThrowException(OIDC_FEATURE_NAME);
                openOAuthConnection(url, driverObject, driverProperties);
            } else {
                LicenseServiceUtils.checkProLicenseAndThrowException(FEATURE_NAME);
                super.open(url, driverObject, driverProperties);
            }
        } catch (Exception e) {
            // Every failure is rewrapped here, including the license check and the
            // missing-parameter DatabaseException, so messages always begin with "Failed to open
            // connection:".
            throw new DatabaseException("Failed to open connection: " + e.getMessage(), e);
        }
    }

    private boolean isOauthConnection() {
        // An unset mechanism yields false and selects the plain connection path.
        return "OAUTH".equalsIgnoreCase(OIDCDatabricksConfiguration.AUTH_MECHANISM.getCurrentValue());
    }

    private void openOAuthConnection(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        // Get configuration values from OIDCDatabricksConfiguration
        String clientId = OIDCDatabricksConfiguration.OAUTH_CLIENT_ID.getCurrentValue();
        String clientSecret = OIDCDatabricksConfiguration.OAUTH_CLIENT_SECRET.getCurrentValue();
        String httpPath = OIDCDatabricksConfiguration.HTTP_PATH.getCurrentValue();
        String authFlow = OIDCDatabricksConfiguration.AUTH_FLOW.getCurrentValue();
        String schema = OIDCDatabricksConfiguration.CONN_SCHEMA.getCurrentValue();
        String catalog = OIDCDatabricksConfiguration.CONN_CATALOG.getCurrentValue();

        // Build complete JDBC URL with parameters from configuration
        String baseUrl = getBaseUrl(url);
        Map<String, String> urlParams = parseUrlParams(url);

        // This must run before validation, because the HTTP path that gets checked is the resolved
        // one, taken from configuration or the URL.
        resolveUrlParamsAndLiquibaseProperties(urlParams, baseUrl, schema, catalog, httpPath);

        validateOAuthParameters(clientId, clientSecret, urlParams.get("httpPath"));

        // Add OAuth-specific parameters
        urlParams.put("Auth_Flow", authFlow);
        // Auth_Flow, AuthMech and ssl replace any value the URL already had. putIfAbsent keeps a
        // UserAgentEntry or EnableArrow supplied in the URL.
        urlParams.put("AuthMech", "11"); // OAuth mechanism
        urlParams.put("ssl", "1");
        urlParams.putIfAbsent("UserAgentEntry", "Liquibase");
        urlParams.putIfAbsent("EnableArrow", "0");
        
        String connectionUrl = buildJdbcUrl(baseUrl, urlParams);
        
        // Build connection properties - keep existing driverProperties as base
        Properties connectionProperties = new Properties();
        // Copying into a new Properties keeps the caller's driverProperties unchanged by the puts
        // and removals below.
        connectionProperties.putAll(driverProperties); // Retain existing properties
        
        // Add OAuth-specific properties for the driver
        connectionProperties.put("OAuth2ClientID", clientId);
        connectionProperties.put("OAuth2Secret", clientSecret);

        //remove all properties that are present keys of urlParams
        urlParams.keySet().forEach(connectionProperties::remove);

        // A property whose key is also a URL parameter has been dropped, so the URL value is the
        // only one passed. This includes OAuth2ClientID or OAuth2Secret if the URL names them. The
        // logged URL carries no configured credentials, because those travel only as properties.
        Scope.getCurrentScope().getLog(getClass()).info("Attempting OAuth connection to Databricks with URL: " + connectionUrl);
        openConn(connectionUrl, driverObject, connectionProperties);
    }

    /**
     * Resolves the connection's schema/catalog and HTTP path from Liquibase configuration, with fallback to URL parsing.
     * <p>
     * Resolution precedence for schema:
     * <ol>
     *   <li>ConfigurationKeys.CONN_SCHEMA from Liquibase configuration
     *   <li>SCHEMA_PARAMETER in the existing URL parameters (Primary JDBC URL)
     *   <li>Backward compatibility: Schema name found directly after port number  (e.g., :443/schema_name) in base URL.
     * </ol>
     * The resolved values are updated in the {@code urlParams} map. Schema and Catalog parameters are only set if
     * their values are available from configuration or parsed from the URL.
     * <p>
     * <b>Note on HTTP Path:</b> The {@code httpPath} from configuration is put into {@code urlParams} only when it
     * is non-empty; otherwise any value already present in the URL parameters is kept.
     *
     * @param urlParams The map of URL parameters to be updated. This map is modified in place.
     * @param baseUrl The base JDBC URL string, used for fallback schema parsing.
     * @param schema The schema name retrieved from configuration ({@code OIDCDatabricksConfiguration.CONN_SCHEMA}). Can be null or empty.
     * @param catalog The catalog name retrieved from configuration ({@code OIDCDatabricksConfiguration.CONN_CATALOG}). Can be null or empty.
     * @param httpPath The HTTP path retrieved from configuration ({@code OIDCDatabricksConfiguration.HTTP_PATH}). Can be null or empty.
     */
    private void resolveUrlParamsAndLiquibaseProperties(Map<String, String> urlParams, String baseUrl, String schema, String catalog, String httpPath) {
        // A configured schema overrides any ConnSchema in the URL. An empty string counts as
        // unset.
        if (schema != null && !schema.isEmpty()) {
            urlParams.put(SCHEMA_PARAMETER, schema);
        } else {
            // backward compatibility for schema URLs like: "jdbc:databricks://...:443/schema"
            if (!urlParams.containsKey(SCHEMA_PARAMETER)) {
                // The legacy form is tried only when neither configuration nor the URL gives
                // ConnSchema. For "...:443/default;..." the schema is "default". \w+ stops at the
                // first character that is not a letter, digit or underscore.
                Matcher legacySchemaMatcher = SCHEMA_NAME_AFTER_PORT_REGEX.matcher(baseUrl);
                if (legacySchemaMatcher.find()) {
                    urlParams.put(SCHEMA_PARAMETER, legacySchemaMatcher.group(1));
                }
            }
        }

        // The catalog is only ever taken from configuration. Otherwise the URL's own ConnCatalog,
        // if any, stays.
        if (catalog != null && !catalog.isEmpty()) {
            urlParams.put(CATALOG_PARAMETER, catalog);
        }

        // A configured path replaces the URL's httpPath. An empty one leaves the URL value in
        // place.
        if (httpPath != null && !httpPath.isEmpty()) {
            urlParams.put("httpPath", httpPath);
        }
    }

    /**
     * Validates essential Databricks OAuth connection parameters.
     * This method checks for the presence of Client ID, Client Secret and HTTP Path.
     *
     * @param clientId The OAuth client ID.
     * @param clientSecret The OAuth client secret.
     * @param httpPath The resolved HTTP path.
     * @throws DatabaseException If required parameters are missing.
     */
    private void validateOAuthParameters(String clientId, String clientSecret, String httpPath) throws DatabaseException {
        // On a reference connection, the error messages name the reference-scoped configuration keys.
        boolean isReference = isReferenceConnection();
        String onConnection = isReference ? " on the reference connection" : "";

        if (clientId == null || clientId.isEmpty()) {
            throw new DatabaseException("OAuth Client ID ('" + companionKey(OIDCDatabricksConfiguration.OAUTH_CLIENT_ID, isReference) + "') is required when using OAuth authentication" + onConnection + ".");
        }

        if (clientSecret == null || clientSecret.isEmpty()) {
            throw new DatabaseException("OAuth Client Secret ('" + companionKey(OIDCDatabricksConfiguration.OAUTH_CLIENT_SECRET, isReference) + "') is required when using OAuth authentication" + onConnection + ".");
        }

        if (httpPath == null || httpPath.isEmpty()) {
            // No key is named here because the path may come from either the URL or configuration.
            throw new DatabaseException("HTTP Path is required when using OAuth authentication" + onConnection + ".");
        }
    }

    /**
     * True when the current scope marks the connection being opened as a reference connection.
     */
    private static boolean isReferenceConnection() {
        // Boolean.TRUE.equals treats a missing or null scope value as false.
        return Boolean.TRUE.equals(Scope.getCurrentScope().get("liquibase.connection.isReference", Boolean.FALSE));
    }

    /**
     * Returns the reference-scoped key ({@code liquibase.databricks.reference.*}) for a definition when
     * on a reference connection, otherwise the definition's own key.
     */
    private static String companionKey(ConfigurationDefinition<?> definition, boolean isReference) {
        // The definition key is the base namespace plus the property name,
        // e.g. "liquibase.databricks.httpPath".
        String base = OIDCDatabricksConfiguration.ConfigurationKeys.BASE;
        String key = definition.getKey();
        // "liquibase.databricks.oauth.clientId" becomes
        // "liquibase.databricks.reference.oauth.clientId" on a reference connection.
        return isReference ? base + ".reference." + key.substring(base.length() + 1) : key;
    }
}
