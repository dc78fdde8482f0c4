/*
 * Builds a parse tree from invalid SQL with a PTreeBuilderValidater made from null and false, and
 * requires a SQLException whose message ends with the query text that failed.
 */
package unity.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/** Syntax errors that PTreeBuilderValidater.buildPTree reports from uql.jjt. */
public class UqlParserTest {

    static SimpleNode root(String sql) throws SQLException {
        return new PTreeBuilderValidater(null, false).buildPTree(sql);
    }

    @Test
    public void syntaxErrorShowsInput() {
        // One input stops right after WHERE, and the other leaves a string literal open.
        for (String sql : new String[] { "select a from t where", "select 'open" }) {
            SQLException e = assertThrows(SQLException.class, () -> root(sql));
            assertTrue(e.getMessage().endsWith(" Input query: " + sql), e.getMessage());
        }
    }
}
