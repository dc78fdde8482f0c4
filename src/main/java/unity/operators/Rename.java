/*
 * Hands the caller's tuple straight to its input, so each value keeps its position and only the
 * relation that describes the row differs from the input's.
 */
package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Passes on the rows of its input under another relation: a subquery in FROM gives its rows as
 * the columns of its table.
 */
public class Rename extends Operator {

    public Rename(Operator input, Relation output) {
        this.input = new Operator[] { input };
        this.outputRelation = output;
    }

    public void init() throws SQLException {
        super.init();
        rowsOutput = 0;
    }

    public boolean next(Tuple t) throws SQLException {
        if (!input[0].next(t)) {
            return false;
        }
        rowsOutput++;
        return true;
    }
}
