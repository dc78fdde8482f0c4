package unity.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import unity.TestDatabases;

/**
 * Queries on one source through jdbc:unity:// (the example databases sales and hr).
 */
class UnityQueryTest {

    private static Connection unity(String options) throws SQLException {
        // options is appended as written, so it must begin with ? when not empty, as in
        // "?cache=1".
        return DriverManager.getConnection("jdbc:unity://" + TestDatabases.sourcesFile() + options, new java.util.Properties());
    }

    private static List<List<Object>> rows(ResultSet rs) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            List<Object> row = new ArrayList<>();
            for (int i = 1; i <= n; i++) {
                row.add(rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    private static List<List<Object>> query(Connection con, String sql) throws SQLException {
        // The statement closes when the method returns, so rows reads the result fully before
        // that.
        try (Statement st = con.createStatement()) {
            return rows(st.executeQuery(sql));
        }
    }

    @Test
    void queryOnOneSourceGivesWhatTheSourceAnswers() throws SQLException {
        String[][] queries = {
            { "sales", "SELECT name, city FROM customer WHERE city = 'Kelowna' OR custid > 3 ORDER BY name" },
            { "sales", "SELECT UPPER(name), custid FROM customer WHERE LOWER(city) LIKE 'k%' ORDER BY custid" },
            { "sales", "SELECT custid, COUNT(*), MAX(orderdate) FROM orders GROUP BY custid HAVING COUNT(*) > 1 ORDER BY custid" },
            { "sales", "SELECT DISTINCT city FROM customer WHERE city IS NOT NULL ORDER BY city DESC" },
            { "sales", "SELECT prodid, name, price FROM product ORDER BY price DESC LIMIT 2 OFFSET 1" },
            { "sales", "SELECT c.name, o.orderid FROM customer c JOIN orders o ON c.custid = o.custid WHERE o.orderdate > DATE '2023-02-01' ORDER BY o.orderid" },
            { "sales", "SELECT * FROM orderline WHERE quantity >= 10 ORDER BY orderid, linenum" },
            { "hr", "SELECT e.* FROM employee e WHERE e.deptid = 2 ORDER BY e.empid" },
            { "hr", "SELECT t.deptid, t.n FROM (SELECT deptid, COUNT(*) AS n FROM employee GROUP BY deptid) AS t WHERE t.n > 1 ORDER BY t.deptid" },
        };
        try (Connection con = unity("")) {
            for (String[] q : queries) {
                // Expected rows come from a direct connection to the same database, so unity must
                // match H2 row for row, down to the types getObject returns.
                try (Connection h2 = TestDatabases.connection(q[0])) {
                    List<List<Object>> expected = query(h2, q[1]);
                    // Guards against a pass where both sides return no rows.
                    assertFalse(expected.isEmpty(), q[1]);
                    assertEquals(expected, query(con, q[1]), q[1]);
                }
            }
        }
    }

    @Test
    void statementWorksAsSqllineUsesIt() throws SQLException {
        try (Connection con = unity(""); Statement st = con.createStatement()) {
            DatabaseMetaData md = con.getMetaData();
            assertEquals(UnityDriver.DRIVER_NAME, md.getDatabaseProductName());
            // Index 3 is the fourth column of getPrimaryKeys, COLUMN_NAME; the names come back
            // upper-case.
            assertEquals(Set.of("ORDERID", "LINENUM"), rows(md.getPrimaryKeys(null, null, "orderline")).stream().map(r -> r.get(3)).collect(Collectors.toSet()));
            assertEquals(5, rows(md.getColumns("hr", null, "employee", "%")).size());
            // Six tables are reported across sales and hr together.
            assertEquals(6, rows(md.getTables(null, null, "%", null)).size());

            // execute returns true for a query, and an update count of -1 then means there is no
            // count.
            assertTrue(st.execute("SELECT deptid, name AS dname FROM dept WHERE deptid < 3 ORDER BY deptid"));
            assertEquals(-1, st.getUpdateCount());
            ResultSet rs = st.getResultSet();
            assertEquals(2, rs.getMetaData().getColumnCount());
            // The alias dname is kept as the column label, and rows can be read by that label.
            assertEquals("dname", rs.getMetaData().getColumnLabel(2));
            assertTrue(rs.next());
            assertEquals("Sales", rs.getString("dname"));
            assertEquals(1, rs.getInt(1));
            assertNull(st.getWarnings());
            // After the only result, getMoreResults gives false, after which the result set is
            // null and the count is -1.
            assertFalse(st.getMoreResults());
            assertNull(st.getResultSet());
            assertEquals(-1, st.getUpdateCount());
        }
    }

    @Test
    void preparedStatementRunsAgainWithOtherValues() throws SQLException {
        try (Connection con = unity("");
                PreparedStatement ps = con.prepareStatement("SELECT name FROM employee WHERE deptid = ? AND salary > ? ORDER BY name")) {
            ps.setInt(1, 1);
            ps.setDouble(2, 40000);
            // The first run binds 1 and 40000; the second replaces both values, the second as a
            // BigDecimal, and the query runs again on the new values.
            assertEquals(Arrays.asList(List.of("Ann Lee"), List.of("Bob Roy")), rows(ps.executeQuery()));
            ps.setInt(1, 2);
            ps.setBigDecimal(2, new java.math.BigDecimal("46000"));
            assertEquals(Arrays.asList(List.of("Dora Fox")), rows(ps.executeQuery()));
        }
    }

    @Test
    void cacheAnswersRepeatedQueryUntilClearedOrExpired() throws Exception {
        String sql = "SELECT name FROM dept WHERE deptid = 3";
        try (Connection h2 = TestDatabases.connection("hr"); Statement hs = h2.createStatement()) {
            // With cache=1, a repeat of the same SQL is answered from the cache even after the row
            // changes in H2, until clearCache empties it.
            try (Connection con = unity("?cache=1")) {
                assertEquals(List.of(List.of("Research")), query(con, sql));
                hs.execute("UPDATE dept SET name = 'Labs' WHERE deptid = 3");
                assertEquals(List.of(List.of("Research")), query(con, sql));
                UnityDriver.clearCache();
                assertEquals(List.of(List.of("Labs")), query(con, sql));
            }
            // With cachetime=300 the entry is still served right after the change, but after a 400
            // ms sleep the query reads the new value.
            try (Connection con = unity("?cache=1&cachetime=300")) {
                UnityDriver.clearCache();
                assertEquals(List.of(List.of("Labs")), query(con, sql));
                hs.execute("UPDATE dept SET name = 'Lab' WHERE deptid = 3");
                assertEquals(List.of(List.of("Labs")), query(con, sql));
                Thread.sleep(400);
                assertEquals(List.of(List.of("Lab")), query(con, sql));
            } finally {
                // The cache and the expiry time belong to UnityDriver rather than to the
                // connection, so the row name, the expiry and the cache are all reset for the
                // other tests.
                hs.execute("UPDATE dept SET name = 'Research' WHERE deptid = 3");
                UnityDriver.setExpiryTime(5000);
                UnityDriver.clearCache();
            }
        }
    }

    @Test
    void trialLimitsResultRowsAndSourceConnections() throws SQLException {
        try (Connection con = unity("")) {
            // The self-join has more rows than this, yet trial mode returns exactly 100 instead of
            // failing.
            assertEquals(100, query(con, "SELECT a.orderid FROM orderline a JOIN orderline b ON a.quantity > 0").size());
            // The same join with product added fails, with a message that mentions Trial.
            SQLException e = assertThrows(SQLException.class,
                    () -> query(con, "SELECT a.orderid FROM orderline a JOIN orderline b ON a.quantity > 0 JOIN product p ON p.prodid > 11"));
            assertTrue(e.getMessage().contains("Trial"), e.getMessage());

        }
        // handed-in connections count towards the limit of source databases
        try (Connection con = unity(""); Connection one = TestDatabases.connection("sales"); Connection two = TestDatabases.connection("hr")) {
            ((UnityConnection) con).setConnection("one", one);
            ((UnityConnection) con).setConnection("two", two);
            // With two connections handed in, a query on hr still runs.
            assertEquals(1, query(con, "SELECT name FROM dept WHERE deptid = 1").size());
            // Handing in a further connection is refused with a Trial message, and so is a later
            // query on sales.
            SQLException e = assertThrows(SQLException.class, () -> ((UnityConnection) con).setConnection("four", one));
            assertTrue(e.getMessage().contains("Trial"), e.getMessage());
            e = assertThrows(SQLException.class, () -> query(con, "SELECT name FROM customer"));
            assertTrue(e.getMessage().contains("Trial"), e.getMessage());
        }
    }

    @Test
    void errorsComeBackAsSQLException() throws SQLException {
        try (Connection con = unity("")) {
            SQLException e = assertThrows(SQLException.class, () -> query(con, "SELECT name FROM nosuch"));
            // The message is the localized text followed directly by the table name.
            assertEquals(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNonExistingTable") + "nosuch", e.getMessage());
            e = assertThrows(SQLException.class, () -> query(con, "SELECT name FROM customer, product"));
            // name exists in both customer and product, and the error names the column.
            assertTrue(e.getMessage().contains("name"), e.getMessage());
            e = assertThrows(SQLException.class, () -> query(con, "SELECT custid / (custid - custid) FROM customer"));
            // Division by zero occurs only on evaluation, and its message starts with the
            // localized query-error text.
            assertTrue(e.getMessage().startsWith(UnityDriver.i18n.getString("Evaluator.QueryError")), e.getMessage());
        }
    }
}
