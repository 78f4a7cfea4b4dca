// Stand-in for the Palio server: the named SQL connectors, each an in-memory H2 database made by a script
// <name>.sql in the connectors folder of the data.
package standin;

import java.io.File;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import palio.connectors.SQLQueryResult;
import torn.omea.framework.errors.OmeaException;

class Connectors {
    private static final AtomicInteger databases = new AtomicInteger();

    private final Map<String, Connection> connections = new TreeMap<>();

    Connectors(File folder) throws SQLException {
        File[] scripts = folder.listFiles((dir, name) -> name.endsWith(".sql"));
        for (File script : scripts == null ? new File[0] : scripts) {
            Connection connection = DriverManager.getConnection("jdbc:h2:mem:standin-" + databases.incrementAndGet());
            try (Statement statement = connection.createStatement()) {
                statement.execute("RUNSCRIPT FROM '" + script.getAbsolutePath().replace("'", "''") + "'");
            }
            connections.put(script.getName().substring(0, script.getName().length() - 4), connection);
        }
    }

    // connector name -> the class that serves it
    HashMap<String, String> list() {
        HashMap<String, String> list = new HashMap<>();
        for (String name : connections.keySet())
            list.put(name, "org.h2.Driver");
        return list;
    }

    // the rows start (1-based) to start + count - 1 of the query's result, with the count of all its rows
    // (for a statement without a result: no columns, and the count of rows it changed)
    SQLQueryResult query(String connector, String sql, long start, int count) throws SQLException, OmeaException {
        Connection connection = connections.get(connector);
        if (connection == null)
            throw new OmeaException("There is no connector " + connector);
        SQLQueryResult result = new SQLQueryResult();
        result.data = new ArrayList<>();
        result.columnNames = result.columnTypes = new String[0];
        synchronized (connection) {
            try (Statement statement = connection.createStatement()) {
                if (!statement.execute(sql)) {
                    result.allCount = statement.getUpdateCount();
                    return result;
                }
                ResultSet rows = statement.getResultSet();
                ResultSetMetaData columns = rows.getMetaData();
                int n = columns.getColumnCount();
                result.columnNames = new String[n];
                result.columnTypes = new String[n];
                for (int i = 0; i < n; i++) {
                    result.columnNames[i] = columns.getColumnLabel(i + 1);
                    result.columnTypes[i] = columns.getColumnClassName(i + 1);
                }
                while (rows.next())
                    if (++result.allCount >= start && result.allCount < start + count) {
                        Object[] row = new Object[n];
                        for (int i = 0; i < n; i++) {
                            Object value = rows.getObject(i + 1);
                            row[i] = value == null || value instanceof Serializable ? value : String.valueOf(value);
                        }
                        result.data.add(row);
                    }
            }
        }
        return result;
    }

    void close() {
        for (Connection connection : connections.values())
            try {
                connection.close();
            } catch (SQLException e) {
                // closed anyway
            }
    }
}
