// Stands in for the Databricks SQL warehouse and its JDBC driver, which can't be had here: a driver for
// jdbc:databricks: URLs that hands on to an in-memory H2 database. The database is the one named by ConnCatalog,
// its current schema is ConnSchema, else the schema in the URL's path. The OAuth credentials and the other
// parameters are accepted unchecked, as a sign-in service's plain stand-in.
package warehouse;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabricksWarehouseDriver implements Driver {

    private static final String DEFAULT_CATALOG = "main";
    private static final Pattern SCHEMA_IN_PATH = Pattern.compile("//[^/;]+/(\\w+)");

    static {
        try {
            DriverManager.registerDriver(new DatabricksWarehouseDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:databricks:");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // Only parameters in the URL take effect here and the info properties are ignored, unlike
        // the Databricks driver, which also reads its settings from info.
        String[] parts = url.split(";");
        Map<String, String> params = new HashMap<>();
        for (int i = 1; i < parts.length; i++) {
            String[] pair = parts[i].split("=", 2);
            params.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + params.getOrDefault("ConnCatalog", DEFAULT_CATALOG));
        Matcher path = SCHEMA_IN_PATH.matcher(parts[0]);
        String schema = params.getOrDefault("ConnSchema", path.find() ? path.group(1) : null);
        if (schema != null) {
            try (Statement statement = connection.createStatement()) {
                // A missing schema is created on connect in this stub, which the Databricks driver
                // does not do.
                statement.execute("CREATE SCHEMA IF NOT EXISTS \"" + schema.replace("\"", "\"\"") + "\"");
            }
            connection.setSchema(schema);
        }
        return connection;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
