package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.jdbc.UnityStatement;
import unity.operators.ResultSetScan;

/**
 * Decides what each source runs: a subtree that one source can run becomes a local query, scanned
 * by an LQResultScanNode that keeps the subtree as its child.
 */
public class Optimizer
{
    private GlobalQuery gq;
    private boolean debug;
    private UnityStatement stmt;

    public Optimizer(GlobalQuery gq, boolean debug, UnityStatement stmt)
    {
        this.gq = gq;
        this.debug = debug;
        this.stmt = stmt;
    }

    public GlobalQuery optimize() throws SQLException
    {
        LQTree tree = gq.getLogicalQueryTree();
        LQNode root = tree.getRoot();
        gq.setLocalQueries(new ArrayList<LocalQuery>());

        GQDatabaseRef ref = root.setDatabase(null, false);
        if (ref == null || ref == GQDatabaseRef.PELVELIN_DBREF) {
            throw new UnsupportedOperationException("not yet: issue E");
        }
        tree.setRoot(pushDown(root, ref));

        if (debug) {
            System.out.println("Optimized query tree:");
            tree.print();
        }
        return gq;
    }

    /**
     * Replaces a subtree that one source runs with a scan of its local query.
     */
    private LQNode pushDown(LQNode node, GQDatabaseRef ref)
    {
        LocalQuery lq = new LocalQuery(node, ref);
        gq.addLocalQuery(lq);
        LQResultScanNode scan = new LQResultScanNode(new ResultSetScan(lq, node.getOutputRelation()), node.getOutputRelation());
        scan.addChild(node);
        return scan;
    }
}
