package unity.query;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.operators.Operator;
import unity.operators.ResultSetScan;

/**
 * a node for scanning a saved result set
 */
public class LQResultScanNode extends LQNode {
    private static final long serialVersionUID = 1;
    private ResultSetScan rs;

    /**
     * The given relation is kept as this node's output relation without being rebuilt.
     */
    public LQResultScanNode(ResultSetScan rs, Relation outRel)
    {
        super();

        this.rs = rs;
        type = 24;
        this.outputRelation = outRel;
    }

    public String generateSQL() { return ""; }

    /**
     * retrieve the operator to process this scan
     */
    public Operator buildOperator(Operator[] children, GlobalQuery gq, SubQuery subquery) throws SQLException
    {
        // nothing to build, just return the RS scan
        return this.rs;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(50);

        sb.append("ResultSet Scan");

        return sb.toString();
    }

    /**
     * compute the cost associated with this node.
     */
    public void computeCost()
    {
        // Cost and rows are taken from child 0, so this node must have a child even though
        // buildOperator ignores the children.
        long rows = getChild(0).getRows();

        this.cost = (rows * 1);
        this.rows = (rows * 1);
    }
}
