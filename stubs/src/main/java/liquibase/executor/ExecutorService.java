// Stands in for the host's class of this name: hands out the executor that runs statements on a database.
package liquibase.executor;

import liquibase.database.Database;

public class ExecutorService {

    /**
     * Only the "jdbc" executor is used, so every name gets one on the database's JDBC connection.
     */
    public Executor getExecutor(String name, Database database) {
        return new Executor(database);
    }
}
