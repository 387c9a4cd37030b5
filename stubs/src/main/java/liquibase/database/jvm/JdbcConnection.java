// Stands in for the host's class of this name: a connection opened through a JDBC driver.
package liquibase.database.jvm;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import liquibase.database.DatabaseConnection;
import liquibase.exception.DatabaseException;

public class JdbcConnection implements DatabaseConnection {

    private Connection con;

    public JdbcConnection() {
    }

    public JdbcConnection(Connection connection) {
        this.con = connection;
    }

    @Override
    public int getPriority() {
        return PRIORITY_DEFAULT;
    }

    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        try {
            con = driverObject.connect(url, driverProperties);
        } catch (SQLException e) {
            throw new DatabaseException("Connection could not be created to " + url + ": " + e.getMessage(), e);
        }
        if (con == null) {
            throw new DatabaseException("Connection could not be created to " + url + " with driver "
                    + driverObject.getClass().getName() + ": the driver does not accept this URL");
        }
    }

    public Connection getUnderlyingConnection() {
        return con;
    }
}
