/*
 * Keeps the projected expressions, each parented to this node, and derives both the SELECT list
 * and the output relation from them in list order. getOutputRelation caches its relation on first
 * use, and buildOperator hands that same relation to the driver's Projection over child 0, so the
 * operator's columns match the written list.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.operators.Operator;
import unity.operators.Projection;

/**
 * A projection of its child's rows onto a list of expressions (an alias node, type 103, names
 * one). SELECT * is expanded into the tables' fields and marked with selectAll.
 */
public class LQProjNode extends LQNode {
    private static final long serialVersionUID = 1L;

    private ArrayList<LQExprNode> expressions = new ArrayList<>();
    private boolean selectAll;

    public LQProjNode()
    {
        super();
        type = 1;
    }

    public void addExpression(LQExprNode e)
    {
        expressions.add(e);
        e.parent = this;
    }

    public ArrayList<LQExprNode> getExpressions() { return expressions; }

    public void setSelectAll(boolean all) { selectAll = all; }

    protected ArrayList<LQNode> getParts()
    {
        // Expressions follow the children so tree walks visit the input before the projected
        // expressions.
        ArrayList<LQNode> parts = new ArrayList<>(children);
        parts.addAll(expressions);
        return parts;
    }

    public String generateSQL()
    {
        return generateSelectSQL();
    }

    /**
     * The SELECT list in SQL.
     */
    String generateList()
    {
        StringBuilder sb = new StringBuilder();
        for (LQExprNode e : expressions)
            sb.append(sb.length() > 0 ? ", " : "").append(e.generateSQL());
        // An empty list writes *, so a projection with no expressions still has a SELECT list.
        return sb.length() == 0 ? "*" : sb.toString();
    }

    public Relation getOutputRelation()
    {
        // Built once; expressions added later are not reflected until the cache is cleared, as
        // Optimizer.resetRelations does after rewriting a tree.
        if (outputRelation == null) {
            Relation r = new Relation();
            for (LQExprNode e : expressions)
                r.addAttribute(e.toAttribute());
            outputRelation = r;
        }
        return outputRelation;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("PROJECTION: ");
        for (int i = 0; i < expressions.size(); i++)
            sb.append(i > 0 ? ", " : "").append(expressions.get(i));
        return sb.toString();
    }

    public Operator buildOperator(Operator[] children, GlobalQuery gq, SubQuery subquery) throws SQLException
    {
        buildSubqueries(gq);
        return new Projection(children[0], expressions, getOutputRelation());
    }
}
