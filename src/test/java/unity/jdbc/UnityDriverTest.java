package unity.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.annotation.GlobalSchema;

/**
 * Connecting through jdbc:unity:// to the xspecs in test resources unity/ (sources.enc is
 * sources.xml encrypted with openssl, password secret7), and the driver's facts.
 */
public class UnityDriverTest {

    private static GlobalSchema schema(String url, Properties p) throws SQLException {
        // The cast holds only for connections made by the unity driver; the connection is not
        // closed here.
        Connection c = DriverManager.getConnection(url, p);
        return ((UnityConnection) c).getGlobalSchema();
    }

    private static void assertBoth(GlobalSchema gs) {
        assertEquals(2, gs.getDatabases().size());
        assertNotNull(gs.getDB("sales"));
        assertEquals(2, gs.getDB("sales").getSourceTables().size());
        assertNotNull(gs.findTable("hr.emp"));
    }

    @Test
    public void connectsToSourcesFile() throws Exception {
        assertBoth(schema("jdbc:unity://unity/sources.xml", new Properties()));
    }

    @Test
    public void newCreatesEmptySourcesFile(@TempDir Path dir) throws Exception {
        File f = dir.resolve("new.xml").toFile();
        // new=true makes the driver create the file with an empty SOURCES element and load no
        // databases.
        GlobalSchema gs = schema("jdbc:unity://" + f.getPath() + "?new=true", new Properties());
        assertEquals(0, gs.getDatabases().size());
        assertTrue(Files.readString(f.toPath()).contains("<SOURCES>"));
    }

    @Test
    public void virtualTakesSourcesProperty() throws Exception {
        Properties p = new Properties();
        // With the host virtual, the sources property lists xspec paths separated by semicolons.
        p.setProperty("sources", "unity/sales.xml;unity/hr.xml");
        assertBoth(schema("jdbc:unity://virtual", p));
    }

    @Test
    public void encryptedSourcesFile() throws Exception {
        Properties p = new Properties();
        p.setProperty("password", "secret7");
        assertBoth(schema("jdbc:unity://unity/sources.enc", p));
        // A wrong password fails, with a message that contains "Encrypted: true".
        p.setProperty("password", "wrong");
        SQLException e = assertThrows(SQLException.class, () -> schema("jdbc:unity://unity/sources.enc", p));
        assertTrue(e.getMessage().contains("Encrypted: true"), e.getMessage());
    }

    @Test
    public void missingFileIsRefused() {
        SQLException e = assertThrows(SQLException.class,
                () -> schema("jdbc:unity://no/such/sources.xml", new Properties()));
        // The message ends with the path as written in the URL.
        assertTrue(e.getMessage().startsWith("Unable to retrieve connection information at: no/such/sources.xml"));
    }

    @Test
    public void driverFacts() throws Exception {
        UnityDriver d = (UnityDriver) DriverManager.getDriver("jdbc:unity://x.xml");
        // Without a license the driver reports no license and trial mode.
        assertEquals("No license", d.getLicense());
        assertTrue(UnityDriver.isTrial());
        // The URL prefix is matched regardless of case, and other JDBC URLs are declined.
        assertTrue(d.acceptsURL("JDBC:UNITY://a.xml"));
        assertFalse(d.acceptsURL("jdbc:h2:mem:a"));
    }
}
