/*
 * Keeps the LIMIT count and the optional OFFSET as expression nodes whose content must be a
 * Number. SQL generation goes through generateSelectSQL, which calls generateClause, and execution
 * builds a Limit operator from getStart and getCount.
 */
package unity.query;

import java.sql.SQLException;

import unity.mapping.DatabaseMapping;
import unity.operators.Limit;
import unity.operators.Operator;

/**
 * Passes on count rows of its child after skipping offset rows (LIMIT count OFFSET offset).
 */
public class LQLimitNode extends LQNode {
    private static final long serialVersionUID = 1L;

    private LQExprNode offset;
    private LQExprNode count;

    public LQLimitNode(LQExprNode offset, LQExprNode count)
    {
        super();
        type = 18;
        this.offset = offset;
        this.count = count;
    }

    public boolean hasOffset() { return offset != null; }

    /**
     * With no offset, rows are passed on starting from row 0.
     */
    public int getStart() { return offset == null ? 0 : ((Number) offset.getContent()).intValue(); }

    /**
     * The count's content is cast to Number and cut to an int, so 10.0 gives 10.
     */
    public int getCount() { return ((Number) count.getContent()).intValue(); }

    protected boolean isSupportedBy(GQDatabaseRef db)
    {
        // Pushing this node to a source needs LIMIT support, and OFFSET support too but only when
        // an offset is present; otherwise setDatabase marks the node PELVELIN_DBREF.
        return DatabaseMapping.isSupported("LIMIT", db, null) == 1
                && (offset == null || DatabaseMapping.isSupported("OFFSET", db, null) == 1);
    }

    public String generateSQL()
    {
        return generateSelectSQL();
    }

    String generateClause()
    {
        return " LIMIT " + count.generateSQL() + (offset != null ? " OFFSET " + offset.generateSQL() : "");
    }

    public String toString()
    {
        return "LIMIT: " + count + (offset != null ? " OFFSET " + offset : "");
    }

    public Operator buildOperator(Operator[] children, GlobalQuery gq, SubQuery subquery) throws SQLException
    {
        return new Limit(children[0], getStart(), getCount());
    }
}
