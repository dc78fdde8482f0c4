/*
 * Represents a two-input join with its condition attached as a part. For SQL it defers to
 * generateSelectSQL, which reaches fromSQL here to write "left JOIN right ON condition". For
 * execution it builds a NestedLoopJoin over both child operators, with a JoinPredicate made from
 * the condition.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.operators.NestedLoopJoin;
import unity.operators.Operator;
import unity.predicates.JoinPredicate;

/**
 * A join of its two children on a condition: INNER, LEFT OUTER, RIGHT OUTER or FULL OUTER.
 */
public class LQJoinNode extends LQNode {
    private static final long serialVersionUID = 1L;

    private String joinType;
    private LQCondNode condition;

    public LQJoinNode(String joinType, LQCondNode condition)
    {
        super();
        type = 3;
        this.joinType = joinType;
        setCondition(condition);
    }

    public String getJoinType() { return joinType; }

    /**
     * Any join type containing OUTER counts, such as "LEFT OUTER" or "FULL OUTER".
     */
    public boolean isOuter() { return joinType.contains("OUTER"); }

    public LQCondNode getCondition() { return condition; }

    public void setCondition(LQCondNode c)
    {
        condition = c;
        if (c != null)
            c.parent = this;
    }

    protected ArrayList<LQNode> getParts()
    {
        ArrayList<LQNode> parts = new ArrayList<>(children);
        if (condition != null)
            parts.add(condition);
        return parts;
    }

    protected String getOperationName()
    {
        // LEFT and RIGHT outer joins are checked under the shared "OUTER JOIN" name; only FULL has
        // its own.
        return isOuter() ? (joinType.startsWith("FULL") ? "FULL OUTER JOIN" : "OUTER JOIN") : "JOIN";
    }

    public String generateSQL()
    {
        return generateSelectSQL();
    }

    protected String fromSQL(ArrayList<LQCondNode> where)
    {
        // Under an outer join a null list is passed down, so selections become derived tables
        // inside their own input instead of moving up to the outer WHERE.
        ArrayList<LQCondNode> w = isOuter() ? null : where;
        String left = getChild(0).fromSQL(w);
        String right = getChild(1).fromSQL(w);
        // A nested join or product on the right side is parenthesized so that this ON binds to
        // this join.
        if (getChild(1).type == 3 || getChild(1).type == 201)    // join, product
            right = "(" + right + ")";
        // joinType is written as given, so "LEFT OUTER" gives "a LEFT OUTER JOIN b ON ...";
        // condition must be set here.
        return left + " " + joinType + " JOIN " + right + " ON " + condition.generateSQL();
    }

    public String toString()
    {
        return (joinType.equals("INNER") ? "" : joinType + " ") + "JOIN: " + condition;
    }

    public Operator buildOperator(Operator[] children, GlobalQuery gq, SubQuery subquery) throws SQLException
    {
        buildSubqueries(gq);
        return new NestedLoopJoin(children, new JoinPredicate(condition), 50001, this);
    }
}
