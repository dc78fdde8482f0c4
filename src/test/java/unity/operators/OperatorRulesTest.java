/*
 * Reuses the connections and row reader of CrossSourceTest to compare the unity driver with the
 * combined H2 database on null handling, empty groups and outer joins. It then checks that invalid
 * queries end in SQLException with a telling message. Results are compared in order for ORDER BY
 * queries and otherwise as a set of distinct rows plus a row count.
 */
package unity.operators;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The rules that the driver's operators and the split across sources rest on, checked against one
 * database holding both sources, and their error paths.
 */
class OperatorRulesTest {

    @Test
    void nullsAndEmptyGroupsFollowSql() throws SQLException {
        String[] queries = {
            // NOT IN a list holding NULL is unknown, so no row
            "SELECT d.name FROM hr.dept d WHERE d.deptid NOT IN (SELECT o.empid FROM sales.orders o)",
            // a condition on the side an outer join fills with NULL stays above the join
            "SELECT o.orderid FROM sales.orders o LEFT OUTER JOIN hr.employee e ON o.empid = e.empid WHERE e.name IS NULL",
            "SELECT e.name FROM sales.orders o RIGHT OUTER JOIN hr.employee e ON o.empid = e.empid AND o.custid = 1"
                + " WHERE o.orderid IS NULL ORDER BY e.name",
            // NULL compares to nothing; COUNT(x) skips it; no rows give one row of COUNT 0 and NULLs
            "SELECT c.name FROM sales.customer c, hr.dept d WHERE d.deptid = 1 AND (c.city <> 'Kelowna' OR c.city = NULL)",
            "SELECT COUNT(*), COUNT(o.empid), COUNT(DISTINCT o.empid) FROM sales.orders o, hr.dept d WHERE d.deptid = 1",
            "SELECT COUNT(*), SUM(e.salary), MAX(o.orderid) FROM sales.orders o JOIN hr.employee e ON o.empid = e.empid WHERE e.deptid = 9",
            // NULL sorts lowest
            "SELECT c.city, d.deptid FROM sales.customer c, hr.dept d ORDER BY c.city DESC, d.deptid",
        };
        // Unlike CrossSourceTest, no query here needs to return rows: the NOT IN query gives none,
        // and the join with deptid 9 gives exactly one row of aggregates.
        try (Connection con = CrossSourceTest.unity(); Connection h2 = CrossSourceTest.both()) {
            for (String q : queries) {
                List<List<Object>> expected = CrossSourceTest.query(h2, q);
                List<List<Object>> actual = CrossSourceTest.query(con, q);
                if (q.contains("ORDER BY")) {
                    assertEquals(expected, actual, q);
                } else {
                    // The set ignores row order but drops duplicates, so the size check adds the
                    // number of rows.
                    assertEquals(new HashSet<>(expected), new HashSet<>(actual), q);
                    assertEquals(expected.size(), actual.size(), q);
                }
            }
        }
    }

    @Test
    void fullOuterJoinKeepsUnmatchedRowsOfBothSides() throws SQLException {
        // %s takes LEFT, RIGHT or FULL, so the three joins differ in nothing else.
        String join = "SELECT o.orderid, e.empid FROM sales.orders o %s OUTER JOIN hr.employee e ON o.empid = e.empid";
        try (Connection con = CrossSourceTest.unity(); Connection h2 = CrossSourceTest.both()) {
            // As a set, the LEFT and RIGHT results together are what FULL must give: matched rows
            // appear in both and collapse to one, unmatched orders come only from LEFT and
            // unmatched employees only from RIGHT.
            Set<List<Object>> expected = new HashSet<>(CrossSourceTest.query(h2, String.format(join, "LEFT")));
            expected.addAll(CrossSourceTest.query(h2, String.format(join, "RIGHT")));
            List<List<Object>> actual = CrossSourceTest.query(con, String.format(join, "FULL"));
            assertEquals(expected, new HashSet<>(actual));
            // The expected set holds no duplicates, so an equal size means FULL returned each of
            // its rows once.
            assertEquals(expected.size(), actual.size());
        }
    }

    @Test
    void errorsAreRefusedWithSQLException() throws SQLException {
        // Each case pairs a query with text that its error message must contain: a correlated
        // subquery, a scalar subquery with several rows, a divisor that is zero for a dept with
        // deptid 1, and a union of two columns with one.
        String[][] cases = {
            { "SELECT o.orderid FROM sales.orders o WHERE EXISTS (SELECT * FROM hr.employee e WHERE e.empid = o.empid)", "correlated" },
            { "SELECT o.orderid, (SELECT e.empid FROM hr.employee e) FROM sales.orders o", "more than one row" },
            { "SELECT c.custid / (d.deptid - 1) FROM sales.customer c, hr.dept d", "Division by zero" },
            { "SELECT custid, name FROM sales.customer UNION SELECT deptid FROM hr.dept", "columns" },
        };
        try (Connection con = CrossSourceTest.unity()) {
            for (String[] c : cases) {
                // assertThrows fails the test if the query succeeds; the message check is made on
                // the message that the driver raised.
                SQLException e = assertThrows(SQLException.class, () -> CrossSourceTest.query(con, c[0]), c[0]);
                assertTrue(e.getMessage().contains(c[1]), e.getMessage());
            }
        }
    }
}
