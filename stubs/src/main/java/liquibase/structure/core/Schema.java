// Stands in for the host's class of this name: a schema of a catalog and the objects found in it.
package liquibase.structure.core;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.structure.DatabaseObject;

public class Schema implements DatabaseObject {

    private final String catalogName;
    private final String name;
    /** An object added twice is kept once. */
    private final Set<DatabaseObject> databaseObjects = new LinkedHashSet<>();

    public Schema(String catalogName, String name) {
        this.catalogName = catalogName;
        this.name = name;
    }

    public String getCatalogName() {
        return catalogName;
    }

    @Override
    public String getName() {
        return name;
    }

    public <T extends DatabaseObject> List<T> getDatabaseObjects(Class<T> type) {
        return databaseObjects.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    public void addDatabaseObject(DatabaseObject databaseObject) {
        databaseObjects.add(databaseObject);
    }
}
