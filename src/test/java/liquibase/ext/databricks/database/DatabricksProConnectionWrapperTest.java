/*
 * Exercises DatabricksProConnectionWrapper through a proxy Driver that records the URL and
 * Properties it is handed, then connects through DatabricksWarehouseDriver. The public open must
 * refuse and never reach the driver. The OAuth path is reached by reflection on the private
 * openOAuthConnection, with settings layered over CREDENTIALS through Scope.child. Assertions
 * compare the exact rewritten URL, parameter order included, and the properties the driver
 * received. JUnit creates a new instance for each test, so connectedUrl starts null in every one.
 */
package liquibase.ext.databricks.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Driver;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import liquibase.Scope;
import liquibase.exception.DatabaseException;
import warehouse.DatabricksWarehouseDriver;

class DatabricksProConnectionWrapperTest {

    /**
     * Settings every OAuth test starts from. Map.of is immutable, so the helpers copy it into a
     * HashMap before changing it.
     */
    private static final Map<String, Object> CREDENTIALS = Map.of(
            "liquibase.databricks.authMechanism", "OAUTH",
            "liquibase.databricks.oauth.clientId", "client-id",
            "liquibase.databricks.oauth.clientSecret", "client-secret");

    /** What the driver was handed: the URL and the properties. */
    private String connectedUrl;
    private Properties connectedProperties;

    /** Records what it is handed, then connects through the warehouse driver. */
    private final Driver recordingDriver = (Driver) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{Driver.class}, (proxy, method, args) -> {
                // Any Driver method other than connect throws, so a test fails if the wrapper asks
                // the driver anything else.
                if (!method.getName().equals("connect")) {
                    throw new UnsupportedOperationException(method.getName());
                }
                // Recorded before connecting, so the values stay available even if the connect
                // call then throws.
                connectedUrl = (String) args[0];
                connectedProperties = (Properties) args[1];
                return new DatabricksWarehouseDriver().connect(connectedUrl, connectedProperties);
            });

    @Test
    void openIsRefusedWithoutALicence() throws Exception {
        String url = "jdbc:databricks://localhost:443/default;httpPath=/sql/1";
        DatabaseException plain = assertThrows(DatabaseException.class,
                () -> new DatabricksProConnectionWrapper().open(url, recordingDriver, new Properties()));
        // The refusal is reported as a connection-open failure rather than a separate exception
        // type.
        assertTrue(plain.getMessage().startsWith("Failed to open connection: "));
        assertTrue(plain.getMessage().contains("Databricks Commercial Extension"));

        // A lower-case "oauth" still selects the OAuth message, so the mechanism value is matched
        // without regard to case.
        Scope.child(Map.of("liquibase.databricks.authMechanism", "oauth"), () -> {
            DatabaseException oauth = assertThrows(DatabaseException.class,
                    () -> new DatabricksProConnectionWrapper().open(url, recordingDriver, new Properties()));
            assertTrue(oauth.getMessage().startsWith("Failed to open connection: "));
            assertTrue(oauth.getMessage().contains("Databricks OAuth Authentication"));
        });
        // Still null, so neither refusal reached the driver.
        assertNull(connectedUrl);
    }

    @Test
    void oauthUrlTakesTheLegacySchemaAndKeepsTheUrlsParameters() throws Exception {
        Properties properties = new Properties();
        // The URL already sets httpPath, so its /sql/1 wins and this property is removed from what
        // the driver receives.
        properties.put("httpPath", "/sql/from-property");
        properties.put("Other", "kept");
        openOAuth(Map.of("liquibase.databricks.catalog", "main"),
                "jdbc:databricks://h:443/default;httpPath=/sql/1;EnableArrow=1;AuthMech=3", properties);

        // Existing parameters keep their places, and AuthMech=3 is rewritten to 11 in place, while
        // the URL's EnableArrow=1 survives. Missing parameters are appended in this order:
        // ConnSchema=default (though no schema is configured), ConnCatalog=main from the setting,
        // the default Auth_Flow=1, ssl=1 and UserAgentEntry=Liquibase.
        assertEquals("jdbc:databricks://h:443/default;httpPath=/sql/1;EnableArrow=1;AuthMech=11"
                + ";ConnSchema=default;ConnCatalog=main;Auth_Flow=1;ssl=1;UserAgentEntry=Liquibase", connectedUrl);
        // The credentials reach the driver as properties under the driver's own names, not in the
        // URL.
        assertEquals("client-id", connectedProperties.get("OAuth2ClientID"));
        assertEquals("client-secret", connectedProperties.get("OAuth2Secret"));
        assertEquals("kept", connectedProperties.get("Other"));
        assertFalse(connectedProperties.containsKey("httpPath"));
    }

    @Test
    void oauthSettingsOverrideTheUrl() throws Exception {
        openOAuth(Map.of("liquibase.databricks.schema", "sales", "liquibase.databricks.httpPath", "/sql/configured"),
                "jdbc:databricks://h:443/default;ConnSchema=url_schema;httpPath=/sql/url;ssl=0;UserAgentEntry=Mine", new Properties());

        // The configured schema and httpPath overwrite the URL's values in their positions, ssl=0
        // is forced to 1, and the caller's UserAgentEntry=Mine is kept. EnableArrow=0 is appended
        // because this URL does not set it, unlike the previous test, where the URL's
        // EnableArrow=1 was left alone.
        assertEquals("jdbc:databricks://h:443/default;ConnSchema=sales;httpPath=/sql/configured;ssl=1"
                + ";UserAgentEntry=Mine;Auth_Flow=1;AuthMech=11;EnableArrow=0", connectedUrl);
    }

    @Test
    void oauthNeedsClientIdSecretAndHttpPath() throws Exception {
        String url = "jdbc:databricks://h:443/default;httpPath=/sql/1";
        Map<String, Object> noId = new HashMap<>(CREDENTIALS);
        noId.remove("liquibase.databricks.oauth.clientId");
        assertEquals("OAuth Client ID ('liquibase.databricks.oauth.clientId') is required when using OAuth authentication.",
                openOAuthFailure(noId, url).getMessage());

        Map<String, Object> noSecret = new HashMap<>(CREDENTIALS);
        noSecret.remove("liquibase.databricks.oauth.clientSecret");
        assertEquals("OAuth Client Secret ('liquibase.databricks.oauth.clientSecret') is required when using OAuth authentication.",
                openOAuthFailure(noSecret, url).getMessage());

        // Credentials are present, but the URL has no httpPath parameter and none is configured,
        // so the httpPath check fails.
        assertEquals("HTTP Path is required when using OAuth authentication.",
                openOAuthFailure(CREDENTIALS, "jdbc:databricks://h:443/default").getMessage());

        // Reusing noId with isReference set shows that the message then names the
        // reference-prefixed key.
        noId.put("liquibase.connection.isReference", true);
        assertEquals("OAuth Client ID ('liquibase.databricks.reference.oauth.clientId') is required when using OAuth"
                + " authentication on the reference connection.", openOAuthFailure(noId, url).getMessage());
        assertNull(connectedUrl);
    }

    private DatabaseException openOAuthFailure(Map<String, Object> settings, String url) {
        // Scope.child runs inside assertThrows, so the DatabaseException raised on the OAuth path
        // must come out of the scope for the check to pass.
        return assertThrows(DatabaseException.class, () -> Scope.child(settings, () -> invokeOpenOAuth(url, new Properties())));
    }

    private void openOAuth(Map<String, Object> settings, String url, Properties properties) throws Exception {
        // CREDENTIALS go in first and the test's settings second, so a test value replaces a
        // shared one with the same key.
        Map<String, Object> all = new HashMap<>(CREDENTIALS);
        all.putAll(settings);
        Scope.child(all, () -> invokeOpenOAuth(url, properties));
    }

    /** Reaches the OAuth path behind the licence check, which refuses here. */
    private void invokeOpenOAuth(String url, Properties properties) throws Exception {
        // Looked up by exact name and parameter types, so renaming openOAuthConnection or changing
        // its signature breaks these tests at run time, not at compile time.
        Method openOAuthConnection = DatabricksProConnectionWrapper.class
                .getDeclaredMethod("openOAuthConnection", String.class, Driver.class, Properties.class);
        openOAuthConnection.setAccessible(true);
        try {
            openOAuthConnection.invoke(new DatabricksProConnectionWrapper(), url, recordingDriver, properties);
        } catch (InvocationTargetException e) {
            // Reflection wraps whatever the method throws. Rethrowing the cause lets callers and
            // assertThrows see the DatabaseException itself.
            throw (Exception) e.getCause();
        }
    }
}
