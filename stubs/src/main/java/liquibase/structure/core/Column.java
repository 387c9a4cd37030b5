// Stands in for the host's class of this name.
package liquibase.structure.core;

import liquibase.structure.DatabaseObject;

public class Column implements DatabaseObject {

    private final String name;

    public Column(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
