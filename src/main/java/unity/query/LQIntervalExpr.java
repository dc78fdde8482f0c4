/*
 * Keeps an interval literal as an expression node, with the amount in content and the upper-cased
 * unit in reference, and writes it back either as SQL or as a TIMESTAMPADD unit name.
 */
package unity.query;

/**
 * An interval literal, INTERVAL '1' DAY (type 143): content the amount as written, reference
 * the unit.
 */
public class LQIntervalExpr extends LQExprNode {
    private static final long serialVersionUID = 1L;

    public LQIntervalExpr(String amount, String unit)
    {
        super(143, amount);
        // Upper-casing lets toTimestampString build SQL_TSI_DAY from a unit written as "day".
        reference = unit.toUpperCase();
    }

    /**
     * The unit as a TIMESTAMPADD interval name, SQL_TSI_DAY (a function template's ?s marker).
     */
    public String toTimestampString()
    {
        return "SQL_TSI_" + reference;
    }

    public String generateSQL()
    {
        // The amount is written exactly as it is stored, so any quotes kept in content stay in the
        // output.
        return "INTERVAL " + content + " " + reference;
    }

    public String toString()
    {
        return generateSQL();
    }
}
