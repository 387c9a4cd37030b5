// Stands in for the host's class of this name: a table with the keys and constraints found on it.
package liquibase.structure.core;

import java.util.ArrayList;
import java.util.List;

import liquibase.structure.DatabaseObject;

public class Table implements DatabaseObject {

    private String name;
    private Schema schema;
    private final List<ForeignKey> outgoingForeignKeys = new ArrayList<>();
    private final List<UniqueConstraint> uniqueConstraints = new ArrayList<>();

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

    public List<ForeignKey> getOutgoingForeignKeys() {
        return outgoingForeignKeys;
    }

    public List<UniqueConstraint> getUniqueConstraints() {
        return uniqueConstraints;
    }
}
