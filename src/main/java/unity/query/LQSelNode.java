/*
 * Wraps one condition over a single input; setCondition keeps the condition's parent pointing
 * here, and both the SQL writer and the driver's Selection read that condition.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.operators.Operator;
import unity.operators.Selection;

/**
 * A selection of its child's rows by a condition; over a group by it is the HAVING.
 */
public class LQSelNode extends LQNode {
    private static final long serialVersionUID = 1L;

    private LQCondNode condition;

    public LQSelNode(LQCondNode condition)
    {
        super();
        type = 2;
        setCondition(condition);
    }

    public LQCondNode getCondition() { return condition; }

    public void setCondition(LQCondNode c)
    {
        condition = c;
        // A null condition is stored without a parent link; getParts then lists a null part, which
        // Optimizer's walks skip.
        if (c != null)
            c.parent = this;
    }

    protected ArrayList<LQNode> getParts()
    {
        ArrayList<LQNode> parts = new ArrayList<>(children);
        parts.add(condition);
        return parts;
    }

    protected String getOperationName()
    {
        // With no child yet, or any child but type 5, the keyword is WHERE.
        return getChild(0) != null && getChild(0).type == 5 ? "HAVING" : "WHERE";
    }

    public String generateSQL()
    {
        return generateSelectSQL();
    }

    public String toString()
    {
        return "SELECTION: " + condition;
    }

    public Operator buildOperator(Operator[] children, GlobalQuery gq, SubQuery subquery) throws SQLException
    {
        buildSubqueries(gq);
        return new Selection(children[0], condition);
    }
}
