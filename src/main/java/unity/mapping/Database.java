/*
 * Holds one product's mapping, filled by importXML from a mapping element, and answers lookups on
 * it: system schemas, mapping texts by key, operation support and function templates by function
 * id. Schema and operation names are stored upper-case by list, so lookups ignore case.
 */
package unity.mapping;

import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;
import unity.util.StringFunc;

// The mapping of one database product: its properties, system schemas, mapping texts,
// supported operations and function templates
public class Database {
    private int databaseId;
    private String productName;
    private HashMap<String, String> properties = new HashMap<String, String>();
    private HashSet<String> systemSchemas = new HashSet<String>();
    private HashMap<String, String> mappingTexts = new HashMap<String, String>();
    private HashSet<String> operations; // null when every operation is supported
    private HashSet<String> unsupported = new HashSet<String>();
    private HashMap<String, DatabaseFunction> functions = new HashMap<String, DatabaseFunction>();

    public int getDatabaseId() {
        return databaseId;
    }

    public String getProductName() {
        return productName;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    public boolean isSystemSchema(String schema) {
        // The name goes through StringFunc.undelimitName with a double quote and is upper-cased to
        // match the upper-case entries.
        return schema != null && systemSchemas.contains(StringFunc.undelimitName(schema, '"').toUpperCase());
    }

    public String getMappingText(String key) {
        return mappingTexts.get(key);
    }

    public int isSupported(String operation) {
        String op = operation.toUpperCase();
        // Both tests must pass: Operations "SELECT,JOIN" with Unsupported "JOIN" gives 1 for
        // "select" and 0 for "join".
        return (operations == null || operations.contains(op)) && !unsupported.contains(op) ? 1 : 0;
    }

    public DatabaseFunction getFunction(int unityId) {
        // Templates are stored under their getKey(), so one is found only when that key is this
        // database id, a hyphen and the function id, e.g. "5-12".
        return functions.get(databaseId + "-" + unityId);
    }

    // Product names are '|'-separated alternatives found in the JDBC product name, ignoring case
    boolean matchesProduct(String jdbcProductName) {
        if (productName == null || jdbcProductName == null)
            return false;
        // Each trimmed alternative is tested as a lower-case substring, so "Alpha | Beta" matches
        // "BETA Server".
        for (String p : productName.split("\\|")) {
            if (jdbcProductName.toLowerCase().contains(p.trim().toLowerCase()))
                return true;
        }
        return false;
    }

    void importXML(Node n) {
        // Unknown children, including whitespace text nodes, are skipped. SystemSchemas elements
        // add up, while Properties, Operations and Unsupported replace earlier values, and a
        // repeated Text key keeps the last text.
        for (Node curNode = n.getFirstChild(); curNode != null; curNode = curNode.getNextSibling()) {
            String curName = curNode.getNodeName();
            if (curName.equals("Id"))
                databaseId = CommonMethods.getIntName(curNode);
            else if (curName.equals("ProductName"))
                productName = CommonMethods.getName(curNode);
            else if (curName.equals("Properties"))
                properties = StringFunc.decodeProperties(CommonMethods.getName(curNode));
            else if (curName.equals("SystemSchemas"))
                systemSchemas.addAll(list(CommonMethods.getName(curNode)));
            else if (curName.equals("Text"))
                mappingTexts.put(((org.w3c.dom.Element) curNode).getAttribute("key"), curNode.getTextContent());
            else if (curName.equals("Operations"))
                operations = list(CommonMethods.getName(curNode));
            else if (curName.equals("Unsupported"))
                unsupported = list(CommonMethods.getName(curNode));
            else if (curName.equals("DatabaseFunction")) {
                DatabaseFunction f = new DatabaseFunction(this);
                f.importXML(curNode);
                functions.put(f.getKey(), f);
            }
        }
    }

    /**
     * Splits on commas, trims, upper-cases and drops empty entries: "a, ,b" gives {A, B}.
     */
    private static HashSet<String> list(String text) {
        HashSet<String> set = new HashSet<String>();
        for (String s : text.split(","))
            if (s.trim().length() > 0)
                set.add(s.trim().toUpperCase());
        return set;
    }
}
