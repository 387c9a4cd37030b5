// Stands in for the host's interface of this name: a snapshot generator the host loads as a service.
package liquibase.snapshot;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.structure.DatabaseObject;

public interface SnapshotGenerator {

    int PRIORITY_NONE = -1;
    int PRIORITY_DEFAULT = 1;
    int PRIORITY_DATABASE = 5;
    int PRIORITY_ADDITIONAL = 50;

    int getPriority(Class<? extends DatabaseObject> objectType, Database database);

    Class<? extends DatabaseObject>[] addsTo();

    Class<? extends SnapshotGenerator>[] replaces();

    /**
     * Snapshots an example of the generator's own type, or adds the generator's objects to an example of a
     * type in addsTo() and returns it.
     */
    DatabaseObject snapshot(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException;
}
