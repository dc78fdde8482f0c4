/*
 * Parse node for a UNION, with ALL kept as its type text.
 */
package unity.parser;

/** UNION with its right-hand query's clauses as children; getType() is "ALL" or "". */
public class ASTUnion extends SimpleNode {
    /**
     * Starts empty, so plain UNION reports "" and never null.
     */
    private String type = "";

    public ASTUnion(int id) {
        super(id);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
