// Stands in for the host's class of this name: the base of foreign key generators, which add to tables.
package liquibase.snapshot.jvm;

import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Table;

public abstract class ForeignKeySnapshotGenerator extends JdbcSnapshotGenerator {

    public ForeignKeySnapshotGenerator() {
        super(ForeignKey.class, Table.class);
    }
}
