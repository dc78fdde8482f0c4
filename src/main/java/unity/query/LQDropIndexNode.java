/*
 * Holds an index name and table for DROP INDEX, marked by type 61; the generated SQL names only
 * the index, while the printed form also shows the table.
 */
package unity.query;

/**
 * DROP INDEX name ON table.
 */
public class LQDropIndexNode extends LQNode {
    private static final long serialVersionUID = 1L;

    private String indexName;
    private String tableName;

    public LQDropIndexNode()
    {
        super();
        type = 61;
    }

    public void setIndexName(String name) { indexName = name; }

    public void setTableName(String name) { tableName = name; }

    public String generateSQL() { return "DROP INDEX " + indexName; }

    public String toString() { return "DROP INDEX " + indexName + " ON " + tableName; }
}
