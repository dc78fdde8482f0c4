package unity.query;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unity.TestDatabases;
import unity.annotation.GlobalSchema;
import unity.jdbc.UnityConnection;
import unity.parser.GlobalParser;
import unity.parser.PTreeBuilderValidater;

/**
 * Issue C: queries and updates parsed into logical trees against the example schema (sales and hr),
 * and the SQL the trees give run on their source.
 */
class GlobalParserTest {
    private static GlobalSchema gs;

    @BeforeAll
    static void schema() throws SQLException {
        try (Connection con = DriverManager.getConnection("jdbc:unity://" + TestDatabases.sourcesFile(), new Properties())) {
            gs = ((UnityConnection) con).getGlobalSchema();
        }
    }

    /** The node kinds of the printed tree, in print order. */
    private static String shape(GlobalQuery gq) {
        StringBuilder sb = new StringBuilder();
        for (String line : gq.getLogicalQueryTree().toString().split("\n")) {
            int colon = line.indexOf(':');
            sb.append(sb.length() > 0 ? "," : "").append((colon < 0 ? line : line.substring(0, colon)).trim());
        }
        return sb.toString();
    }

    private static List<String> rows(Connection con, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    sb.append(rs.getObject(i)).append('|');
                rows.add(sb.toString());
            }
        }
        if (!sql.contains("ORDER BY"))
            Collections.sort(rows);
        return rows;
    }

    private static void sameRows(String db, String sql, GlobalQuery gq) throws SQLException {
        String local = gq.getLogicalQueryTree().getRoot().generateSQL();
        try (Connection h2 = TestDatabases.connection(db)) {
            List<String> expected = rows(h2, sql);
            assertFalse(expected.isEmpty(), sql);
            assertEquals(expected, rows(h2, local), sql + " gave " + local);
        }
    }

    @Test
    void selectFormsGiveTheirTreeAndSQLTheSourceAnswersAlike() throws SQLException {
        String[][] queries = {
            { "sales", "SELECT name, city FROM customer WHERE city = 'Kelowna' ORDER BY name DESC",
              "PROJECTION,ORDER BY,SELECTION,TABLE" },
            { "sales", "SELECT DISTINCT c.city AS town FROM customer c WHERE c.city IS NOT NULL",
              "DISTINCT,PROJECTION,SELECTION,TABLE" },
            { "sales", "SELECT c.name, o.orderid FROM customer c, orders o WHERE c.custid = o.custid AND o.orderdate > DATE '2023-02-01'",
              "PROJECTION,SELECTION,JOIN,TABLE,TABLE" },
            { "sales", "SELECT c.name, o.orderid FROM customer c LEFT OUTER JOIN orders o ON c.custid = o.custid AND o.empid = 501",
              "PROJECTION,LEFT OUTER JOIN,TABLE,TABLE" },
            { "sales", "SELECT p.name, o.orderid FROM product p CROSS JOIN orders o WHERE o.orderid < 102",
              "PROJECTION,SELECTION,CROSS-PRODUCT,TABLE,TABLE" },
            { "sales", "SELECT custid, COUNT(*) AS n, SUM(orderid) FROM orders GROUP BY custid HAVING COUNT(*) > 1 ORDER BY n DESC, 1",
              "PROJECTION,ORDER BY,SELECTION,GROUP BY,TABLE" },
            { "sales", "SELECT COUNT(DISTINCT custid), MAX(orderdate) FROM orders", "PROJECTION,GROUP BY,TABLE" },
            { "sales", "SELECT * FROM product ORDER BY price DESC LIMIT 2 OFFSET 1", "LIMIT,PROJECTION,ORDER BY,TABLE" },
            { "sales", "SELECT t.custid, t.n FROM (SELECT custid, COUNT(*) AS n FROM orders GROUP BY custid) t WHERE t.n > 1",
              "PROJECTION,SELECTION,TABLE" },
            { "sales", "SELECT name FROM customer WHERE custid IN (SELECT custid FROM orders WHERE empid = 501)"
                + " OR NOT EXISTS (SELECT * FROM orders o WHERE o.custid = customer.custid)", "PROJECTION,SELECTION,TABLE" },
            { "sales", "SELECT name FROM customer WHERE city IN ('Kelowna', 'Vancouver') AND NOT name LIKE 'A%' OR custid BETWEEN 3 AND 4",
              "PROJECTION,SELECTION,TABLE" },
            { "sales", "SELECT prodid * (2 + 1) - 1, UPPER(name) || '!', -price FROM product WHERE price >= 1.5 AND \"NAME\" <> 'Gizmo'",
              "PROJECTION,SELECTION,TABLE" },
            { "sales", "SELECT name FROM customer UNION SELECT name FROM product", "UNION,PROJECTION,TABLE,PROJECTION,TABLE" },
            { "sales", "SELECT custid FROM customer EXCEPT SELECT custid FROM orders WHERE empid = 501", "EXCEPT,PROJECTION,TABLE,PROJECTION,SELECTION,TABLE" },
            { "hr", "SELECT e.* FROM employee e, dept d WHERE e.deptid = d.deptid AND d.name = 'Support' LIMIT 5",
              "LIMIT,PROJECTION,SELECTION,JOIN,TABLE,TABLE" },
            { "hr", "SELECT 1 + 2, 'x'", "PROJECTION,EMPTY ROW" },
        };
        for (String[] q : queries) {
            GlobalQuery gq = new GlobalParser(false, true).parse(q[1], gs);
            assertEquals(q[2], shape(gq), q[1]);
            GQDatabaseRef db = gq.getLogicalQueryTree().getRoot().getDatabase();
            if (!q[2].endsWith("EMPTY ROW"))
                assertEquals(q[0], db.getName(), q[1]);
            sameRows(q[0], q[1], gq);
        }
    }

    @Test
    void parametersAndSourcesMarkTheTree() throws SQLException {
        GlobalQuery gq = new GlobalParser(false, true).parse("SELECT name FROM customer WHERE custid > ? ORDER BY custid LIMIT ?", gs);
        gq.setParameter(1, Types.INTEGER, "1");
        gq.setParameter(2, Types.INTEGER, "2");
        sameRows("sales", "SELECT name FROM customer WHERE custid > 1 ORDER BY custid LIMIT 2", gq);

        // a join across sources belongs to no one source; its tables do
        gq = new GlobalParser(false, true).parse("SELECT c.name FROM sales.customer c, hr.employee e WHERE c.name = e.name", gs);
        LQNode root = gq.getLogicalQueryTree().getRoot();
        assertSame(GQDatabaseRef.PELVELIN_DBREF, root.getDatabase());
        assertEquals("PROJECTION,JOIN,TABLE,TABLE", shape(gq));
        assertEquals(2, root.getDatabaseRefs(GQDatabaseRef.PELVELIN_DBREF, true).size());
        assertEquals("NAME", root.getOutputRelation().getAttribute(0).getName());
        assertEquals(Types.VARCHAR, root.getOutputRelation().getAttribute(0).getType());
    }

    private static GlobalUpdate update(String sql) throws SQLException {
        PTreeBuilderValidater v = new PTreeBuilderValidater(gs, true);
        return v.validateUpdate(v.buildPTree(sql));
    }

    /** Runs the update's SQL on its source and undoes it; gives the update count. */
    private static int run(String db, GlobalUpdate u) throws SQLException {
        try (Connection h2 = TestDatabases.connection(db); Statement st = h2.createStatement()) {
            h2.setAutoCommit(false);
            try {
                return st.executeUpdate(u.getSqlStmt());
            } finally {
                h2.rollback();
            }
        }
    }

    @Test
    void updateFormsGiveTypeDatabaseAndSQL() throws SQLException {
        Object[][] updates = {
            { "sales", "INSERT INTO customer (custid, name) VALUES (9, 'Zed')", 22, 1 },
            { "sales", "INSERT INTO customer (custid, name) SELECT prodid, name FROM product WHERE prodid < 12", 22, 2 },
            { "sales", "UPDATE product SET price = price * 2, name = 'W' WHERE prodid = 10 OR name LIKE 'Gi%'", 21, 2 },
            { "sales", "DELETE FROM orderline WHERE quantity > 5", 20, 4 },
            { "hr", "INSERT INTO dept VALUES (?, 'Ops')", 22, 1 },
        };
        for (Object[] u : updates) {
            GlobalUpdate gu = update((String) u[1]);
            assertEquals(u[2], gu.getType(), (String) u[1]);
            assertEquals(u[0], gu.getDatabase().getDatabaseName(), (String) u[1]);
            if (((String) u[1]).contains("?"))
                gu.setParameter(1, Types.INTEGER, 4);
            assertEquals(u[3], run((String) u[0], gu), gu.getSqlStmt());
        }

        GlobalUpdate upsert = update("UPSERT INTO customer (custid, name) VALUES (1, 'Acme')");
        assertEquals(25, upsert.getType());
        assertTrue(upsert.getSqlStmt().startsWith("UPSERT INTO"), upsert.getSqlStmt());

        GlobalUpdate create = update("CREATE UNIQUE INDEX ix_name ON customer (name DESC, city)");
        GlobalUpdate drop = update("DROP INDEX ix_name ON customer");
        assertEquals(51, create.getType());
        assertEquals(61, drop.getType());
        try (Connection h2 = TestDatabases.connection("sales"); Statement st = h2.createStatement()) {
            st.execute(create.getSqlStmt());
            assertThrows(SQLException.class, () -> st.executeUpdate("UPDATE customer SET name = 'Acme Ltd'"));
            st.execute(drop.getSqlStmt());
        }
        GlobalUpdate view = update("DROP VIEW v1");
        assertEquals(60, view.getType());
        assertEquals("DROP VIEW v1", view.getSqlStmt());
    }

    @Test
    void validaterErrorsComeBackAsSQLExceptions() {
        String[][] cases = {
            { "SELECT name FROM nosuchtable", "nosuchtable" },
            { "SELECT name FROM customer, product", "name" },
            { "SELECT nosuchfield FROM customer", "nosuchfield" },
            { "SELEC name FROM customer", "Input query: SELEC name FROM customer" },
        };
        for (String[] c : cases) {
            SQLException e = assertThrows(SQLException.class, () -> new GlobalParser(false, true).parse(c[0], gs), c[0]);
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
        SQLException e = assertThrows(SQLException.class, () -> update("INSERT INTO customer (custid, name) VALUES (9)"));
        assertNotNull(e.getMessage());
    }
}
