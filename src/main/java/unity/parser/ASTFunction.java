/*
 * Parse node for a function call whose name is kept as the node value, plus a DISTINCT flag.
 */
package unity.parser;

/** A function call: the name as written (the value), its arguments as children. */
public class ASTFunction extends SimpleNode {
    private boolean distinct;

    public ASTFunction(int id) {
        super(id);
    }

    public String getName() {
        // The value is cast to String, so setName is the only setter that must be used for the
        // name.
        return (String) value;
    }

    public void setName(String name) {
        value = name;
    }

    /** True for COUNT(DISTINCT x) and the like. */
    public boolean getDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }
}
