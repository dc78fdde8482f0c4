/*
 * Holds the parts of a CREATE INDEX statement, marked by type 51, and writes them back as SQL.
 * Fields and their sort orders live in two parallel lists that generateSQL pairs by position.
 */
package unity.query;

import java.util.ArrayList;

/**
 * CREATE [UNIQUE] INDEX name ON table (columns with ASC or DESC).
 */
public class LQCreateIndexNode extends LQNode {
    private static final long serialVersionUID = 1L;

    private String indexName;
    private String tableName;
    private boolean unique;
    private String indexType;
    private ArrayList<LQExprNode> fields = new ArrayList<>();
    private ArrayList<String> orders = new ArrayList<>();

    public LQCreateIndexNode()
    {
        super();
        type = 51;
    }

    public void setIndexName(String name) { indexName = name; }

    public String getIndexName() { return indexName; }

    public void setTableName(String name) { tableName = name; }

    public String getTableName() { return tableName; }

    public void setUnique(boolean unique) { this.unique = unique; }

    public boolean isUnique() { return unique; }

    public void setIndexType(String type) { indexType = type; }

    /**
     * Adding to both lists together keeps entry i of fields matched with entry i of orders;
     * generateSQL reads them by the same index.
     */
    public void addField(LQExprNode field, String order)
    {
        fields.add(field);
        orders.add(order);
    }

    public ArrayList<LQExprNode> getFields() { return fields; }

    public ArrayList<String> getOrders() { return orders; }

    public String generateSQL()
    {
        StringBuilder sb = new StringBuilder("CREATE ");
        if (unique)
            sb.append("UNIQUE ");
        sb.append("INDEX ").append(indexName).append(" ON ").append(tableName).append(" (");
        // Each field is followed by its order word, as in "CREATE UNIQUE INDEX ix ON t (a ASC, b
        // DESC)".
        for (int i = 0; i < fields.size(); i++)
            sb.append(i > 0 ? ", " : "").append(fields.get(i).generateSQL()).append(' ').append(orders.get(i));
        return sb.append(')').toString();
    }

    public String toString() { return generateSQL(); }
}
