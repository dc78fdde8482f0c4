/*
 * Returns true from next exactly once after each init and writes nothing into the tuple; there is
 * no input, so init needs no super call.
 */
package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Gives one row of no columns: the input of a SELECT with no table.
 */
public class OneRow extends Operator {
    private boolean done;

    public OneRow() {
        outputRelation = new Relation();
    }

    public void init() throws SQLException {
        done = false;
        rowsOutput = 0;
    }

    public boolean next(Tuple t) throws SQLException {
        if (done) {
            return false;
        }
        done = true;
        rowsOutput++;
        return true;
    }
}
