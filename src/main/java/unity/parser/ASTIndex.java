/*
 * Parse node for an index named in CREATE or DROP INDEX, with its uniqueness kept as text.
 */
package unity.parser;

/** The index of CREATE [UNIQUE] INDEX or DROP INDEX; getType() is "UNIQUE" or "". */
public class ASTIndex extends SimpleNode {
    /**
     * Starts empty, so a non-unique index reports "" and never null.
     */
    private String type = "";

    public ASTIndex(int id) {
        super(id);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
