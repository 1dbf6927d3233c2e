// Stand-in for the host platform's database access: runs the SQL it is given on the one JDBC
// database that the system property taxc.db.url names.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.bos.algo.DataSet;

public class DB {

    public static final String URL_PROPERTY = "taxc.db.url";

    private static Connection connection;
    private static String connectionUrl;

    private static synchronized Connection connection() throws SQLException {
        String url = System.getProperty(URL_PROPERTY);
        if (connection == null || !connectionUrl.equals(url)) {
            if (connection != null) {
                connection.close();
            }
            connection = DriverManager.getConnection(url);
            connectionUrl = url;
        }
        return connection;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    /**
     * This stub ignores the route and runs every statement on the single connection named by the
     * taxc.db.url property, whereas the platform's DB picks the database by route.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return handler.handle(statement.executeQuery());
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DataSet::new);
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return query(route, "select count(*) from information_schema.tables where upper(table_name) = upper(?)",
                new Object[]{table}, resultSet -> resultSet.next() && resultSet.getInt(1) > 0);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement statement = prepare(sql, null)) {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }
}
