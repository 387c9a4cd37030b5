// Stands in for the host's interface of this name: a connection type the host loads as a service.
package liquibase.database;

import java.sql.Driver;
import java.util.Properties;

import liquibase.exception.DatabaseException;

public interface DatabaseConnection {

    int PRIORITY_DEFAULT = 1;
    int PRIORITY_DATABASE = 5;

    int getPriority();

    void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException;
}
