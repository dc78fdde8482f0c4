/*
 * Parse node for an identifier; the text as written is kept as the node value.
 */
package unity.parser;

/** An identifier as written: a name, dotted names, double-quoted parts, or "t.*". */
public class ASTMyID extends SimpleNode {

    public ASTMyID(int id) {
        super(id);
    }

    public String getName() {
        // The value is cast to String, so names must be set through setName.
        return (String) value;
    }

    public void setName(String name) {
        value = name;
    }

    public String toString() {
        return "Identifier: " + value;
    }
}
