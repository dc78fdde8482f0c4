package snow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** jdbc:snow://localhost against the stand-in stubs/SNowServer.java, started here. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SNowDriverTest {
    /**
     * Deleted in start, so the second test sees a schema built from the server rather than one
     * left over from an earlier run.
     */
    static final String SCHEMA = "target/snow_schema_test.xml";
    static final String URL = "jdbc:snow://localhost?schema=" + SCHEMA;
    static Process server;

    @BeforeAll
    static void start() throws Exception {
        // Runs the server as a single source file on the same Java installation as the tests;
        // stderr is merged into stdout so that one reader drains both.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SNowServer.java",
            "stubs/snow-data.txt", "target/snow-test.p12").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints a line containing "listening", echoing the lines before
        // it; if the process ends first, readLine returns null and contains throws, failing the
        // setup.
        for (String line = out.readLine(); !line.contains("listening"); line = out.readLine())
            System.out.println(line);
        // The trust store is the keystore file the server was given, so the driver's TLS
        // connection accepts the server's certificate; it must be set before any connection opens.
        System.setProperty("javax.net.ssl.trustStore", "target/snow-test.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        new File(SCHEMA).delete();
        // Loads the driver class so that DriverManager finds it for jdbc:snow URLs.
        Class.forName("snow.jdbc.SNowDriver");
    }

    @AfterAll
    static void stop() {
        // Ends the server process; the schema file stays in target.
        server.destroy();
    }

    /**
     * Reads the column count from the metadata, so callers pass no count, and every column of each
     * row is joined with commas.
     */
    static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder(rs.getString(1));
            for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
                row.append(",").append(rs.getString(i));
            rows.add(row.toString());
        }
        return rows;
    }

    // First, as a JVM keeps credentials that once worked for later requests to the same server.
    @Test
    @Order(1)
    void wrongPasswordIsRefused() {
        // A wrong password with rebuildschema=true must fail, with a message that contains "login
        // failed".
        assertTrue(assertThrows(SQLException.class, () -> DriverManager.getConnection(URL + "&rebuildschema=true", "admin", "wrong"))
            .getMessage().contains("login failed"));
    }

    @Test
    @Order(2)
    void connectBuildsSavesAndLoadsTheSchema() throws Exception {
        Connection con = DriverManager.getConnection(URL, "admin", "admin");
        File schema = new File(SCHEMA);
        // The first connection builds the schema from the server and writes it to SCHEMA, which
        // start deleted.
        assertTrue(schema.exists());
        assertEquals(List.of("incident", "sys_user"), tables(con));
        List<String> cols = new ArrayList<>();
        ResultSet rs = con.getMetaData().getColumns(null, null, "sys_user", "%");
        while (rs.next())
            cols.add(rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME"));
        assertEquals(List.of("sys_id VARCHAR", "user_name VARCHAR", "name VARCHAR", "department VARCHAR",
            "active BOOLEAN"), cols);

        // Backdating the file to a known time shows whether a connection rewrites it: a plain
        // connection leaves it at 1000000, while rebuildschema=true writes it again and so changes
        // the time.
        schema.setLastModified(1000000L);
        assertEquals(List.of("incident", "sys_user"), tables(DriverManager.getConnection(URL, "admin", "admin")));
        assertEquals(1000000L, schema.lastModified());
        DriverManager.getConnection(URL + "&rebuildschema=true", "admin", "admin");
        assertNotEquals(1000000L, schema.lastModified());
    }

    static List<String> tables(Connection con) throws SQLException {
        List<String> names = new ArrayList<>();
        ResultSet rs = con.getMetaData().getTables(null, null, "%", null);
        while (rs.next())
            names.add(rs.getString("TABLE_NAME"));
        // Sorted because only the set of names is checked, not the driver's order.
        names.sort(null);
        return names;
    }

    @Test
    @Order(3)
    void queriesRunAsGetRecords() throws Exception {
        Statement st = DriverManager.getConnection(URL, "admin", "admin").createStatement();
        String sql = "SELECT number, priority FROM incident WHERE category = 'hardware' AND state = 'open' ORDER BY priority DESC LIMIT 2";
        // Open hardware incidents sorted by priority descending give INC0006 (4) and INC0001 (3)
        // under LIMIT 2; OFFSET 1 skips INC0006 and brings in INC0004 (2).
        assertEquals(List.of("INC0006,4", "INC0001,3"), rows(st.executeQuery(sql)));
        assertEquals(List.of("INC0001,3", "INC0004,2"), rows(st.executeQuery(sql + " OFFSET 1")));
        assertEquals(List.of("u01,alice,Alice Adams,sales,true", "u02,bob,Bob Brown,hr,true",
            "u03,carol,Carol Clark,sales,false"), rows(st.executeQuery("SELECT * FROM sys_user")));
        assertEquals(List.of("Alice Adams", "Bob Brown"), rows(st.executeQuery("SELECT name FROM sys_user WHERE active = true")));
        // The constant 100, aliased x, is repeated on each closed incident.
        assertEquals(List.of("INC0005,100", "INC0007,100"), rows(st.executeQuery("SELECT number, 100 AS x FROM incident WHERE state = 'closed'")));
        assertEquals(List.of("1"), rows(st.executeQuery("SELECT 1")));
        // The caret and digits inside the quoted value must reach the comparison as a literal.
        assertEquals(List.of("INC0003"), rows(st.executeQuery("SELECT number FROM incident WHERE short_description = 'Excel shows 2^8 as 28'")));

        PreparedStatement ps = st.getConnection().prepareStatement("SELECT number FROM incident WHERE caller_id = ? AND state = ?");
        ps.setString(1, "u02");
        ps.setString(2, "closed");
        // Parameters bind in order: caller u02, then state closed.
        assertEquals(List.of("INC0005"), rows(ps.executeQuery()));

        // max rows: LIMIT inside a name or a quoted value is no clause, and a malformed clause an error
        st.setMaxRows(1);
        // The two closed incidents, INC0005 and INC0007, are cut to the first one by the max-rows
        // setting.
        assertEquals(List.of("INC0005"), rows(st.executeQuery("SELECT number AS time_limit FROM incident WHERE state = 'closed'")));
        assertEquals(List.of("INC0005"), rows(st.executeQuery("SELECT number FROM incident WHERE state = 'closed' OR number = 'no limit 1'")));
        assertThrows(SQLException.class, () -> st.executeQuery("SELECT number FROM incident LIMIT 1, 2"));
        // 0 means no row limit, so the setting does not carry into the calls that follow.
        st.setMaxRows(0);

        SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("DELETE FROM incident"));
        // Any change of data is refused with an SQLException naming the lack of update support.
        assertTrue(e.getMessage().contains("does not support updates"));
    }

    @Test
    @Order(4)
    void otherQueriesFallBackToTheFederatingEngine() throws Exception {
        Statement st = DriverManager.getConnection(URL, "admin", "admin").createStatement();
        // priority > 3 matches INC0005, INC0006 and INC0007, and state closed adds nothing new,
        // giving three rows sorted by number.
        assertEquals(List.of("INC0005", "INC0006", "INC0007"),
            rows(st.executeQuery("SELECT number FROM incident WHERE priority > 3 OR state = 'closed' ORDER BY number")));
        assertEquals(List.of("hardware,5", "software,2"),
            rows(st.executeQuery("SELECT category, COUNT(*) FROM incident GROUP BY category ORDER BY category")));
        assertEquals(List.of("INC0002,Bob Brown", "INC0005,Bob Brown"), rows(st.executeQuery(
            "SELECT i.number, u.name FROM incident i, sys_user u WHERE i.caller_id = u.sys_id AND u.department = 'hr' ORDER BY i.number")));
        // The select-list arithmetic adds 1: INC0005 has priority 4, so 5, and INC0007 has 5, so
        // 6.
        assertEquals(List.of("INC0005,5", "INC0007,6"), rows(st.executeQuery("SELECT number, priority + 1 FROM incident WHERE state = 'closed'")));
        // fails again when the federating engine sends it back: one SQLException
        assertThrows(SQLException.class, () -> st.executeQuery("SELECT number FROM incident WHERE number = number"));
    }
}
