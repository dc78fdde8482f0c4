package unity.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import unity.TestDatabases;

/**
 * Updates, indexes and views through jdbc:unity:// (the example databases sales and hr).
 */
class UnityUpdateTest {

    @AfterEach
    void restore() throws SQLException {
        try (Connection hr = TestDatabases.connection("hr"); Statement st = hr.createStatement();
                Connection sales = TestDatabases.connection("sales"); Statement ss = sales.createStatement()) {
            // The tests add departments numbered 90 and above, while the base data keeps three;
            // the count of 3 checked after the deletes shows this.
            st.execute("DELETE FROM dept WHERE deptid > 3");
            // IF EXISTS because most tests never create the index.
            ss.execute("DROP INDEX IF EXISTS pname_ix");
        }
    }

    private static Connection unity() throws SQLException {
        return DriverManager.getConnection("jdbc:unity://" + TestDatabases.sourcesFile(), new java.util.Properties());
    }

    private static List<List<Object>> query(Connection con, String sql) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    row.add(rs.getObject(i));
                rows.add(row);
            }
        }
        return rows;
    }

    private static String error(Statement st, String sql) {
        return assertThrows(SQLException.class, () -> st.executeUpdate(sql)).getMessage();
    }

    @Test
    void updatesOnOneSourceRunThere() throws SQLException {
        try (Connection con = unity(); Statement st = con.createStatement(); Connection hr = TestDatabases.connection("hr")) {
            // Both the bare table name dept and the qualified hr.dept reach the hr database.
            assertEquals(1, st.executeUpdate("INSERT INTO dept VALUES (90, 'Legal')"));
            // execute returns false for an update, and the row count then comes from
            // getUpdateCount.
            assertFalse(st.execute("INSERT INTO hr.dept (deptid, name) VALUES (91, 'Audit')"));
            assertEquals(1, st.getUpdateCount());
            // Departments 90 and 91 both get '!' appended, so the count is 2.
            assertEquals(2, st.executeUpdate("UPDATE dept SET name = name || '!' WHERE deptid >= 90"));
            // UPSERT on the existing key 91 replaces Audit! with Tax; on the new key 92 it inserts
            // Art; each counts one row.
            assertEquals(1, st.executeUpdate("UPSERT INTO dept (deptid, name) VALUES (91, 'Tax')"));
            assertEquals(1, st.executeUpdate("UPSERT INTO dept (deptid, name) VALUES (92, 'Art')"));
            assertEquals(List.of(List.of(90, "Legal!"), List.of(91, "Tax"), List.of(92, "Art")),
                    query(hr, "SELECT deptid, name FROM dept WHERE deptid >= 90 ORDER BY deptid"));
            assertEquals(3, st.executeUpdate("DELETE FROM dept WHERE deptid >= 90"));
            // H2 returns COUNT(*) as a Long, hence 3L.
            assertEquals(List.of(List.of(3L)), query(hr, "SELECT COUNT(*) FROM dept"));
        }
    }

    @Test
    void preparedUpdatesBindTheirParameters() throws SQLException {
        try (Connection con = unity(); Connection hr = TestDatabases.connection("hr");
                PreparedStatement ins = con.prepareStatement("INSERT INTO dept (deptid, name) VALUES (?, ?)");
                PreparedStatement upd = con.prepareStatement("UPDATE dept SET name = ? WHERE deptid = ?");
                PreparedStatement del = con.prepareStatement("DELETE FROM dept WHERE deptid > ?")) {
            for (int id = 93; id <= 94; id++) {
                ins.setInt(1, id);
                // Names such as D'93 contain a quote, which must travel as a bound value and not
                // as SQL text.
                ins.setString(2, "D'" + id);
                assertEquals(1, ins.executeUpdate());
            }
            upd.setString(1, "Ops");
            // A short is bound to the deptid column and still matches department 94.
            upd.setShort(2, (short) 94);
            assertFalse(upd.execute());
            assertEquals(1, upd.getUpdateCount());
            assertEquals(List.of(List.of("D'93"), List.of("Ops")), query(hr, "SELECT name FROM dept WHERE deptid > 90 ORDER BY deptid"));
            del.setInt(1, 90);
            // deptid > 90 removes 93 and 94.
            assertEquals(2, del.executeUpdate());
        }
    }

    @Test
    void indexesAreMadeAndDroppedOnTheTablesSource() throws SQLException {
        String count = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME = 'PNAME_IX'";
        try (Connection con = unity(); Statement st = con.createStatement(); Connection sales = TestDatabases.connection("sales");
                Statement ss = sales.createStatement()) {
            // Creating an index reports 0 rows, and the index is built in sales, where product
            // lives.
            assertEquals(0, st.executeUpdate("CREATE UNIQUE INDEX pname_ix ON sales.product (name DESC, price)"));
            assertEquals(List.of(List.of(1L)), query(sales, count));
            // With the unique index on name and price in place, this direct insert into product
            // fails.
            assertThrows(SQLException.class, () -> ss.executeUpdate("INSERT INTO product VALUES (99, 'Gizmo', 99.99)"));
            // The form ON product, without the database name, still finds the index in sales.
            st.executeUpdate("DROP INDEX pname_ix ON product");
            assertEquals(List.of(List.of(0L)), query(sales, count));
        }
    }

    @Test
    void viewsAreQueriedLikeTablesUntilDropped() throws SQLException {
        try (Connection con = unity(); Statement st = con.createStatement()) {
            // Views report 0 rows, and unity queries them like tables.
            assertEquals(0, st.executeUpdate("CREATE VIEW staff AS SELECT empid, name, deptid FROM employee WHERE salary > 50000"));
            // The column list renames deptid and name to id and title.
            st.executeUpdate("CREATE VIEW depts (id, title) AS SELECT deptid, name FROM dept");
            assertEquals(List.of(List.of("Ann Lee"), List.of("Eli Ng")), query(con, "SELECT name FROM staff ORDER BY name"));
            assertEquals(List.of(List.of("Support")), query(con, "SELECT title FROM depts WHERE id = 2"));
            // This view joins tables from both sources, matching customer names against employee
            // names.
            st.executeUpdate("CREATE VIEW cust_staff (cname, ename) AS SELECT c.name, e.name FROM sales.customer c, hr.employee e WHERE c.name = e.name");
            assertEquals(List.of(List.of("Chen Wei", "Chen Wei")), query(con, "SELECT * FROM cust_staff"));
            // The column label comes back as ENAME, upper-case, even though the view declares
            // ename.
            assertEquals("ENAME", st.executeQuery("SELECT * FROM cust_staff").getMetaData().getColumnLabel(2));
            assertEquals(List.of(List.of("Ann Lee", "Sales"), List.of("Eli Ng", "Research")),
                    query(con, "SELECT s.name, d.name FROM staff s JOIN dept d ON s.deptid = d.deptid ORDER BY s.name"));
            // A view over hr joins with a table in sales through the shared empid.
            assertEquals(List.of(List.of("Ann Lee", 100)),
                    query(con, "SELECT s.name, o.orderid FROM staff s, sales.orders o WHERE s.empid = o.empid AND o.custid = 1 AND s.empid = 501"));
            // Reusing the name of an existing view fails with the localized ViewExists message.
            assertTrue(error(st, "CREATE VIEW staff AS SELECT name FROM dept").startsWith(UnityDriver.i18n.getString("Evaluator.ViewExists")));
            st.executeUpdate("DROP VIEW staff");
            st.executeUpdate("DROP VIEW depts");
            // Once dropped, the view can no longer be queried.
            assertThrows(SQLException.class, () -> query(con, "SELECT name FROM staff"));
        }
    }

    @Test
    void updatesWithSubqueriesOnOtherSourcesApplyEachRow() throws SQLException {
        try (Connection con = unity(); Statement st = con.createStatement(); Connection hr = TestDatabases.connection("hr")) {
            // Products priced above 10 are 11 and 13, inserted into hr as departments 101 and 103
            // with their product names.
            assertEquals(2, st.executeUpdate("INSERT INTO hr.dept (deptid, name) SELECT prodid + 90, name FROM sales.product WHERE price > 10"));
            assertEquals(List.of(List.of(101, "Gadget"), List.of(103, "Gizmo")),
                    query(hr, "SELECT deptid, name FROM dept WHERE deptid > 90 ORDER BY deptid"));
            // Of those, only Gadget costs under 50, so only department 101 becomes Gadget+.
            assertEquals(1, st.executeUpdate("UPDATE dept SET dept.name = p.name || '+' FROM sales.product p WHERE dept.deptid = p.prodid + 90 AND p.price < 50"));
            assertEquals(List.of(List.of("Gadget+"), List.of("Gizmo")), query(hr, "SELECT name FROM dept WHERE deptid > 90 ORDER BY deptid"));
            // The IN subquery yields prodid + 90 for every product; 101 and 103 are among them, so
            // two rows are deleted.
            assertEquals(2, st.executeUpdate("DELETE FROM dept WHERE deptid IN (SELECT prodid + 90 FROM sales.product)"));
            // The scalar subquery returns several prices and the delete fails; the count of 5 that
            // follows shows no employee was removed.
            assertTrue(error(st, "DELETE FROM employee WHERE salary < (SELECT price * 500 FROM sales.product)").contains("more than one row"));
            assertEquals(List.of(List.of(5L)), query(hr, "SELECT COUNT(*) FROM employee"));
            assertEquals(List.of(List.of(3L)), query(hr, "SELECT COUNT(*) FROM dept"));
        }
    }

    @Test
    void invalidUpdatesGiveTheValidatersError() throws SQLException {
        try (Connection con = unity(); Statement st = con.createStatement()) {
            // Two values for a one-column list fail with exactly the validater's mismatch text.
            assertEquals(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorInsertFieldListValuesDoNotMatch"),
                    error(st, "INSERT INTO dept (deptid) VALUES (95, 'X')"));
            // A subquery on another source inside an OR in a DELETE is refused with exactly the
            // ErrorDeleteSubquery text.
            assertEquals(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorDeleteSubquery"),
                    error(st, "DELETE FROM employee WHERE empid = 1 OR empid IN (SELECT empid FROM sales.orders)"));
        }
    }
}
