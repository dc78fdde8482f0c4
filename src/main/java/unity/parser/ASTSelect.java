/*
 * Parse node for the SELECT list, with flags for the star form and for DISTINCT.
 */
package unity.parser;

/** The SELECT list; SELECT * has no children and getAll() true. */
public class ASTSelect extends SimpleNode {
    private boolean all;
    /**
     * Set for SELECT DISTINCT; LQTreeBuilder then puts a duplicate-elimination node above the
     * projection.
     */
    private boolean distinct;

    public ASTSelect(int id) {
        super(id);
    }

    public boolean getAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public boolean getDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }
}
