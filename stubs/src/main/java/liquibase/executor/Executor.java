// Stands in for the host's class of this name: runs statements on the database's JDBC connection.
package liquibase.executor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.statement.core.RawParameterizedSqlStatement;

/**
 * Unlike Liquibase, where Executor is an interface and its JDBC implementation turns statements
 * into SQL through generators, this stub is a class that runs each statement's raw SQL directly.
 */
public class Executor {

    private final Database database;

    public Executor(Database database) {
        this.database = database;
    }

    /**
     * Each row is a map from the column label, as the driver gives it, to the value.
     */
    public List<Map<String, ?>> queryForList(RawParameterizedSqlStatement statement) throws DatabaseException {
        JdbcConnection connection = (JdbcConnection) database.getConnection();
        try (PreparedStatement prepared = connection.getUnderlyingConnection().prepareStatement(statement.getSql())) {
            List<Object> parameters = statement.getParameters();
            for (int i = 0; i < parameters.size(); i++) {
                prepared.setObject(i + 1, parameters.get(i));
            }
            List<Map<String, ?>> rows = new ArrayList<>();
            try (ResultSet resultSet = prepared.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int column = 1; column <= metaData.getColumnCount(); column++) {
                        row.put(metaData.getColumnLabel(column), resultSet.getObject(column));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage() + " [Failed SQL: " + statement.getSql() + "]", e);
        }
    }
}
