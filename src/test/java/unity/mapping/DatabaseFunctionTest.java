package unity.mapping;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unity.annotation.AnnotatedSourceDatabase;
import unity.query.GQDatabaseRef;

/**
 * The function templates of mapping.xml, as the driver loads it.
 */
public class DatabaseFunctionTest {

    @BeforeAll
    public static void loadDriver() throws Exception {
        Class.forName("unity.jdbc.UnityDriver");
    }

    private static String gen(String function, int dbId, String... args) {
        DatabaseFunction f = DatabaseMapping.getDatabase(dbId).getFunction(DatabaseMapping.getFunction(function, null).getId());
        return DatabaseFunction.generate(f.getExprText(), null, new ArrayList<String>(Arrays.asList(args)));
    }

    @Test
    public void templatesGenerate() {
        assertEquals("UPPER(name)", gen("upper", 1000, "name"));
        assertEquals("SUBSTRING(s, 2, 3)", gen("SUBSTRING", 1000, "s", "2", "3"));
        assertEquals("SUBSTRING(s, 2)", gen("SUBSTRING", 1000, "s", "2"));
        assertEquals("CONCAT(a, b, c)", gen("CONCAT", 1000, "a", "b", "c"));
        assertEquals("CASE x WHEN 1 THEN 'a' WHEN 2 THEN 'b'   END", gen("DECODE", 1000, "x", "1", "'a'", "2", "'b'"));
        assertEquals("CASE x WHEN 1 THEN 'a'  ELSE 'z' END", gen("DECODE", 1000, "x", "1", "'a'", "'z'"));
        assertEquals("EXTRACT(MONTH FROM d)", gen("DATEPART", 1000, "'MONTH'", "d"));
        assertEquals("GetYear(d)", gen("DATEPART", 1500, "'YEAR'", "d"));
        assertEquals("SUBSTRING(s, 2 - 1, (int)SIZE(s))", gen("SUBSTRING", 1500, "s", "2"));
        assertEquals("CHAR_LENGTH(s)", gen("LENGTH", 1300, "s"));
    }

    @Test
    public void mappingEntries() {
        AnnotatedSourceDatabase h2 = new AnnotatedSourceDatabase("s", "S", "H2", "2.2", "jdbc:h2:mem:s", "h2", '"');
        assertEquals(1100, DatabaseMapping.getDatabase(h2).getDatabaseId());
        h2.setDatabaseId(82030000);
        GQDatabaseRef snow = new GQDatabaseRef(h2, "s");
        assertEquals(1, DatabaseMapping.isSupported("=", snow, null));
        assertEquals(0, DatabaseMapping.isSupported("OR", snow, null));
        assertEquals(0, DatabaseMapping.isSupported("FUNCTION", snow, null));
        assertEquals(1, DatabaseMapping.isSupported("OR", GQDatabaseRef.PELVELIN_DBREF, null));
        assertEquals(" ", DatabaseMapping.getMappingText("#AS#", snow, null));
        assertEquals(" AS ", DatabaseMapping.getMappingText("#AS#", null, null));
        assertEquals("UPPER(?1)", DatabaseMapping.getDatabaseFunction(DatabaseMapping.getFunction("UPPER", null), snow).getExprText());
        assertTrue(DatabaseMapping.getDatabase(1000).isSystemSchema("\"INFORMATION_SCHEMA\""));
    }
}
