/*
 * Describes a DELETE statement and produces its SQL in three forms: the plain statement, a
 * one-parameter form applied once per value, and the SQL of the IN subquery that supplies those
 * values. getParts and addOwnRefs expose only the condition and the target table's database to
 * LQNode.
 */
package unity.query;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * DELETE FROM a table, with an optional condition; a nested query holds a subquery on other
 * sources that the condition's IN compares with.
 */
public class LQDeleteNode extends LQNode {
    private static final long serialVersionUID = 1L;

    private GQTableRef table;
    private LQCondNode condition;
    private GlobalQuery nestedQuery;

    public LQDeleteNode()
    {
        super();
        type = 20;
    }

    public void setSourceTable(GQTableRef t) { table = t; }

    public void setCondition(LQCondNode c)
    {
        condition = c;
        // The condition's parent is pointed back at this node; a null condition is allowed and
        // means no WHERE.
        if (c != null)
            c.parent = this;
    }

    public LQCondNode getCondition() { return condition; }

    public void setNestedQuery(GlobalQuery q) { nestedQuery = q; }

    protected ArrayList<LQNode> getParts()
    {
        ArrayList<LQNode> parts = new ArrayList<>();
        if (condition != null)
            parts.add(condition);
        return parts;
    }

    protected void addOwnRefs(HashSet<GQDatabaseRef> refs)
    {
        if (table != null && table.getParentDB() != null)
            refs.add(table.getParentDB());
    }

    public String generateSQL()
    {
        String from = "DELETE FROM " + table.getLocalName();
        return condition == null ? from : from + " WHERE " + condition.generateSQL();
    }

    /**
     * DELETE FROM the table WHERE the compared field matches ?: each row of a subquery on other
     * sources is applied so (IN as =; another comparison takes one row).
     */
    public String generateParameterSQL()
    {
        // The condition must be set and be a comparison whose content is its operator. For
        // example, id IN (subquery) gives "DELETE FROM t WHERE id = ?".
        String op = condition.getContent().equals("IN") ? "=" : (String) condition.getContent();
        return "DELETE FROM " + table.getLocalName() + " WHERE " + condition.getChild(0).generateSQL() + " " + op + " ?";
    }

    /**
     * The SQL of the subquery that the condition's IN compares with ("" when none).
     */
    public String generateSubQuerySQL()
    {
        // Only a condition whose second child is a subquery (17) has SQL to give; anything else
        // yields the empty string.
        if (condition == null || condition.getNumChildren() < 2 || condition.getChild(1).getType() != 17)
            return "";
        SubQuery sq = (SubQuery) condition.getChild(1).getContent();
        return statementSQL(sq.getLogicalQueryTree().getRoot());
    }

    public String toString() { return generateSQL(); }
}
