/*
 * Parse node type for an INTO clause; it holds no state.
 */
package unity.parser;

/** An INTO clause node, which ValidateFields passes over; the grammar makes none (no SELECT ... INTO). */
public class ASTInto extends SimpleNode {

    public ASTInto(int id) {
        super(id);
    }
}
