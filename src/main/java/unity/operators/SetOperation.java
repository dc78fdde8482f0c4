/*
 * For INTERSECT and EXCEPT it first reads the whole second input into a set of keys, then filters
 * the first input against it; for UNION it streams the first input and then the second. Rows are
 * compared through Distinct.key, so numbers of different Java types match by value, and seen drops
 * repeats in every case except UNION ALL.
 */
package unity.operators;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import unity.engine.Tuple;

/**
 * UNION [ALL], INTERSECT or EXCEPT of its two inputs (type 7, 8 or 9 as the logical node's).
 * Apart from UNION ALL each row is given once; the first input's columns name the output.
 */
public class SetOperation extends Operator {
    private int type;
    private boolean all;
    private HashSet<List<Object>> seen, right;
    private boolean leftDone;
    private Tuple in;

    public SetOperation(Operator left, Operator right, int type, boolean all) {
        this.input = new Operator[] { left, right };
        this.type = type;
        this.all = all;
        this.outputRelation = left.getOutputRelation();
    }

    public void init() throws SQLException {
        super.init();
        outputRelation = input[0].getOutputRelation();
        if (input[1].getOutputRelation().getNumAttributes() != outputRelation.getNumAttributes()) {
            throw new SQLException("The queries of a set operation give different numbers of columns.");
        }
        seen = new HashSet<List<Object>>();
        right = null;
        if (type != 7) {    // intersect, except: the second input's rows first
            right = new HashSet<List<Object>>();
            Tuple t = new Tuple(input[1].getOutputRelation());
            while (input[1].next(t)) {
                right.add(Distinct.key(t.getValues()));
            }
        }
        in = new Tuple(input[1].getOutputRelation());
        leftDone = false;
        rowsOutput = 0;
    }

    public boolean next(Tuple t) throws SQLException {
        while (!leftDone) {
            if (!input[0].next(t)) {
                leftDone = true;
                break;
            }
            if (keep(t.getValues())) {
                return true;
            }
        }
        while (type == 7 && input[1].next(in)) {    // union
            if (keep(in.getValues())) {
                // Second-input rows are read into their own tuple and copied into the caller's,
                // whose width comes from the first input.
                System.arraycopy(in.getValues(), 0, t.getValues(), 0, in.getValues().length);
                return true;
            }
        }
        return false;
    }

    private boolean keep(Object[] values) {
        List<Object> key = Distinct.key(values);
        // UNION drops a repeat unless all is set. INTERSECT (8) keeps rows found in the second
        // input and EXCEPT (9) keeps rows not found there, each once even with ALL. Example: a
        // first input of 1, 1, 2 and a second input of 1 give 1 for INTERSECT and 2 for EXCEPT.
        if (type == 7 ? !all && !seen.add(key) : right.contains(key) != (type == 8) || !seen.add(key)) {
            return false;
        }
        rowsOutput++;
        return true;
    }
}
