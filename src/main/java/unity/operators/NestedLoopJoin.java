/*
 * Buffers the whole right input in init, then for each left row walks the buffer and tests the
 * combined row with the predicate. A BitSet records which right rows ever matched. After the left
 * input ends, the unmatched right rows go out with null left columns for RIGHT and FULL joins, and
 * an unmatched left row gets null right columns for LEFT and FULL. When the node is not an
 * LQJoinNode, neither side is kept.
 */
package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.predicates.JoinPredicate;
import unity.query.LQJoinNode;
import unity.query.LQNode;

/**
 * Joins its two inputs by comparing each left row with every right row, which are kept in
 * memory. Inner, LEFT, RIGHT and FULL OUTER joins (by the join node's type) and products.
 */
public class NestedLoopJoin extends Operator {
    private JoinPredicate predicate;
    private int bufferSize;
    private boolean keepLeft, keepRight;

    private ArrayList<Object[]> right;
    private BitSet rightMatched;
    private Tuple left, joined;
    private int leftWidth, rightWidth, pos;
    private boolean leftMatched, leftDone;

    public NestedLoopJoin(Operator[] children, JoinPredicate pred, int bufferSize, LQNode node) {
        this.input = children;
        this.predicate = pred;
        this.bufferSize = bufferSize;
        this.outputRelation = node.getOutputRelation();
        if (node instanceof LQJoinNode) {
            String type = ((LQJoinNode) node).getJoinType();
            keepLeft = type.startsWith("LEFT") || type.startsWith("FULL");
            keepRight = type.startsWith("RIGHT") || type.startsWith("FULL");
        }
    }

    public void init() throws SQLException {
        super.init();
        Relation lr = input[0].getOutputRelation(), rr = input[1].getOutputRelation();
        leftWidth = lr.getNumAttributes();
        rightWidth = rr.getNumAttributes();
        // bufferSize only sets the starting capacity, capped at 1024; the list grows as needed.
        right = new ArrayList<Object[]>(Math.min(bufferSize, 1024));
        Tuple t = new Tuple(rr);
        while (input[1].next(t)) {
            // The input reuses the tuple, so each row's values are cloned before being kept.
            right.add(t.getValues().clone());
        }
        rightMatched = new BitSet(right.size());
        left = new Tuple(lr);
        joined = new Tuple(outputRelation);
        // Starting pos at the end with leftMatched true makes the first next fetch a left row
        // without emitting a null-extended one.
        pos = right.size();
        leftMatched = true;
        leftDone = false;
        rowsOutput = 0;
    }

    public boolean next(Tuple t) throws SQLException {
        while (!leftDone) {
            if (pos >= right.size()) {
                // The current left row has met every right row with no match, so it goes out once
                // with null right columns.
                if (!leftMatched && keepLeft) {
                    leftMatched = true;
                    return output(t, left.getValues(), null);
                }
                if (!input[0].next(left)) {
                    leftDone = true;
                    // Resetting pos starts the scan for unmatched right rows; later calls skip the
                    // left loop because leftDone stays true.
                    pos = 0;
                    break;
                }
                pos = 0;
                leftMatched = false;
                continue;
            }
            Object[] r = right.get(pos++);
            fill(joined, left.getValues(), r);
            if (predicate.matches(joined, outputRelation)) {
                leftMatched = true;
                rightMatched.set(pos - 1);
                return output(t, left.getValues(), r);
            }
        }
        if (keepRight) {
            pos = rightMatched.nextClearBit(pos);
            if (pos < right.size()) {
                // Example: with right rows x and y and only x matched by left row a, a RIGHT join
                // gives (a, x) and then (null, y).
                return output(t, null, right.get(pos++));
            }
        }
        return false;
    }

    private void fill(Tuple t, Object[] l, Object[] r) {
        for (int i = 0; i < leftWidth; i++) {
            t.setObject(i, l == null ? null : l[i]);
        }
        for (int i = 0; i < rightWidth; i++) {
            t.setObject(leftWidth + i, r == null ? null : r[i]);
        }
    }

    private boolean output(Tuple t, Object[] l, Object[] r) {
        fill(t, l, r);
        rowsOutput++;
        return true;
    }
}
