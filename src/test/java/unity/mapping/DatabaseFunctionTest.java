/*
 * Checks the SQL text that the loaded function templates give for several database ids, and how
 * markers, # blocks and SWITCH sections in hand-written templates expand against a list of
 * arguments. gen resolves a function name to the template a database has for it and expands that
 * template, and the second test calls DatabaseFunction.generate directly.
 */
package unity.mapping;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


/**
 * The function templates of mapping.xml, as the driver loads it.
 */
public class DatabaseFunctionTest {

    /**
     * Runs once before any test, so the driver class is initialised before DatabaseMapping is
     * queried; if the class is absent, ClassNotFoundException fails the whole class.
     */
    @BeforeAll
    public static void loadDriver() throws Exception {
        Class.forName("unity.jdbc.UnityDriver");
    }

    private static String gen(String function, int dbId, String... args) {
        // Finds the function by name with null as the second argument, then asks the database for
        // its own version by that function's id; the tests pass both lower and upper case names.
        DatabaseFunction f = DatabaseMapping.getDatabase(dbId).getFunction(DatabaseMapping.getFunction(function, null).getId());
        // The arguments go into a new ArrayList in the order given, and the second argument of
        // generate is null.
        return DatabaseFunction.generate(f.getExprText(), null, new ArrayList<String>(Arrays.asList(args)));
    }

    @Test
    public void templatesGenerate() {
        assertEquals("UPPER(name)", gen("upper", 1000, "name"));
        assertEquals("SUBSTRING(s, 2, 3)", gen("SUBSTRING", 1000, "s", "2", "3"));
        // With the third argument left out, the optional length drops out of the text instead of
        // leaving an empty parameter.
        assertEquals("SUBSTRING(s, 2)", gen("SUBSTRING", 1000, "s", "2"));
        assertEquals("CONCAT(a, b, c)", gen("CONCAT", 1000, "a", "b", "c"));
        // Value and result pairs after the first argument each become WHEN ... THEN, and an odd
        // last argument becomes ELSE, as the next line shows; the extra spaces are where blocks
        // expanded to nothing.
        assertEquals("CASE x WHEN 1 THEN 'a' WHEN 2 THEN 'b'   END", gen("DECODE", 1000, "x", "1", "'a'", "2", "'b'"));
        assertEquals("CASE x WHEN 1 THEN 'a'  ELSE 'z' END", gen("DECODE", 1000, "x", "1", "'a'", "'z'"));
        assertEquals("EXTRACT(MONTH FROM d)", gen("DATEPART", 1000, "'MONTH'", "d"));
        // For database 1500 the quoted part name chooses a different function, not an EXTRACT
        // expression.
        assertEquals("GetYear(d)", gen("DATEPART", 1500, "'YEAR'", "d"));
        assertEquals("SUBSTRING(s, 2 - 1, (int)SIZE(s))", gen("SUBSTRING", 1500, "s", "2"));
        assertEquals("CHAR_LENGTH(s)", gen("LENGTH", 1300, "s"));
    }

    @Test
    public void markersAndBlocksAnywhereInATemplate() {
        ArrayList<String> args = new ArrayList<String>(Arrays.asList("a", "'b'"));
        // a missing parameter's marker goes whole, with its modifier
        assertEquals("F(a) 'b'", DatabaseFunction.generate("F(?1, ?n3) ?2", null, args));
        // a block after one that expands to nothing
        assertEquals("CASE a  ELSE 'b' END", DatabaseFunction.generate("CASE ?1 #WHEN ?*1 THEN ?*2 # #ELSE ?*# END", null, args));
        // a SWITCH after text longer than itself
        assertEquals("CASE WHEN a > b THEN a ELSE b END + y",
                DatabaseFunction.generate("CASE WHEN a > b THEN a ELSE b END + #SWITCH[?p]|[1 || 2]|[x || y]SWITCH#", null, args));
    }
}
