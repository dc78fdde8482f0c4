/*
 * Reuses LQUnionNode, passing false to its constructor, with type 9 and the EXCEPT keyword.
 */
package unity.query;

/**
 * EXCEPT: the rows of its first child that its second child does not have.
 */
public class LQExceptNode extends LQUnionNode {
    private static final long serialVersionUID = 1L;

    public LQExceptNode()
    {
        super(false);
        type = 9;
    }

    protected String getKeyword() { return "EXCEPT"; }
}
