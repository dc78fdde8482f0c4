/*
 * Reads a global function's name, id and parameter count from its element. The mapping lookups use
 * them, keying functions by upper-cased name and finding templates by id.
 */
package unity.mapping;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

// A function of the global SQL: its name, id and number of parameters (-1 for any number)
public class GlobalFunction {
    private String name;
    private int id;
    private int numParameters;

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public int getNumParameters() {
        return numParameters;
    }

    void importXML(Node n) {
        // Children other than these three are skipped; a missing Id or NumParams leaves 0.
        for (Node curNode = n.getFirstChild(); curNode != null; curNode = curNode.getNextSibling()) {
            String curName = curNode.getNodeName();
            if (curName.equals("Name"))
                name = CommonMethods.getName(curNode);
            else if (curName.equals("Id"))
                id = CommonMethods.getIntName(curNode);
            else if (curName.equals("NumParams"))
                numParameters = CommonMethods.getIntName(curNode);
        }
    }
}
