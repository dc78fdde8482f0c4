/*
 * Reads a parameter's name and integer type from the Name and Type children of its element; other
 * children are ignored, and a missing one leaves the default.
 */
package unity.mapping;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

// A parameter of a database function: its name and type
public class FunctionParam {
    private String name;
    private int type;

    public void importXML(Node n) {
        for (Node curNode = n.getFirstChild(); curNode != null; curNode = curNode.getNextSibling()) {
            String curName = curNode.getNodeName();
            if (curName.equals("Name"))
                name = CommonMethods.getName(curNode);
            else if (curName.equals("Type"))
                type = CommonMethods.getIntName(curNode);
        }
    }
}
