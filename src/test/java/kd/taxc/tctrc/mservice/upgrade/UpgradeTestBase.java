/*
 * Gives upgrade tests a fresh H2 database for each test, plain SQL helpers for setup and checks,
 * and a way to call a service's beforeExecuteSqlWithResult. The helpers use the test's own
 * connection while the service reaches the same database through DB, so setup has to come before
 * run, and the checks then read what the service wrote.
 */
package kd.taxc.tctrc.mservice.upgrade;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringJoiner;
import java.util.UUID;

import kd.bos.db.DB;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Each test gets a new in-memory database built from the shipped schema, which the host stand-in uses.
 */
abstract class UpgradeTestBase {

    private Connection connection;

    @BeforeEach
    void createDatabase() throws SQLException {
        // A random name gives each test its own database, so rows from one test never reach
        // another.
        String url = "jdbc:h2:mem:" + UUID.randomUUID();
        // Set before any service runs, so that DB calls made by the code under test reach this
        // same database.
        System.setProperty(DB.URL_PROPERTY, url);
        // An H2 in-memory database lasts only while some connection to it is open; this connection
        // also serves the helpers below.
        connection = DriverManager.getConnection(url);
        // RUNSCRIPT runs schema.sql from the classpath, so every test starts from the same empty
        // tables.
        execute("runscript from 'classpath:/schema.sql'");
    }

    @AfterEach
    void closeDatabase() throws SQLException {
        connection.close();
    }

    /**
     * Statements run in order on one Statement; the first failure throws, and the statements after
     * it are not run.
     */
    void execute(String... sqls) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    /**
     * The rows as text: values joined by ",", rows by ";".
     */
    String query(String sql) throws SQLException {
        StringJoiner rows = new StringJoiner(";");
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                StringJoiner row = new StringJoiner(",");
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    // String.valueOf turns SQL NULL into "null", so rows (1, 'a') and (2, NULL)
                    // read "1,a;2,null", and a query with no rows reads as the empty string.
                    row.add(String.valueOf(resultSet.getObject(i)));
                }
                rows.add(row.toString());
            }
        }
        return rows.toString();
    }

    static UpgradeResult run(IUpgradeService service) {
        // Only the third argument, "taxc", is given; the other three are null.
        return service.beforeExecuteSqlWithResult(null, null, "taxc", null);
    }
}
