// Stands in for the host's class of this name: a unique constraint of a table and its columns.
package liquibase.structure.core;

import java.util.ArrayList;
import java.util.List;

import liquibase.structure.DatabaseObject;

public class UniqueConstraint implements DatabaseObject {

    private String name;
    private Table table;
    private final List<Column> columns = new ArrayList<>();

    @Override
    public String getName() {
        return name;
    }

    public UniqueConstraint setName(String name) {
        this.name = name;
        return this;
    }

    public Table getTable() {
        return table;
    }

    public UniqueConstraint setTable(Table table) {
        this.table = table;
        return this;
    }

    public List<Column> getColumns() {
        return columns;
    }

    /**
     * Places the column at the index, leaving empty places before it until their columns come.
     */
    public void addColumn(int position, Column column) {
        while (columns.size() <= position) {
            columns.add(null);
        }
        columns.set(position, column);
    }
}
