// Stand-in for the platform's database access: runs the files' SQL on one embedded H2 database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.host.Store;

public class DB {

    private static Connection connection;

    /** The one connection, opened on first use; the schema files of the parts run on it first. */
    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:host;MODE=MySQL;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE,YEAR,MONTH,DAY");
                Schema.load(connection);
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a database transaction unless one runs; true when this call started it. */
    public static synchronized boolean begin() {
        try {
            if (!connection().getAutoCommit()) {
                return false;
            }
            connection().setAutoCommit(false);
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the transaction that begin started, keeping or dropping its changes. */
    public static synchronized void end(boolean commit) {
        try {
            if (commit) {
                connection().commit();
            } else {
                connection().rollback();
            }
            connection().setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String plain(String sql) {
        String text = sql.trim();
        return text.endsWith(";") ? text.substring(0, text.length() - 1) : text;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(plain(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object value = params[i] instanceof Character ? params[i].toString() : params[i];
                if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                    value = new java.sql.Timestamp(((java.util.Date) value).getTime());
                }
                statement.setObject(i + 1, value);
            }
        }
        return statement;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /**
     * The route and the algoKey are ignored in this stub, so every statement runs on the one H2
     * connection, unlike the platform, which sends the SQL to the database that the route names.
     */
    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
            ResultSetMetaData meta = result.getMetaData();
            List<String> fields = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                fields.add(meta.getColumnLabel(i).toLowerCase());
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            while (result.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= fields.size(); i++) {
                    row.put(fields.get(i - 1), result.getObject(i));
                }
                rows.add(row);
            }
            return new DataSet(fields, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            try (PreparedStatement statement = prepare(sql, params.get(i))) {
                counts[i] = statement.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return counts;
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
