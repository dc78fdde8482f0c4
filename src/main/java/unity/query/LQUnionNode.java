/*
 * Writes its two child statements around a set keyword for a source, and in the driver hands both
 * built children to a SetOperation with this node's type code and ALL flag.
 */
package unity.query;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.operators.Operator;
import unity.operators.SetOperation;

/**
 * UNION [ALL] of its two children; also the base of INTERSECT and EXCEPT.
 */
public class LQUnionNode extends LQNode {
    private static final long serialVersionUID = 1L;

    private boolean all;

    public LQUnionNode(boolean all)
    {
        super();
        type = 7;
        this.all = all;
    }

    protected String getKeyword()
    {
        return all ? "UNION ALL" : "UNION";
    }

    public String generateSQL()
    {
        // E.g. two plain selects give their SQL joined by UNION; a child that is itself a union is
        // parenthesized by operand.
        return operand(getChild(0)) + " " + getKeyword() + " " + operand(getChild(1));
    }

    private static String operand(LQNode n)
    {
        String sql = statementSQL(n);
        // a set operation, order by or limit below is kept apart by parentheses
        if (n instanceof LQUnionNode || n.type == 4 || n.type == 18)
            return "(" + sql + ")";
        return sql;
    }

    public Relation getOutputRelation()
    {
        // The result takes the left child's columns, as the first operand names a set operation's
        // result in SQL.
        if (outputRelation == null)
            outputRelation = getChild(0).getOutputRelation();
        return outputRelation;
    }

    public String toString() { return getKeyword(); }

    public Operator buildOperator(Operator[] children, GlobalQuery gq, SubQuery subquery) throws SQLException
    {
        return new SetOperation(children[0], children[1], type, all);
    }
}
