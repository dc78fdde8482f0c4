/*
 * Reads each input row into its own tuple shaped by the input's relation and writes the value of
 * expression i into column i of the caller's tuple, so the output width is the number of
 * expressions.
 */
package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.query.LQExprNode;

/**
 * Computes the SELECT list's expressions over each row of its input.
 */
public class Projection extends Operator {
    private ArrayList<LQExprNode> expressions;
    private Tuple in;

    public Projection(Operator input, ArrayList<LQExprNode> expressions, Relation output) {
        this.input = new Operator[] { input };
        this.expressions = expressions;
        this.outputRelation = output;
    }

    public void init() throws SQLException {
        super.init();
        in = new Tuple(input[0].getOutputRelation());
        rowsOutput = 0;
    }

    public boolean next(Tuple t) throws SQLException {
        if (!input[0].next(in)) {
            return false;
        }
        // Expressions are evaluated against the input row and its relation, not the output
        // relation.
        Relation r = in.getRelation();
        for (int i = 0; i < expressions.size(); i++) {
            t.setObject(i, expressions.get(i).evaluate(in, r));
        }
        rowsOutput++;
        return true;
    }
}
