// Stands in for the host's interface of this name: a database type the host loads as a service.
package liquibase.database;

import liquibase.exception.DatabaseException;
import liquibase.structure.DatabaseObject;

public interface Database {

    int PRIORITY_DATABASE = 5;

    int getPriority();

    void setConnection(DatabaseConnection connection);

    DatabaseConnection getConnection();

    String getDefaultCatalogName() throws DatabaseException;

    String getDefaultSchemaName() throws DatabaseException;

    boolean isSystemObject(DatabaseObject example);

    boolean supports(Class<? extends DatabaseObject> type);
}
