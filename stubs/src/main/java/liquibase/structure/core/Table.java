// Stands in for the host's class of this name: a table with the keys and constraints found on it.
package liquibase.structure.core;

import java.util.LinkedHashSet;
import java.util.Set;

import liquibase.structure.DatabaseObject;

public class Table implements DatabaseObject {

    private String name;
    private Schema schema;
    /** A key or constraint added twice is kept once. */
    private final Set<ForeignKey> outgoingForeignKeys = new LinkedHashSet<>();
    private final Set<UniqueConstraint> uniqueConstraints = new LinkedHashSet<>();

    @Override
    public String getName() {
        return name;
    }

    public Table setName(String name) {
        this.name = name;
        return this;
    }

    public Schema getSchema() {
        return schema;
    }

    public Table setSchema(Schema schema) {
        this.schema = schema;
        return this;
    }

    public Set<ForeignKey> getOutgoingForeignKeys() {
        return outgoingForeignKeys;
    }

    public Set<UniqueConstraint> getUniqueConstraints() {
        return uniqueConstraints;
    }
}
