/*
 * Runs the same SQL through the unity driver, which spans the sales and hr sources named in the
 * sources file, and through one in-memory H2 database loaded with both example scripts, and
 * requires equal results. unity and both open the two connections, and query reads any result into
 * plain rows with numbers normalised. The test compares rows in order when a query has ORDER BY
 * and by count and containment otherwise.
 */
package unity.operators;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import unity.TestDatabases;

/**
 * Queries across the example sources sales and hr give what one database holding both
 * answers.
 */
class CrossSourceTest {

    /**
     * Gives the driver the path of the sources file in its URL; the Properties object is empty, so
     * no user or password property is passed.
     */
    static Connection unity() throws SQLException {
        return DriverManager.getConnection("jdbc:unity://" + TestDatabases.sourcesFile(), new java.util.Properties());
    }

    /** Both example databases in one H2 database, as schemas sales and hr. */
    static Connection both() throws SQLException {
        TestDatabases.sourcesFile();
        // Because DB_CLOSE_DELAY=-1 is set, the named in-memory database outlives this connection,
        // so every call in the JVM reaches the same data and the scripts need to run only once.
        Connection con = DriverManager.getConnection("jdbc:h2:mem:both;DB_CLOSE_DELAY=-1", "sa", "");
        try (Statement st = con.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS sales");
            st.execute("CREATE SCHEMA IF NOT EXISTS hr");
            // H2 stores unquoted names in upper case, so the schema is looked up as 'HR'; any
            // table in it means an earlier call already ran the scripts.
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'HR'")) {
                rs.next();
                if (rs.getInt(1) == 0) {
                    for (String db : new String[] { "sales", "hr" }) {
                        // SET SCHEMA makes the unqualified table names in each script land in the
                        // schema of the same name.
                        st.execute("SET SCHEMA " + db);
                        // The script path is relative, so the tests must run from the directory
                        // that holds examples.
                        st.execute("RUNSCRIPT FROM 'examples/" + db + ".sql'");
                    }
                }
            }
        }
        return con;
    }

    /**
     * Reads every row of the result into a list of column values in select order;
     * try-with-resources closes the statement and result set even when a read fails.
     */
    static List<List<Object>> query(Connection con, String sql) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= n; i++) {
                    // Example: an INTEGER 50 and a DECIMAL 50.00 both become 5E+1 with scale -1,
                    // so BigDecimal.equals, which also compares scale, holds for them.
                    Object v = rs.getObject(i);
                    // numbers compare by value: the sources and H2 may give other number types
                    row.add(v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : v);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    void queriesAcrossSourcesGiveWhatOneDatabaseAnswers() throws SQLException {
        // The queries cover grouping with HAVING and LIMIT, outer and cross joins, set operations,
        // IN and EXISTS subqueries, a derived table and a query without FROM, and most of them mix
        // the two sources.
        String[] queries = {
            "SELECT e.name, COUNT(*) AS n, MAX(o.orderdate) FROM sales.orders o JOIN hr.employee e ON o.empid = e.empid"
                + " WHERE o.orderdate >= DATE '2023-02-01' AND e.salary > 40000 GROUP BY e.name HAVING COUNT(*) >= 1"
                + " ORDER BY n DESC, e.name LIMIT 2",
            "SELECT o.orderid, e.name FROM sales.orders o LEFT OUTER JOIN hr.employee e ON o.empid = e.empid ORDER BY o.orderid",
            "SELECT c.name, d.name FROM sales.customer c, hr.dept d WHERE c.city = 'Kelowna' ORDER BY c.name, d.name",
            "SELECT u.name FROM (SELECT name FROM sales.customer UNION SELECT name FROM hr.employee) AS u ORDER BY u.name",
            "SELECT custid FROM sales.customer UNION ALL SELECT deptid FROM hr.dept",
            "SELECT name FROM sales.customer INTERSECT SELECT name FROM hr.employee",
            "SELECT name FROM hr.employee EXCEPT SELECT name FROM sales.customer",
            "SELECT orderid FROM sales.orders WHERE empid IN (SELECT empid FROM hr.employee WHERE deptid = 1) ORDER BY orderid",
            "SELECT name FROM hr.dept WHERE EXISTS (SELECT * FROM sales.orders WHERE empid IS NULL) ORDER BY name",
            "SELECT t.name, t.total FROM (SELECT e.name, SUM(l.quantity) AS total FROM sales.orders o JOIN sales.orderline l"
                + " ON o.orderid = l.orderid JOIN hr.employee e ON e.empid = o.empid GROUP BY e.name) AS t ORDER BY t.total DESC",
            "SELECT 1 + 2",
            "SELECT e.name, e.salary * 1.1 FROM hr.employee e, sales.orders o WHERE e.empid = o.empid AND o.orderid = 101",
        };
        try (Connection con = unity(); Connection h2 = both()) {
            for (String q : queries) {
                List<List<Object>> expected = query(h2, q);
                // H2 must return at least one row, so a query cannot pass by having both sides
                // return nothing.
                assertFalse(expected.isEmpty(), q);
                List<List<Object>> actual = query(con, q);
                // Without ORDER BY the row order is not fixed; for example, UNION ALL rows in
                // another order still pass on size and containment.
                if (q.contains("ORDER BY")) {
                    assertEquals(expected, actual, q);
                } else {
                    assertEquals(expected.size(), actual.size(), q);
                    assertTrue(actual.containsAll(expected), q);
                }
            }
            // Compares the rows of a query run straight on the hr database with the rows NP
            // returns when given the source name, the same SQL text and a column list.
            assertEquals(query(TestDatabases.connection("hr"), "SELECT deptid, name FROM dept WHERE deptid > 1"),
                    query(con, "SELECT * FROM NP('hr', 'SELECT deptid, name FROM dept WHERE deptid > 1', 'deptid,name') AS x"));
        }
    }
}
