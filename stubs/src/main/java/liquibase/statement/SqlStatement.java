// Stands in for the host's interface of this name.
package liquibase.statement;

public interface SqlStatement {
}
