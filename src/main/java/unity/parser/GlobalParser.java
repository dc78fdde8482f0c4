/*
 * Runs the steps in order: build the parse tree from the SQL text, then build the logical query
 * tree from it, then attach the SQL text to the result.
 */
package unity.parser;

import java.sql.SQLException;

import unity.annotation.GlobalSchema;
import unity.query.GlobalQuery;

/**
 * Parses a query (SELECT, set operations, NP) into a GlobalQuery with its logical query tree,
 * validated against the global schema. It does not optimize.
 */
public class GlobalParser {
    private boolean processAsSubquery;
    private boolean schemaValidation;

    public GlobalParser(boolean processAsSubquery, boolean schemaValidation)
    {
        this.processAsSubquery = processAsSubquery;
        this.schemaValidation = schemaValidation;
    }

    public GlobalQuery parse(String sql, GlobalSchema gs) throws SQLException
    {
        // Both constructor flags are passed on: schema validation to the validater, and subquery
        // mode through setProcessAsSubquery before any parsing.
        PTreeBuilderValidater validater = new PTreeBuilderValidater(gs, schemaValidation);
        validater.setProcessAsSubquery(processAsSubquery);
        SimpleNode root = validater.buildPTree(sql);
        GlobalQuery gq = validater.buildLQTree(root, true);
        // A tree with no root is reported as an invalid statement instead of being returned.
        if (gq.getLogicalQueryTree().getRoot() == null)
            throw new SQLException("Invalid SQL statement entered.");
        gq.setQueryString(sql);
        gq.getLogicalQueryTree().getRoot().setDatabase(null, false);
        return gq;
    }
}
