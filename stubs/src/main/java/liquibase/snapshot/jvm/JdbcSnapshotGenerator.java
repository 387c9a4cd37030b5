// Stands in for the host's common base of its snapshot generators.
package liquibase.snapshot.jvm;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.structure.DatabaseObject;

public abstract class JdbcSnapshotGenerator implements SnapshotGenerator {

    private final Class<? extends DatabaseObject> defaultFor;
    private final Class<? extends DatabaseObject>[] addsTo;

    @SafeVarargs
    protected JdbcSnapshotGenerator(Class<? extends DatabaseObject> defaultFor, Class<? extends DatabaseObject>... addsTo) {
        this.defaultFor = defaultFor;
        this.addsTo = addsTo;
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // The database argument is ignored in this stub, unlike Liquibase, which gives
        // PRIORITY_NONE to databases that are not JDBC ones.
        if (defaultFor.isAssignableFrom(objectType)) {
            return PRIORITY_DEFAULT;
        }
        for (Class<? extends DatabaseObject> type : addsTo()) {
            if (type.isAssignableFrom(objectType)) {
                return PRIORITY_ADDITIONAL;
            }
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends DatabaseObject>[] addsTo() {
        return addsTo;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends SnapshotGenerator>[] replaces() {
        return new Class[0];
    }

    @Override
    public DatabaseObject snapshot(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        if (defaultFor.isInstance(example)) {
            return snapshotObject(example, snapshot);
        }
        // In this stub, addTo runs whatever the snapshot control includes and with no generator
        // chain, unlike Liquibase, which adds only when the control includes the generator's own
        // type.
        for (Class<? extends DatabaseObject> type : addsTo()) {
            if (type.isInstance(example)) {
                addTo(example, snapshot);
                break;
            }
        }
        return example;
    }

    protected abstract DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException;

    protected abstract void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException;
}
