/*
 * Holds sort expressions and their direction strings in two lists that addOrder fills together, so
 * index i of one always pairs with index i of the other. The lists feed three readers:
 * generateList writes the ORDER BY list of a source's SQL, toString prints it in tree dumps, and
 * buildOperator turns the directions into the boolean array of the driver's Sort over child 0.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.mapping.DatabaseMapping;
import unity.operators.Operator;
import unity.operators.Sort;

/**
 * An ordering of its child's rows by expressions, each ASC or DESC.
 */
public class LQOrderByNode extends LQNode {
    private static final long serialVersionUID = 1L;

    private ArrayList<LQExprNode> orders = new ArrayList<>();
    private ArrayList<String> directions = new ArrayList<>();

    public LQOrderByNode()
    {
        super();
        type = 4;
    }

    public void addOrder(LQExprNode e, String direction)
    {
        orders.add(e);
        directions.add(direction);
        e.parent = this;
    }

    public LQExprNode getOrderChild(int i) { return orders.get(i); }

    public int getOrderNumChildren() { return orders.size(); }

    /**
     * "ASC" or "DESC".
     */
    public String getDirection(int i) { return directions.get(i); }

    /**
     * Children come first, then the sort expressions, so walks such as Optimizer's field and
     * subquery searches reach the expressions too.
     */
    protected ArrayList<LQNode> getParts()
    {
        ArrayList<LQNode> parts = new ArrayList<>(children);
        parts.addAll(orders);
        return parts;
    }

    protected boolean isSupportedBy(GQDatabaseRef db)
    {
        // One sort key needs only the base check; two or more also need the mapping's answer for
        // ORDER BY LIST to be exactly 1.
        return super.isSupportedBy(db)
                && (orders.size() < 2 || DatabaseMapping.isSupported("ORDER BY LIST", db, null) == 1);
    }

    public String generateSQL()
    {
        return generateSelectSQL();
    }

    String generateList()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < orders.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(orders.get(i).generateSQL());
            // ASC is left implicit and any direction but DESC writes nothing, so keys a ASC and b
            // DESC give a, b DESC.
            if (directions.get(i).equals("DESC"))
                sb.append(" DESC");
        }
        return sb.toString();
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("ORDER BY: ");
        for (int i = 0; i < orders.size(); i++)
            sb.append(i > 0 ? ", " : "").append(orders.get(i)).append(' ').append(directions.get(i));
        return sb.toString();
    }

    public Operator buildOperator(Operator[] children, GlobalQuery gq, SubQuery subquery) throws SQLException
    {
        buildSubqueries(gq);
        boolean[] desc = new boolean[directions.size()];
        // Only the exact string DESC sorts descending; any other text sorts ascending.
        for (int i = 0; i < desc.length; i++)
            desc[i] = directions.get(i).equals("DESC");
        return new Sort(children[0], orders, desc);
    }
}
