/*
 * Pulls input rows until the condition evaluates to Boolean.TRUE; FALSE, NULL or any other result
 * drops the row, as SQL does for an unknown condition.
 */
package unity.operators;

import java.sql.SQLException;

import unity.engine.Tuple;
import unity.query.LQCondNode;

/**
 * Passes on the rows of its input for which the condition is true (WHERE, and HAVING over a
 * grouping).
 */
public class Selection extends Operator {
    private LQCondNode condition;

    public Selection(Operator input, LQCondNode condition) {
        this.input = new Operator[] { input };
        this.condition = condition;
        this.outputRelation = input.getOutputRelation();
    }

    public void init() throws SQLException {
        super.init();
        // Taken again after the input's init, since an input such as ResultSetScan may replace its
        // relation there.
        outputRelation = input[0].getOutputRelation();
        rowsOutput = 0;
    }

    public boolean next(Tuple t) throws SQLException {
        while (input[0].next(t)) {
            if (Boolean.TRUE.equals(condition.evaluate(t, outputRelation))) {
                rowsOutput++;
                return true;
            }
        }
        return false;
    }
}
