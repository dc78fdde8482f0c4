/*
 * Wraps native SQL meant for one named source. The text is kept as given, also in content, and
 * addOwnRefs ties the node to dbRef. generateSQL sends the text unchanged when it is a SELECT, and
 * otherwise wraps it as a table name.
 */
package unity.query;

import java.util.HashSet;

import unity.engine.Relation;

/**
 * NP(database, sql, n) as a statement: native SQL (or a table name) passed through to one source
 * as written.
 */
public class LQNPNode extends LQNode {
    private static final long serialVersionUID = 1L;

    private String databaseName;
    private String sql;
    private GQDatabaseRef dbRef;

    public LQNPNode(String databaseName, String sql, int numSources, GQDatabaseRef dbRef)
    {
        super();
        type = 19;
        this.databaseName = databaseName;
        this.sql = sql;
        this.dbRef = dbRef;
        content = sql;
    }

    protected void addOwnRefs(HashSet<GQDatabaseRef> refs)
    {
        refs.add(dbRef);
    }

    public String generateSQL()
    {
        // The check ignores case and leading spaces, so " select x" is sent as is, while "emp"
        // becomes "SELECT * FROM emp".
        return sql.trim().toUpperCase().startsWith("SELECT") ? sql : "SELECT * FROM " + sql;
    }

    /**
     * Not known until the source answers: empty.
     */
    public Relation getOutputRelation()
    {
        if (outputRelation == null)
            outputRelation = new Relation();
        return outputRelation;
    }

    public String toString()
    {
        return "NP: " + databaseName + ": " + sql;
    }
}
