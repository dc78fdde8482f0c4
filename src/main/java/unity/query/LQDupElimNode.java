/*
 * Marks DISTINCT in the logical tree with type 16. Its SQL comes from generateSelectSQL, and at
 * run time it wraps its single child's operator in a Distinct.
 */
package unity.query;

import java.sql.SQLException;

import unity.operators.Distinct;
import unity.operators.Operator;

/**
 * Removes duplicate rows of its child (DISTINCT).
 */
public class LQDupElimNode extends LQNode {
    private static final long serialVersionUID = 1L;

    public LQDupElimNode()
    {
        super();
        type = 16;
    }

    public String generateSQL()
    {
        return generateSelectSQL();
    }

    public String toString() { return "DISTINCT"; }

    public Operator buildOperator(Operator[] children, GlobalQuery gq, SubQuery subquery) throws SQLException
    {
        return new Distinct(children[0]);
    }
}
