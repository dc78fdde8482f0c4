/*
 * Parse node for a predicate; the operator text is stored as the node value and shown by toString.
 */
package unity.parser;

/** A predicate; its value is the operator: =, <>, <, >, <=, >=, LIKE, IN, IS NULL, IS NOT NULL, BETWEEN, EXISTS. */
public class ASTComparison extends SimpleNode {

    public ASTComparison(int id) {
        super(id);
    }

    public String toString() {
        return "Comparison_Op: " + value;
    }
}
