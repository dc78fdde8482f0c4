/*
 * Reuses LQUnionNode's handling of its two children, changing only the type to 8, which maps to
 * the INTERSECT operation, and the keyword.
 */
package unity.query;

/**
 * INTERSECT of its two children.
 */
public class LQIntersectNode extends LQUnionNode {
    private static final long serialVersionUID = 1L;

    public LQIntersectNode()
    {
        super(false);
        type = 8;
    }

    protected String getKeyword() { return "INTERSECT"; }
}
