// Stands in for the host's class of this name: the object types a snapshot includes.
package liquibase.snapshot;

import java.util.Set;

import liquibase.structure.DatabaseObject;

public class SnapshotControl {

    private final Set<Class<? extends DatabaseObject>> types;

    @SafeVarargs
    public SnapshotControl(Class<? extends DatabaseObject>... types) {
        this.types = Set.of(types);
    }

    public boolean shouldInclude(Class<? extends DatabaseObject> type) {
        return types.contains(type);
    }
}
