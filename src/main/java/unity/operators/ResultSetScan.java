/*
 * Turns a local query's JDBC result set into rows. init takes the result set and, when no relation
 * was given or its column count differs from the result set's, builds one from the result set's
 * metadata. next copies the current row's columns, one-based in JDBC, into zero-based tuple slots.
 */
package unity.operators;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.query.LocalQuery;

/**
 * Scans the rows of a local query's result set.
 */
public class ResultSetScan extends Operator {
    private LocalQuery query;
    private ResultSet rs;
    private int columns;

    /**
     * relation: the columns of the pushed-down subtree; null takes them from the result set.
     */
    public ResultSetScan(LocalQuery query, Relation relation) {
        this.query = query;
        this.outputRelation = relation;
    }

    public void init() throws SQLException {
        // A failure recorded on the query is raised here, before the result set is asked for.
        if (query.getErrorMessage() != null) {
            throw new SQLException(query.getErrorMessage());
        }
        rs = query.getResultSet();
        ResultSetMetaData md = rs.getMetaData();
        columns = md.getColumnCount();
        if (outputRelation == null || outputRelation.getNumAttributes() != columns) {
            outputRelation = new Relation();
            for (int i = 1; i <= columns; i++) {
                outputRelation.addAttribute(new Attribute(md.getColumnLabel(i), md.getColumnType(i), md.getColumnDisplaySize(i)));
            }
        }
        rowsOutput = 0;
    }

    public boolean next(Tuple t) throws SQLException {
        if (!rs.next()) {
            return false;
        }
        for (int i = 0; i < columns; i++) {
            t.setObject(i, rs.getObject(i + 1));
        }
        rowsOutput++;
        return true;
    }

    public void close() throws SQLException {
        // Closing goes to the query; this operator has no input to close.
        query.close();
    }
}
