// Stands in for the host's class of this name: a foreign key, its columns and the columns it references.
package liquibase.structure.core;

import java.util.ArrayList;
import java.util.List;

import liquibase.structure.DatabaseObject;

public class ForeignKey implements DatabaseObject {

    private String name;
    private Table foreignKeyTable;
    private Table primaryKeyTable;
    private final List<Column> foreignKeyColumns = new ArrayList<>();
    private final List<Column> primaryKeyColumns = new ArrayList<>();

    @Override
    public String getName() {
        return name;
    }

    public ForeignKey setName(String name) {
        this.name = name;
        return this;
    }

    public Table getForeignKeyTable() {
        return foreignKeyTable;
    }

    public ForeignKey setForeignKeyTable(Table foreignKeyTable) {
        this.foreignKeyTable = foreignKeyTable;
        return this;
    }

    public Table getPrimaryKeyTable() {
        return primaryKeyTable;
    }

    public void setPrimaryKeyTable(Table primaryKeyTable) {
        this.primaryKeyTable = primaryKeyTable;
    }

    public List<Column> getForeignKeyColumns() {
        return foreignKeyColumns;
    }

    public void addForeignKeyColumn(Column column) {
        foreignKeyColumns.add(column);
    }

    public List<Column> getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    public void addPrimaryKeyColumn(Column column) {
        primaryKeyColumns.add(column);
    }
}
