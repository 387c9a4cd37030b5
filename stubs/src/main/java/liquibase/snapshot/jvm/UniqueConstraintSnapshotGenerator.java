// Stands in for the host's class of this name: the base of unique constraint generators, which add to tables.
package liquibase.snapshot.jvm;

import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;

public abstract class UniqueConstraintSnapshotGenerator extends JdbcSnapshotGenerator {

    public UniqueConstraintSnapshotGenerator() {
        super(UniqueConstraint.class, Table.class);
    }
}
