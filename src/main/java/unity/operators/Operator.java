/*
 * Base of the execution tree: each operator holds its child operators in input, describes its rows
 * with outputRelation and counts the rows it gives in rowsOutput. init and close reach every child
 * recursively, and subclasses reset rowsOutput in their own init so that a tree can be run again.
 */
package unity.operators;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * An operator of an execution tree: it gives its rows one at a time through next.
 */
public abstract class Operator {
    protected Operator[] input;
    protected Relation outputRelation;
    protected long rowsOutput;

    /**
     * Prepares this operator and its inputs before the first next.
     */
    public void init() throws SQLException {
        if (input != null) {
            for (Operator op : input) {
                op.init();
            }
        }
    }

    /**
     * Fills t with the next row; false at the end.
     */
    public abstract boolean next(Tuple t) throws SQLException;

    public void close() throws SQLException {
        if (input != null) {
            for (Operator op : input) {
                op.close();
            }
        }
    }

    public long getRowsOutput() {
        return rowsOutput;
    }

    public Relation getOutputRelation() {
        return outputRelation;
    }
}
