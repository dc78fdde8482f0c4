/*
 * Holds a CREATE VIEW statement's name, column references and defining query, marked by type 50,
 * and rebuilds its SQL text from them.
 */
package unity.query;

import java.util.ArrayList;

/**
 * CREATE VIEW name [(columns)] AS query, kept in the global schema's database unity.
 */
public class LQCreateViewNode extends LQNode {
    private static final long serialVersionUID = 1L;

    private String viewName;
    private ArrayList<GQFieldRef> fields = new ArrayList<>();
    private GlobalQuery nestedQuery;

    public LQCreateViewNode()
    {
        super();
        type = 50;
    }

    public void setViewName(String name) { viewName = name; }

    public String getViewName() { return viewName; }

    public void addField(GQFieldRef f) { fields.add(f); }

    public void setFields(ArrayList<GQFieldRef> fields) { this.fields = fields; }

    public ArrayList<GQFieldRef> getFields() { return fields; }

    public void setNestedQuery(GlobalQuery q) { nestedQuery = q; }

    public GlobalQuery getNestedQuery() { return nestedQuery; }

    public String generateSQL()
    {
        StringBuilder sb = new StringBuilder("CREATE VIEW ").append(viewName).append(" (");
        // Column names come from each reference's getName, so a name set through setReferenceName
        // is used.
        for (int i = 0; i < fields.size(); i++)
            sb.append(i > 0 ? ", " : "").append(fields.get(i).getName());
        sb.append(") AS ");
        // The query text is the one stored on the nested query, not regenerated from its tree;
        // with no text, the statement ends after AS.
        if (nestedQuery != null && nestedQuery.getQueryString() != null)
            sb.append(nestedQuery.getQueryString());
        return sb.toString();
    }

    public String toString() { return generateSQL(); }
}
