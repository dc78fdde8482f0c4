/*
 * Groups a child's rows by expressions and also carries the aggregate expressions. For SQL it
 * hands off to LQNode.generateSelectSQL, which calls generateClause when it meets this node in its
 * chain of nodes. For execution it builds a GroupBy operator over the first child's operator,
 * giving it the groups, the aggregates and the output relation. Grouping expressions are linked as
 * parts (their parent is set and getParts includes them), so source assignment and subquery
 * building reach them; aggregates are not linked.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.operators.GroupBy;
import unity.operators.Operator;

/**
 * A grouping of its child's rows by expressions, computing the aggregate functions (COUNT, SUM,
 * AVG, MIN, MAX) that the projection, HAVING and ORDER BY use. Its output is the grouping
 * expressions, then the aggregates, each aggregate named by its text (toString).
 */
public class LQGroupByNode extends LQNode {
    private static final long serialVersionUID = 1L;

    private ArrayList<LQExprNode> groups = new ArrayList<>();
    private ArrayList<LQExprNode> aggregates = new ArrayList<>();

    public LQGroupByNode()
    {
        super();
        // Type 5 makes generateSelectSQL treat this node as the GROUP BY stage, and makes the
        // mappings check support under "GROUP BY".
        type = 5;
    }

    public void addGroup(LQExprNode e)
    {
        groups.add(e);
        e.parent = this;
    }

    public void addAggregate(LQExprNode e)
    {
        aggregates.add(e);
    }

    /**
     * Aggregates are left out, so setDatabase, getDatabaseRefs and buildSubqueries see only the
     * children and the grouping expressions.
     */
    protected ArrayList<LQNode> getParts()
    {
        ArrayList<LQNode> parts = new ArrayList<>(children);
        parts.addAll(groups);
        return parts;
    }

    public String generateSQL()
    {
        return generateSelectSQL();
    }

    String generateClause()
    {
        StringBuilder sb = new StringBuilder();
        // The first expression brings the leading keyword and later ones a comma, so groups a and
        // b give " GROUP BY a, b"; with no groups the clause is empty.
        for (LQExprNode e : groups)
            sb.append(sb.length() > 0 ? ", " : " GROUP BY ").append(e.generateSQL());
        return sb.toString();
    }

    public Relation getOutputRelation()
    {
        // Built once and cached, with the grouping expressions' attributes first and then the
        // aggregates', in list order.
        if (outputRelation == null) {
            Relation r = new Relation();
            for (LQExprNode e : groups)
                r.addAttribute(e.toAttribute());
            for (LQExprNode e : aggregates)
                r.addAttribute(e.toAttribute());
            outputRelation = r;
        }
        return outputRelation;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("GROUP BY: ");
        for (int i = 0; i < groups.size(); i++)
            sb.append(i > 0 ? ", " : "").append(groups.get(i));
        if (!aggregates.isEmpty()) {
            sb.append(groups.isEmpty() ? "" : " ").append("AGGREGATES: ");
            for (int i = 0; i < aggregates.size(); i++)
                sb.append(i > 0 ? ", " : "").append(aggregates.get(i));
        }
        return sb.toString();
    }

    public Operator buildOperator(Operator[] children, GlobalQuery gq, SubQuery subquery) throws SQLException
    {
        // Subqueries inside the grouping expressions get their operators before the GroupBy is
        // built.
        buildSubqueries(gq);
        return new GroupBy(children[0], groups, aggregates, getOutputRelation());
    }
}
