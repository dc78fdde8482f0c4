/*
 * Plain holder for a field name, its alias and the parse node it came from.
 */
package unity.parser;

/** A field name that PTreeBuilderValidater found in a parse tree, with its alias and node. */
public class ParsedIdentifier {
    public String name;
    public String aliasName;
    public SimpleNode parseNode;
}
