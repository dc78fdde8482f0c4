/*
 * Discards the first offset input rows during init, then ends after count rows; e.g. offset 2 and
 * count 3 over rows 1 to 10 give rows 3, 4 and 5.
 */
package unity.operators;

import java.sql.SQLException;

import unity.engine.Tuple;

/**
 * Skips offset rows of its input, then passes on at most count rows (LIMIT count OFFSET offset).
 */
public class Limit extends Operator {
    private int offset, count;

    public Limit(Operator input, int offset, int count) {
        this.input = new Operator[] { input };
        this.offset = offset;
        this.count = count;
        this.outputRelation = input.getOutputRelation();
    }

    public void init() throws SQLException {
        super.init();
        outputRelation = input[0].getOutputRelation();
        rowsOutput = 0;
        // Stops early when the input runs out before offset rows are skipped; rows read here are
        // discarded.
        for (int i = 0; i < offset && input[0].next(new Tuple(outputRelation)); i++) {
        }
    }

    public boolean next(Tuple t) throws SQLException {
        if (rowsOutput >= count || !input[0].next(t)) {
            return false;
        }
        rowsOutput++;
        return true;
    }
}
