/*
 * Opens Databricks JDBC connections through the base JdbcConnection and takes apart or rebuilds
 * the driver's semicolon-separated URLs. getBaseUrl and parseUrlParams split a URL into its base
 * and an ordered, editable parameter map. buildJdbcUrl joins a base and a map back into a URL.
 * openConn then hands a URL and properties to the driver unchanged. The class keeps no state
 * beyond what JdbcConnection holds.
 */
package liquibase.ext.databricks.database;

import java.sql.Connection;
import java.sql.Driver;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;

/**
 * Connection to Databricks through its JDBC driver, with helpers for the driver's
 * {@code base;key=value;key=value} URLs.
 */
public class DatabricksConnection extends JdbcConnection {

    public DatabricksConnection() {
        super();
    }

    public DatabricksConnection(Connection connection) {
        super(connection);
    }

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    /**
     * Connects through the driver with exactly this URL and these properties.
     */
    protected void openConn(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        super.open(url, driverObject, driverProperties);
    }

    /**
     * The URL up to its first ';'.
     */
    protected String getBaseUrl(String url) {
        int end = url.indexOf(';');
        return end < 0 ? url : url.substring(0, end);
    }

    /**
     * The URL's {@code ;key=value} parameters in their order, in a map the caller may change.
     */
    protected Map<String, String> parseUrlParams(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        // Part 0 is the base URL and is skipped. String.split drops trailing empty parts, so a
        // trailing ';' adds nothing.
        String[] parts = url.split(";");
        for (int i = 1; i < parts.length; i++) {
            // Only the first '=' splits the part, so a value may itself hold '='. A part with no
            // '=', or with '=' at index 0 (an empty key), is dropped.
            int equals = parts[i].indexOf('=');
            if (equals > 0) {
                // A repeated key keeps its first position in the LinkedHashMap but takes the last
                // value. For example, ";a=1;b=2;a=3" yields {a=3, b=2}.
                params.put(parts[i].substring(0, equals), parts[i].substring(equals + 1));
            }
        }
        return params;
    }

    /**
     * Appends each entry as ";key=value" in the map's iteration order, with no escaping, and an
     * empty map returns the base alone. Given the output of getBaseUrl and parseUrlParams, it
     * rebuilds the URL without any dropped parts, and a repeated key appears once.
     */
    protected String buildJdbcUrl(String baseUrl, Map<String, String> params) {
        StringBuilder url = new StringBuilder(baseUrl);
        params.forEach((key, value) -> url.append(';').append(key).append('=').append(value));
        return url.toString();
    }
}
