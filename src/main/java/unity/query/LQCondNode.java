/*
 * Turns a condition tree into SQL text, a printable form or Pig Latin, and evaluates it on one row
 * with three-valued logic, where null means unknown. Text generation recurses through the children
 * and adds parentheses only where grouping would otherwise be lost. Evaluation reads values
 * through LQExprNode.evaluate and orders them with Sort.compare. Subquery children must already
 * have operators before their rows can be read. The static helpers split a condition into its AND
 * parts and join parts back into one AND.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.operators.Sort;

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
                // Both null tests report the name IS NULL; every other comparison reports its own
                // operator.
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
        // A child of the same type needs no parentheses, since an AND or OR chain reads alike
        // either way. An AND under an OR prints as "(a = 1 AND b = 2) OR c = 3", and NOT brings
        // its own parentheses.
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
                    // A subquery child already prints its own parentheses, so none are added; a
                    // value list is wrapped here, e.g. "x IN (1, 2)".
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
     * The condition in Pig Latin over the rows of relation r. IN becomes a chain of OR, as Pig
     * takes no IN in parentheses; LIKE becomes MATCHES with a regular expression.
     */
    public String generatePig(Relation r)
    {
        switch (type) {
            case 110:   // OR
            case 111: { // AND
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < getNumChildren(); i++) {
                    String s = getChild(i).generatePig(r);
                    // Comparisons are joined bare, and any nested AND, OR or NOT is wrapped, so
                    // Pig never depends on SQL precedence.
                    sb.append(i > 0 ? (type == 110 ? " OR " : " AND ") : "").append(getChild(i).type == 114 ? s : "(" + s + ")");
                }
                return sb.toString();
            }
            case 112:   // NOT
                return "NOT (" + getChild(0).generatePig(r) + ")";
            case 114: { // comparison
                String op = (String) content, a = getChild(0).generatePig(r);
                if (op.equals("IS NULL") || op.equals("IS NOT NULL"))
                    return a + " " + op;
                // The value's Pig text appears twice: x BETWEEN 1 AND 5 with x at column 0 gives
                // ($0 >= 1 AND $0 <= 5).
                if (op.equals("BETWEEN"))
                    return "(" + a + " >= " + getChild(1).generatePig(r) + " AND " + a + " <= " + getChild(2).generatePig(r) + ")";
                if (op.equals("IN")) {
                    // Each list value becomes one equality, so x IN (1, 2) gives ($0 == 1 OR $0 ==
                    // 2). A subquery child has no Pig form and throws inside
                    // LQExprNode.generatePig.
                    StringBuilder sb = new StringBuilder("(");
                    for (int i = 1; i < getNumChildren(); i++)
                        sb.append(i > 1 ? " OR " : "").append(a).append(" == ").append(getChild(i).generatePig(r));
                    return sb.append(')').toString();
                }
                // Only a string literal (127) can be turned into a regular expression; any other
                // LIKE operand throws.
                if (op.equals("LIKE") && getChild(1).type == 127)    // string
                    return a + " MATCHES " + likePattern((String) getChild(1).getContent());
                if (op.equals("LIKE"))
                    throw new UnsupportedOperationException(toString());
                // = and <> become Pig's == and !=, while <, >, <= and >= pass through unchanged.
                return a + " " + (op.equals("=") ? "==" : op.equals("<>") ? "!=" : op) + " " + getChild(1).generatePig(r);
            }
            default:    // XOR
                throw new UnsupportedOperationException(toString());
        }
    }

    /**
     * A LIKE pattern as a Pig string of a regular expression: % any text, _ one character.
     */
    private static String likePattern(String pattern)
    {
        StringBuilder sb = new StringBuilder("'");
        // The substring drops the literal's own quotes and doubled quotes are undone first, so the
        // argument must still carry its SQL quotes. For example, 'a_b%' gives 'a.b.*'.
        for (char c : pattern.substring(1, pattern.length() - 1).replace("''", "'").toCharArray()) {
            if (c == '%')
                sb.append(".*");
            else if (c == '_')
                sb.append('.');
            else if (c == '\'')
                sb.append("\\'");
            else if (Character.isLetterOrDigit(c) || c == ' ')
                sb.append(c);
            else
                sb.append("\\\\Q").append(c).append("\\\\E");
        }
        return sb.append('\'').toString();
    }

    /**
     * Whether the row satisfies the condition (Boolean; null for unknown).
     */
    public Object evaluate(Tuple t, Relation r) throws SQLException
    {
        switch (type) {
            case 110:   // OR
            case 111: { // AND: unknown unless a part decides
                // decides is the value that ends the loop at once: TRUE for OR, FALSE for AND, and
                // result starts at the other value. A null child makes result unknown, but a later
                // deciding child still wins: TRUE OR null is TRUE, while FALSE OR null is null.
                Boolean decides = type == 110;
                Object result = !decides;
                for (int i = 0; i < getNumChildren(); i++) {
                    Object v = ((LQCondNode) getChild(i)).evaluate(t, r);
                    if (decides.equals(v))
                        return decides;
                    if (v == null)
                        result = null;
                }
                return result;
            }
            case 112: { // NOT
                Object v = ((LQCondNode) getChild(0)).evaluate(t, r);
                return v == null ? null : !(Boolean) v;
            }
            case 118: { // XOR
                Object a = ((LQCondNode) getChild(0)).evaluate(t, r), b = ((LQCondNode) getChild(1)).evaluate(t, r);
                // Only the first two children are read; if either is unknown, the result is
                // unknown.
                return a == null || b == null ? null : !a.equals(b);
            }
            default:    // comparison
                return compare(t, r);
        }
    }

    private Object value(int i, Tuple t, Relation r) throws SQLException
    {
        return ((LQExprNode) getChild(i)).evaluate(t, r);
    }

    private Object compare(Tuple t, Relation r) throws SQLException
    {
        String op = (String) content;
        switch (op) {
            case "IS NULL":
                return value(0, t, r) == null;
            case "IS NOT NULL":
                return value(0, t, r) != null;
            case "EXISTS":
                // Only asks whether the subquery gave any row; the child reads its rows once and
                // caches them.
                return !((LQExprNode) getChild(0)).getSubqueryRows().isEmpty();
            case "IN": {
                ArrayList<Object> list = new ArrayList<>();
                // A subquery supplies the first column of each of its rows; otherwise every child
                // after the first is evaluated.
                if (getChild(1).type == 17) {   // subquery
                    for (Object[] row : ((LQExprNode) getChild(1)).getSubqueryRows())
                        list.add(row[0]);
                } else {
                    for (int i = 1; i < getNumChildren(); i++)
                        list.add(value(i, t, r));
                }
                Object v = value(0, t, r);
                // The empty-list test comes before the null test, so a null value IN an empty
                // subquery gives FALSE, not unknown.
                if (list.isEmpty())
                    return false;
                if (v == null)
                    return null;
                boolean unknown = false;
                // A match beats any null in the list. With no match, a null makes the result
                // unknown: 1 IN (1, NULL) is TRUE, 2 IN (1, NULL) is null and 2 IN (1, 3) is
                // FALSE.
                for (Object o : list) {
                    if (o == null)
                        unknown = true;
                    else if (Sort.compare(v, o) == 0)
                        return true;
                }
                return unknown ? null : false;
            }
            case "BETWEEN": {
                Object v = value(0, t, r), lo = value(1, t, r), hi = value(2, t, r);
                // Each bound is checked on its own, so one known failure decides: 5 BETWEEN NULL
                // AND 3 is FALSE, while 5 BETWEEN NULL AND 9 is null.
                Boolean low = v == null || lo == null ? null : Sort.compare(v, lo) >= 0;
                Boolean high = v == null || hi == null ? null : Sort.compare(v, hi) <= 0;
                if (Boolean.FALSE.equals(low) || Boolean.FALSE.equals(high))
                    return false;
                return low == null || high == null ? null : true;
            }
            case "LIKE": {
                Object v = value(0, t, r), p = value(1, t, r);
                if (v == null || p == null)
                    return null;
                StringBuilder re = new StringBuilder();
                // Every character other than % and _ is quoted, so regex symbols match literally.
                // DOTALL lets % span line breaks, and matches needs the whole value: 'abc' LIKE
                // 'a%' is true, 'xabc' is not.
                for (char c : p.toString().toCharArray())
                    re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
            }
            default: {
                Object a = value(0, t, r), b = value(1, t, r);
                if (a == null || b == null)
                    return null;
                // The sign of Sort.compare on the two non-null values picks the answer; an
                // operator not listed throws SQLException.
                int c = Sort.compare(a, b);
                switch (op) {
                    case "=": return c == 0;
                    case "<>": return c != 0;
                    case "<": return c < 0;
                    case ">": return c > 0;
                    case "<=": return c <= 0;
                    case ">=": return c >= 0;
                    default: throw new SQLException("Comparison not supported: " + op);
                }
            }
        }
    }

    public static ArrayList<LQCondNode> conjuncts(LQCondNode c)
    {
        ArrayList<LQCondNode> out = new ArrayList<LQCondNode>();
        // Only AND is split, recursively, so (a AND (b AND c)) gives [a, b, c]; an OR or any other
        // condition stays one entry.
        if (c.getType() == 111) {   // AND
            for (int i = 0; i < c.getNumChildren(); i++) {
                out.addAll(conjuncts((LQCondNode) c.getChild(i)));
            }
        } else {
            out.add(c);
        }
        return out;
    }

    public static LQCondNode and(ArrayList<LQCondNode> conds)
    {
        // The list must hold at least one condition, or get(0) throws; a single condition is
        // returned unchanged. [a, b, c] becomes AND(AND(a, b), c), which conjuncts splits back
        // into [a, b, c].
        LQCondNode c = conds.get(0);
        for (int i = 1; i < conds.size(); i++) {
            LQCondNode a = new LQCondNode(111, "AND");
            a.addChild(c);
            a.addChild(conds.get(i));
            c = a;
        }
        return c;
    }
}
