/*
 * Reads its whole input during init, evaluating the grouping expressions for each row and folding
 * each aggregate into that group's state. next then hands out one finished row per group, in the
 * order the groups were first seen. Groups are keyed by Distinct.key, so 1 and 1.0 fall into one
 * group, and aggregates are told apart by the upper-cased content of each aggregate node.
 */
package unity.operators;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.query.LQExprNode;

/**
 * Groups the rows of its input by expressions and computes COUNT, SUM, AVG, MIN and MAX (also
 * with DISTINCT) for each group. Its rows are the grouping values, then the aggregates. With no
 * grouping expressions it gives one row, also for no input.
 */
public class GroupBy extends Operator {
    private ArrayList<LQExprNode> groups, aggregates;
    /**
     * Group state by key: state[0] holds the grouping values, and the other arrays have one slot
     * per aggregate.
     */
    private LinkedHashMap<List<Object>, Object[][]> result;
    private Iterator<Object[][]> it;

    public GroupBy(Operator input, ArrayList<LQExprNode> groups, ArrayList<LQExprNode> aggregates, Relation output) {
        this.input = new Operator[] { input };
        this.groups = groups;
        this.aggregates = aggregates;
        this.outputRelation = output;
    }

    public void init() throws SQLException {
        super.init();
        Relation r = input[0].getOutputRelation();
        Tuple t = new Tuple(r);
        result = new LinkedHashMap<List<Object>, Object[][]>();
        int n = groups.size(), m = aggregates.size();
        while (input[0].next(t)) {
            Object[] g = new Object[n];
            for (int i = 0; i < n; i++) {
                g[i] = groups.get(i).evaluate(t, r);
            }
            Object[][] state = result.get(Distinct.key(g));
            if (state == null) {
                state = new Object[][] { g, new Object[m], new Object[m], new Object[m] };
                result.put(Distinct.key(g), state);
            }
            for (int i = 0; i < m; i++) {
                add(aggregates.get(i), i, state, t, r);
            }
        }
        // With no grouping and no input, one row is still made from empty state, giving COUNT 0
        // and NULL for the other aggregates.
        if (result.isEmpty() && n == 0) {
            result.put(new ArrayList<Object>(), new Object[][] { {}, new Object[m], new Object[m], new Object[m] });
        }
        it = result.values().iterator();
        rowsOutput = 0;
    }

    /**
     * Adds a row to aggregate i: state[1] holds the sum, minimum or maximum, state[2] the count,
     * state[3] the distinct values seen.
     */
    @SuppressWarnings("unchecked")
    private void add(LQExprNode agg, int i, Object[][] state, Tuple t, Relation r) throws SQLException {
        LQExprNode arg = (LQExprNode) agg.getChild(0);
        String name = ((String) agg.getContent()).toUpperCase();
        // With no argument, or an argument of type 101, every row counts as a non-null value.
        // Otherwise a NULL value is ignored entirely, neither counted nor summed.
        Object v = arg == null || arg.getType() == 101 ? Boolean.TRUE : arg.evaluate(t, r);  // identifier text: *
        if (v == null) {
            return;
        }
        if (agg.isDistinct()) {
            if (state[3][i] == null) {
                state[3][i] = new HashSet<Object>();
            }
            // For DISTINCT, a value already in the set (compared by Distinct.key) is not counted
            // or added again.
            if (!((HashSet<Object>) state[3][i]).add(Distinct.key(new Object[] { v }))) {
                return;
            }
        }
        // The count is kept for every aggregate: COUNT reports it and AVG divides by it.
        state[2][i] = state[2][i] == null ? 1L : (Long) state[2][i] + 1;
        Object cur = state[1][i];
        switch (name) {
            case "SUM":
            case "AVG":
                if (!(v instanceof Number)) {
                    throw new SQLException("Not a number in " + agg + ": " + v);
                }
                state[1][i] = cur == null ? v : add((Number) cur, (Number) v);
                break;
            case "MIN":
                // MIN and MAX use Sort.compare, so a string argument set against a number is read
                // as a number when it parses.
                state[1][i] = cur == null || Sort.compare(v, cur) < 0 ? v : cur;
                break;
            case "MAX":
                state[1][i] = cur == null || Sort.compare(v, cur) > 0 ? v : cur;
                break;
            default:
                break;
        }
    }

    private static Number add(Number a, Number b) {
        // Any floating operand makes the sum a double; otherwise any BigDecimal makes it a
        // BigDecimal, and otherwise a long. Long 3 plus Double 1.5 gives 4.5 as a double.
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
            return a.doubleValue() + b.doubleValue();
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            return Distinct.toDecimal(a).add(Distinct.toDecimal(b));
        }
        return a.longValue() + b.longValue();
    }

    public boolean next(Tuple t) throws SQLException {
        if (!it.hasNext()) {
            return false;
        }
        Object[][] state = it.next();
        int n = state[0].length;
        // The output row is the grouping values followed by the aggregates, so aggregate i goes to
        // column n + i.
        System.arraycopy(state[0], 0, t.getValues(), 0, n);
        for (int i = 0; i < aggregates.size(); i++) {
            String name = ((String) aggregates.get(i).getContent()).toUpperCase();
            Long count = (Long) state[2][i];
            Object v = state[1][i];
            if (name.equals("COUNT")) {
                v = count == null ? 0L : count;
            } else if (name.equals("AVG") && v != null) {
                // AVG of a BigDecimal sum divides to 16 digits before becoming a double; other
                // sums divide as doubles, e.g. sum 7 over count 2 gives 3.5. A null sum means
                // there was no non-null input, so AVG stays NULL.
                v = v instanceof BigDecimal ? ((BigDecimal) v).divide(BigDecimal.valueOf(count), MathContext.DECIMAL64)
                        .doubleValue() : ((Number) v).doubleValue() / count;
            }
            t.setObject(n + i, v);
        }
        rowsOutput++;
        return true;
    }
}
