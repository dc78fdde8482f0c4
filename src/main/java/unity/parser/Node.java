/*
 * Parent and child operations that every parse tree node supports while JJTree builds and walks
 * the tree.
 */
package unity.parser;

/**
 * A node of the parse tree that the JJTree grammar uql.jjt builds.
 */
public interface Node {

    public void jjtOpen();

    public void jjtClose();

    public void jjtSetParent(Node n);

    public Node jjtGetParent();

    public void jjtAddChild(Node n, int i);

    public Node jjtGetChild(int i);

    public int jjtGetNumChildren();
}
