/*
 * Describes an INSERT: a target table, its columns, and either literal values or a nested
 * GlobalQuery whose tree root supplies the rows. generateSQL writes a complete statement, and
 * generateInsertSQL(true) writes a form with one ? per field for the caller to bind. getParts and
 * addOwnRefs let LQNode.setDatabase place the statement using the target table's database together
 * with whatever the values or the nested query refer to.
 */
package unity.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * INSERT INTO a table: its fields, and either a row of values or a nested query.
 */
public class LQInsertNode extends LQNode {
    private static final long serialVersionUID = 1L;

    private GQTableRef table;
    private ArrayList<GQFieldRef> fields = new ArrayList<>();
    private ArrayList<LQExprNode> values = new ArrayList<>();
    private GlobalQuery nestedQuery;

    public LQInsertNode()
    {
        super();
        // Type 22 matches none of LQNode.getOperationName's cases, so no operation name is checked
        // against the mapping for this node.
        type = 22;
    }

    public void addField(GQFieldRef f) { fields.add(f); }

    /**
     * Adds each of the table's fields among the references (all of them, in order).
     */
    public void addFields(GQTableRef t, HashMap<String, GQFieldRef> refs)
    {
        // Only references to this same table object with a resolved field are taken, duplicates
        // are skipped, and the resulting order is the map's iteration order.
        for (GQFieldRef f : refs.values()) {
            if (f.getTable() == t && f.getField() != null && !fields.contains(f))
                fields.add(f);
        }
    }

    public ArrayList<GQFieldRef> getFields() { return fields; }

    public void addValue(LQExprNode v)
    {
        values.add(v);
        v.parent = this;
    }

    public ArrayList<LQExprNode> getValues() { return values; }

    public void setSourceTable(GQTableRef t) { table = t; }

    public GQTableRef getSourceTable() { return table; }

    public void setNestedQuery(GlobalQuery q) { nestedQuery = q; }

    protected ArrayList<LQNode> getParts()
    {
        // The nested query's root counts as a part, so its sources help decide the database; the
        // fields are not parts.
        ArrayList<LQNode> parts = new ArrayList<>(values);
        if (nestedQuery != null)
            parts.add(nestedQuery.getLogicalQueryTree().getRoot());
        return parts;
    }

    protected void addOwnRefs(HashSet<GQDatabaseRef> refs)
    {
        if (table != null && table.getParentDB() != null)
            refs.add(table.getParentDB());
    }

    protected String getKeyword() { return "INSERT INTO "; }

    public String generateSQL() { return generateSQL(getKeyword(), false); }

    /**
     * The INSERT; with params, a ? for each field in place of the values or the nested query
     * (each row of a query on other sources is inserted so).
     */
    public String generateInsertSQL(boolean params) { return generateSQL("INSERT INTO ", params); }

    private String generateSQL(String keyword, boolean params)
    {
        // Column names come from fields, while the VALUES list is written from values by its own
        // count: 3 fields and 3 values give "(a, b, c) VALUES (x, y, z)".
        StringBuilder sb = new StringBuilder(keyword).append(table.getTableNameOptionalSchema()).append(" (");
        for (int i = 0; i < fields.size(); i++)
            sb.append(i > 0 ? ", " : "").append(fields.get(i).getField().getSQLColumnName());
        sb.append(')');
        // Without params a nested query takes the place of VALUES; with params the list of ? is
        // written even when a nested query is set.
        if (nestedQuery != null && !params)
            return sb.append(' ').append(statementSQL(nestedQuery.getLogicalQueryTree().getRoot())).toString();
        sb.append(" VALUES (");
        // With params the count comes from the fields, so 2 fields give "VALUES (?, ?)".
        for (int i = 0; i < (params ? fields.size() : values.size()); i++)
            sb.append(i > 0 ? ", " : "").append(params ? "?" : values.get(i).generateSQL());
        return sb.append(')').toString();
    }

    public String toString() { return generateSQL(); }
}
