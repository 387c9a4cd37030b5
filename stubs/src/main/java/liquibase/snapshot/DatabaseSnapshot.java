// Stands in for the host's class of this name: one snapshot run, with scratch data its generators share.
package liquibase.snapshot;

import java.util.HashMap;
import java.util.Map;

import liquibase.database.Database;

public class DatabaseSnapshot {

    private final Database database;
    private final SnapshotControl snapshotControl;
    private final Map<String, Object> scratchData = new HashMap<>();

    public DatabaseSnapshot(Database database, SnapshotControl snapshotControl) {
        this.database = database;
        this.snapshotControl = snapshotControl;
    }

    public Database getDatabase() {
        return database;
    }

    public SnapshotControl getSnapshotControl() {
        return snapshotControl;
    }

    public Object getScratchData(String key) {
        return scratchData.get(key);
    }

    public void setScratchData(String key, Object value) {
        scratchData.put(key, value);
    }
}
