package unity.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.annotation.GlobalSchema;
import unity.cache.Cache;

/**
 * Connecting through jdbc:unity:// to the xspecs in test resources unity/ (sources.enc is
 * sources.xml encrypted with openssl, password secret7), and the driver's facts.
 */
public class UnityDriverTest {

    private static GlobalSchema schema(String url, Properties p) throws SQLException {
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
        GlobalSchema gs = schema("jdbc:unity://" + f.getPath() + "?new=true", new Properties());
        assertEquals(0, gs.getDatabases().size());
        assertTrue(Files.readString(f.toPath()).contains("<SOURCES>"));
    }

    @Test
    public void virtualTakesSourcesProperty() throws Exception {
        Properties p = new Properties();
        p.setProperty("sources", "unity/sales.xml;unity/hr.xml");
        assertBoth(schema("jdbc:unity://virtual", p));
    }

    @Test
    public void encryptedSourcesFile() throws Exception {
        Properties p = new Properties();
        p.setProperty("password", "secret7");
        assertBoth(schema("jdbc:unity://unity/sources.enc", p));
        p.setProperty("password", "wrong");
        SQLException e = assertThrows(SQLException.class, () -> schema("jdbc:unity://unity/sources.enc", p));
        assertTrue(e.getMessage().contains("Encrypted: true"), e.getMessage());
    }

    @Test
    public void missingFileIsRefused() {
        SQLException e = assertThrows(SQLException.class,
                () -> schema("jdbc:unity://no/such/sources.xml", new Properties()));
        assertTrue(e.getMessage().startsWith("Unable to retrieve connection information at: no/such/sources.xml"));
    }

    @Test
    public void driverFacts() throws Exception {
        UnityDriver d = (UnityDriver) DriverManager.getDriver("jdbc:unity://x.xml");
        assertEquals("PelveLin Trial Server 4.3.7", UnityDriver.getVersion());
        assertEquals("No license", d.getLicense());
        assertTrue(UnityDriver.isTrial());
        assertTrue(d.acceptsURL("JDBC:UNITY://a.xml"));
        assertFalse(d.acceptsURL("jdbc:h2:mem:a"));
        assertEquals("dir/s.xml", UnityDriver.getURLFilePath("jdbc:unity://dir/s.xml?debug=true"));
        Properties p = new Properties();
        p.setProperty("cache", "2");
        DriverPropertyInfo[] info = d.getPropertyInfo("jdbc:unity://x.xml", p);
        assertEquals(6, info.length);
        assertEquals("cache", info[2].name);
        assertEquals("2", info[2].value);
        assertEquals("20000000", info[5].value);
    }

    @Test
    public void cacheExpiresAndEvicts() throws Exception {
        Cache c = new Cache(2, 0);
        c.put("a", 1);
        c.put("b", 2);
        c.get("a");
        c.put("c", 3);
        assertNull(c.get("b"));
        assertEquals(1, c.get("a"));
        c.setExpiryTime(1);
        Thread.sleep(5);
        assertNull(c.get("a"));
    }
}
