/*
 * Holds a parse node's parent, child array, grammar id, value and the reference set by the
 * validater. It implements the JJTree child operations over a plain array that is rebuilt on every
 * change, and toString reports the node type and value.
 */
package unity.parser;

/**
 * Base of all parse tree nodes. toString() is the node's name (its class name less "AST"),
 * followed by ": " and its value when it has one, e.g. "Integer: 10", "JoinExpr: LEFT OUTER JOIN".
 * The reference is the GQTableRef or GQFieldRef that the validater resolved the node to.
 */
public class SimpleNode implements Node {
    protected Node parent;
    protected Node[] children;
    protected int id;
    protected Object value;
    protected uql parser;
    protected Object reference;

    public SimpleNode(int i) {
        id = i;
    }

    public SimpleNode(uql p, int i) {
        this(i);
        parser = p;
    }

    public void jjtOpen() {
    }

    public void jjtClose() {
    }

    public void jjtSetParent(Node n) {
        parent = n;
    }

    public Node jjtGetParent() {
        return parent;
    }

    /**
     * The array grows to exactly i + 1 when i is past the end, so adding at a gap leaves null
     * slots that jjtGetNumChildren still counts.
     */
    public void jjtAddChild(Node n, int i) {
        if (children == null) {
            children = new Node[i + 1];
        } else if (i >= children.length) {
            Node[] c = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
        n.jjtSetParent(this);
    }

    public Node jjtGetChild(int i) {
        return children[i];
    }

    public int jjtGetNumChildren() {
        return (children == null) ? 0 : children.length;
    }

    /**
     * Builds an array one shorter without slot i; children must be non-null and i in range, and
     * the removed node's parent field is left unchanged.
     */
    public void jjtRemoveChild(int i) {
        Node[] c = new Node[children.length - 1];
        System.arraycopy(children, 0, c, 0, i);
        System.arraycopy(children, i + 1, c, i, c.length - i);
        children = c;
    }

    /** Inserts n at position i, moving the children from i on one place to the right. */
    public void InsertChild(int i, Node n) {
        // With no children yet, i must be 0, since the new array has a single slot.
        Node[] c = new Node[jjtGetNumChildren() + 1];
        if (children != null) {
            System.arraycopy(children, 0, c, 0, i);
            System.arraycopy(children, i, c, i + 1, children.length - i);
        }
        c[i] = n;
        children = c;
        n.jjtSetParent(this);
    }

    /** The position of child n, or -1. */
    public int findChild(SimpleNode n) {
        for (int i = 0; i < jjtGetNumChildren(); i++)
            if (children[i] == n)
                return i;
        return -1;
    }

    public void replaceChild(SimpleNode old, SimpleNode repl) {
        // Matching is by identity; nothing happens when old is not a direct child, and old keeps
        // its parent field.
        int i = findChild(old);
        if (i >= 0) {
            children[i] = repl;
            repl.parent = this;
        }
    }

    public void jjtSetValue(Object v) {
        value = v;
    }

    public Object jjtGetValue() {
        return value;
    }

    public Object getReference() {
        return reference;
    }

    public void setReference(Object ref) {
        reference = ref;
    }

    public String toString() {
        // The first three characters of the class name are dropped, so ASTInteger prints as
        // "Integer".
        String name = getClass().getSimpleName().substring(3);
        return (value == null) ? name : name + ": " + value;
    }
}
