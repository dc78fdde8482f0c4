package unity.query;

import java.util.BitSet;

import unity.engine.Relation;
import unity.operators.NestedLoopJoin;
import unity.operators.Operator;
import unity.predicates.JoinPredicate;

/**
 * a node in a local query tree for a cross product.
 * This node executes on the global server (it is handled the same way as 
 * a local join node)
 */
public class LQProductNode extends LQNode {
    private static final long serialVersionUID = 1;
    private boolean isReplaced;
    private BitSet leftTables; 
    private BitSet rightTables;

    public LQProductNode()
    {
        super();
        type = 201;
        // The replaced flag starts false; replace() only ever sets it true, and nothing here
        // clears it.
        isReplaced = false;
    }

    public String generateSQL() { return null; }

    public String toString() {
        return "CROSS-PRODUCT: ";
    }

    public Operator buildOperator(Operator[] children, GlobalQuery gq, SubQuery subquery)
    {
        // The output relation copies the left child's columns and then appends the right child's,
        // so column order is left then right. Both children need their output relations set before
        // this runs.
        outputRelation = new Relation(getChild(0).getOutputRelation());
        outputRelation.mergeRelation(getChild(1).getOutputRelation());

        // always build a nested-loop join for this node
        return new NestedLoopJoin(children, new JoinPredicate(),
                                  50001, this);
    }

    /**
     * get total number of tuples in the Cartesian product of two children
     */
    public int numTuples()
    {
        return getChild(0).numTuples() * getChild(1).numTuples();   
    }

    public int tupleSize()
    {
        return getChild(0).tupleSize() + getChild(1).tupleSize();
    }

    /**
     * set the set of tables to the left of this node
     */
    public void setLeftTables(BitSet bitset) { leftTables = bitset; }

    /**
     * set the set of tables to the right of this node
     */
    public void setRightTables(BitSet bitset) { rightTables = bitset; }

    /**
     * return the set of tables to the left of this node
     */
    public BitSet getLeftTables() { return leftTables; }

    /**
     * return the set of tables on the right of this node
     */
    public BitSet getRightTables() { return rightTables; }

    /**
     * return true if this node has already been replaced in the LQ tree
     */
    public boolean isReplaced() { return isReplaced; }

    /**
     * set the replaced flag for this node
     */
    public void replace() { isReplaced = true; }

    /**
     * compute the cost associated with this node.
     */
    public void computeCost()
    {
        long lrows = getChild(0).getRows();
        long rrows = getChild(1).getRows();

        // weight grows with the combined tuple width of both inputs
        double tw = 1 + (0.005 * (getChild(0).tupleSize() + getChild(1).tupleSize()));

        final double C = 3;

        // Cost charges one pass over each input, not the size of the product. For example, 100 and
        // 50 rows with tuple sizes 60 and 40 give tw = 1.5 and cost = 3 * 150 * 1.5 = 675.
        cost = C * (lrows + rrows) * tw;

        // The estimated output is every pairing, e.g. 100 * 50 = 5000 rows.
        rows = lrows * rrows;
    }
}

//end class LQProductNode
