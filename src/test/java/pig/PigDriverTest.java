/*
 * Tests a JDBC driver that answers SQL over the data folder examples/pig by running Pig in local
 * mode. One connection is opened before all tests and closed after them, and every test shares it.
 * rows flattens a result set into comma-joined strings, so a whole result compares as one list.
 * The tests check three things: a single-table SELECT with functions, filters, DISTINCT, ORDER BY
 * and LIMIT returns the expected rows; metadata reflects the schema file; and queries Pig cannot
 * run fail with SQLException.
 */
package pig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** jdbc:pig:// on the example data folder examples/pig, run by Pig in local mode. */
class PigDriverTest {
    /**
     * Shared by every test: set in connect and closed in close, so no test may close it.
     */
    static Connection con;

    @BeforeAll
    static void connect() throws SQLException {
        // The schema parameter names the file whose tables and columns the metadata test expects.
        con = DriverManager.getConnection("jdbc:pig://examples/pig?schema=examples/pig/pig.xml");
    }

    @AfterAll
    static void close() throws SQLException {
        con.close();
    }

    /**
     * Joins columns 1 to columns with commas, one string per row, in the order the result set
     * returns them; the caller supplies the count, and any columns past it are left out.
     */
    static List<String> rows(ResultSet rs, int columns) throws SQLException {
        List<String> rows = new ArrayList<>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder(rs.getString(1));
            for (int i = 2; i <= columns; i++)
                row.append(",").append(rs.getString(i));
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    void selectRunsAsPigLatin() throws SQLException {
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("SELECT id, UPPER(name), SUBSTRING(city, 1, 3), salary FROM emp"
            + " WHERE salary > 40000 AND city <> 'Kelowna' ORDER BY salary DESC LIMIT 3");
        // Rows with salary above 40000 outside Kelowna are sorted by salary descending, and only
        // the first three are kept; UPPER and SUBSTRING(city, 1, 3) turn each city into its first
        // three letters, such as Edm and Van.
        assertEquals(List.of("5,ERIN,Edm,70000", "3,CAROL,Van,61000", "1,ALICE,Cal,52000"), rows(rs, 4));

        // Pig orders after DISTINCT, whatever the tree's order
        rs = st.executeQuery("SELECT DISTINCT city FROM emp WHERE name LIKE '%a%' AND dept IN (10, 30) ORDER BY city DESC");
        assertEquals(List.of("Vancouver", "Kelowna", "Calgary"), rows(rs, 1));
    }

    @Test
    void metadataListsTheXspec() throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        ResultSet rs = md.getTables(null, null, "%", null);
        List<String> tables = new ArrayList<>();
        while (rs.next())
            tables.add(rs.getString("TABLE_CAT") + "." + rs.getString("TABLE_NAME"));
        // The list is compared in order, so tables must come back as emp then dept, with TABLE_CAT
        // holding the catalog name pig.
        assertEquals(List.of("pig.emp", "pig.dept"), tables);
        rs = md.getColumns("pig", null, "dept", "%");
        List<String> columns = new ArrayList<>();
        while (rs.next())
            columns.add(rs.getString("COLUMN_NAME") + ":" + rs.getInt("DATA_TYPE"));
        // DATA_TYPE holds java.sql.Types codes: 4 is INTEGER and 12 is VARCHAR.
        assertEquals(List.of("id:4", "name:12"), columns);
    }

    @Test
    void joinIsRefused() throws SQLException {
        SQLException e = assertThrows(SQLException.class, () -> con.createStatement()
            .executeQuery("SELECT e.name, d.name FROM emp e, dept d WHERE e.dept = d.id"));
        // Each refusal is recognised by the start or end of its message: a join over two tables,
        // an ORDER BY on a column missing from the select list, and a DATEPART call.
        assertTrue(e.getMessage().startsWith("Pig runs only a SELECT on one table"), e.getMessage());
        e = assertThrows(SQLException.class, () -> con.createStatement().executeQuery("SELECT name FROM emp ORDER BY salary"));
        assertTrue(e.getMessage().endsWith("ORDER BY emp.salary that is not selected"), e.getMessage());
        e = assertThrows(SQLException.class, () -> con.createStatement().executeQuery("SELECT DATEPART('YEAR', name) FROM emp"));
        assertTrue(e.getMessage().startsWith("Pig runs only"), e.getMessage());
    }
}
