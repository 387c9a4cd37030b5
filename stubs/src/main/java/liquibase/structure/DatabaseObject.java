// Stands in for the host's interface of this name: anything a snapshot finds in a database.
package liquibase.structure;

public interface DatabaseObject {

    String getName();
}
