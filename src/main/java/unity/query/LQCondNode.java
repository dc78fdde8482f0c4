package unity.query;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * A condition: OR (110), AND (111), NOT (112), XOR (118) of its child conditions, or a comparison
 * (114, content the operator: =, <>, <, >, <=, >=, LIKE, IN, IS NULL, IS NOT NULL, BETWEEN,
 * EXISTS) of its child expressions. IN takes the value and then the list or a subquery (17);
 * BETWEEN the value and its bounds; EXISTS one subquery.
 */
public class LQCondNode extends LQNode {
    private static final long serialVersionUID = 1L;

    public LQCondNode(int type, Object content)
    {
        super();
        this.type = type;
        this.content = content;
    }

    protected String getOperationName()
    {
        switch (type) {
            case 110:   // OR
                return "OR";
            case 111:   // AND
                return "AND";
            case 112:   // NOT
                return "NOT";
            case 118:   // XOR
                return "XOR";
            default:    // comparison
                return content.equals("IS NOT NULL") ? "IS NULL" : (String) content;
        }
    }

    public String generateSQL()
    {
        return text(true);
    }

    public String toString()
    {
        return text(false);
    }

    private String operand(int i, boolean sql)
    {
        LQNode c = getChild(i);
        String s = sql ? c.generateSQL() : c.toString();
        // a child of another logical operator is kept apart by parentheses
        if (c instanceof LQCondNode && c.type != 114 && c.type != 112 && c.type != type)
            return "(" + s + ")";
        return s;
    }

    private String text(boolean sql)
    {
        switch (type) {
            case 110:   // OR
            case 111:   // AND
            case 118: { // XOR
                String op = type == 110 ? " OR " : type == 111 ? " AND " : " XOR ";
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < getNumChildren(); i++)
                    sb.append(i > 0 ? op : "").append(operand(i, sql));
                return sb.toString();
            }
            case 112:   // NOT
                return "NOT (" + operand(0, sql) + ")";
            default:    // comparison
                String op = (String) content;
                if (op.equals("IS NULL") || op.equals("IS NOT NULL"))
                    return operand(0, sql) + " " + op;
                if (op.equals("EXISTS"))
                    return "EXISTS " + operand(0, sql);
                if (op.equals("BETWEEN"))
                    return operand(0, sql) + " BETWEEN " + operand(1, sql) + " AND " + operand(2, sql);
                if (op.equals("IN")) {
                    if (getChild(1).type == 17)     // subquery
                        return operand(0, sql) + " IN " + operand(1, sql);
                    StringBuilder sb = new StringBuilder(operand(0, sql)).append(" IN (");
                    for (int i = 1; i < getNumChildren(); i++)
                        sb.append(i > 1 ? ", " : "").append(operand(i, sql));
                    return sb.append(')').toString();
                }
                return operand(0, sql) + " " + op + " " + operand(1, sql);
        }
    }

    /**
     * Whether the row satisfies the condition (Boolean; null for unknown).
     */
    public Object evaluate(Tuple t, Relation r) throws SQLException
    {
        throw new UnsupportedOperationException("not yet: issue E");
    }
}
