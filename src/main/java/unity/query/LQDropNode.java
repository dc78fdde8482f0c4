/*
 * Holds the name for a DROP VIEW statement, marked by type 60, and prints the same text as its
 * SQL.
 */
package unity.query;

/**
 * DROP VIEW name.
 */
public class LQDropNode extends LQNode {
    private static final long serialVersionUID = 1L;

    private String name;

    public LQDropNode()
    {
        super();
        type = 60;
    }

    public void setName(String name) { this.name = name; }

    public String getName() { return name; }

    public String generateSQL() { return "DROP VIEW " + name; }

    public String toString() { return generateSQL(); }
}
