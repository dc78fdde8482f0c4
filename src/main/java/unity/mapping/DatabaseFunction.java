/*
 * Expands a database-specific function template into query text. The instance generate methods
 * first render each child of a query node to SQL or Pig. The static generate then resolves
 * #SWITCH...# blocks and passes the whole string to replaceParameters, which fills ?n markers,
 * lone-letter markers and repeating #...# blocks from the child strings. importXML loads the
 * template, signature, return type, support flag and parameter list from an XML node; exprText
 * comes only from there or from setExprText, so one of them must run before the instance generate
 * methods.
 */
package unity.mapping;

import java.util.ArrayList;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;
import unity.engine.Relation;
import unity.query.LQIntervalExpr;
import unity.query.LQNode;
import unity.util.StringFunc;

// Stores an expression for a function that is supported by a database
public class DatabaseFunction {
    private int id;
    private int unityId; // Specifies the corresponding function id in Unity
    private String name;
    private String signature; // Specifies the return and parameter types that take this version
    private String exprText; // Contains parameters with place markers such as ?1 for parameter 1
    private String description;
    /**
     * Null until importXML reads a Params element with at least one child node.
     */
    private ArrayList<FunctionParam> param;
    private int returnType;
    /**
     * Read only by getKey in this class.
     */
    private Database db;
    private boolean supported; // Indicate whether this function is supported by the database or not

    public DatabaseFunction(Database db) {
        this.db = db;
    }

    /**
     * Joins the owning database's id and unityId with a hyphen.
     */
    public String getKey() {
        return db.getDatabaseId() + "-" + unityId;
    }

    //Substitutes each parameter marker in the expression with its value
    public static void replaceParameters(StringBuffer expr, LQNode queryNode, ArrayList<String> childString) {
        char nextChar;
        int numParamUsed = 0;
        char modifier = ' ';
        // First pass: a '?' followed by a digit is a positional parameter, a lowercase letter plus
        // a digit is a modified one (?n2, ?s1), a lone lowercase letter is a computed value, and
        // ?* stays in place for the second pass. numParamUsed keeps the highest positional number
        // seen, so the repeating blocks start after it.
        int start = expr.indexOf("?");
        while (start >= 0) {
            int length = 2;
            nextChar = expr.charAt(start + 1);
            //Check if there is a modifier i.e. that the expr is something like ?n1 or ?s2
            if (nextChar >= 'a' && nextChar <= 'z') {
                if ((start + 2 < expr.length()) && Character.isDigit(expr.charAt(start + 2))) {
                    modifier = nextChar;
                    nextChar = expr.charAt(start + 2);
                    length++;
                } else { //If there is no parameter, e.g. ?p ?o ?z, then just replace the expression with a string of the value and continue
                    // With three children, ?p becomes "3", ?o becomes "1" and ?z becomes the third
                    // child's text; any other lone letter is replaced by an empty string.
                    String val = "";
                    if (nextChar == 'p')
                        val = "" + (childString.size());
                    else if (nextChar == 'o')
                        val = "" + (childString.size() % 2);
                    if (nextChar == 'z')
                        val = (childString.get(childString.size() - 1));

                    expr.replace(start, start + length, val);
                    // Searching resumes after the inserted value, so a '?' inside a child's text
                    // is not taken as a marker.
                    start = expr.indexOf("?", start + val.length());
                    continue;
                }
            }

            if ((nextChar >= '0' && nextChar <= '9')) {
                // Only one digit is read, so markers run from ?1 to ?9; ?12 is ?1 followed by a
                // literal 2.
                int numParam = Integer.parseInt("" + nextChar);
                if (numParam > numParamUsed)
                    numParamUsed = numParam;

                //If this is an optional parameter and there aren't this many, just remove it
                if (numParam > childString.size()) {
                    // A marker asking for more children than exist is deleted with any comma and
                    // whitespace before it. For example, "f(?1, ?2)" with the single child a
                    // becomes "f(a, ?2)", then "f(a, )", then "f(a)".
                    expr.replace(start, start + length, "");
                    // Cleared here too, so the letter of a dropped ?nN or ?sN cannot apply to a
                    // later marker.
                    modifier = ' ';
                    for (int i = start - 1; i >= 0; i--) {
                        char prevChar = expr.charAt(i);
                        if (Character.isWhitespace(prevChar))
                            continue;
                        else if (prevChar == ',')
                            expr.replace(i, start, "");
                        break;
                    }
                    start = expr.indexOf("?", start);
                    continue;
                }

                // Markers are one-based: ?1 takes childString.get(0).
                String replaceStr = childString.get(numParam - 1);
                if (modifier != ' ') {
                    // For ?sN, the child's timestamp text replaces its generated string only when
                    // the Nth child node is an interval expression; otherwise the generated string
                    // is kept.
                    if (modifier == 's') { //Timestamp
                        LQNode linterval = queryNode.getChild(numParam - 1);
                        if (linterval instanceof LQIntervalExpr)
                            replaceStr = ((LQIntervalExpr) linterval).toTimestampString();
                    }
                    if (modifier == 'n') {
                        replaceStr = StringFunc.removeQuotes(replaceStr);
                    }
                    // A modifier applies to this one marker only.
                    modifier = ' ';
                }

                expr.replace(start, start + length, replaceStr);
                start += replaceStr.length();
            } else if (nextChar == '*') {
                start++;
            } else {
                //Not a parameter marker, so skip past it
                start++;
            }
            start = expr.indexOf("?", start);

        }

        //Look for all #...# expressions which represenet optional expresions and insert them into the expression
        start = expr.indexOf("#");
        int end;
        while (start >= 0) {
            if (expr.charAt(start + 1) == '#') {
                start += 2;
                continue;
            }
            end = expr.indexOf("#", start + 1);
            if (end < 0)
                break;

            //Get the optional expression, e.g. exampe, contained in #example#
            String opExpr = expr.substring(start + 1, end);
            if (opExpr.contains("?*2")) {//Repeat for each remaining pair of parameters
                String origVal = expr.substring(start + 1, expr.indexOf("#", start + 2));
                expr.delete(start, end + 1);

                // With numParamUsed 1 and children a, b, c, d, e, the block "#, ?*1=?*2#" becomes
                // ", b=c, d=e". With four children a, b, c, d, it becomes ", b=c" and d is left
                // unused.
                for (int i = numParamUsed + 1; (i + 1) <= childString.size(); i += 2) {
                    String param1Val = childString.get(i - 1);
                    String param2Val = childString.get(i);
                    StringBuffer copy = new StringBuffer(origVal);
                    int valIndex = copy.indexOf("?*1");
                    copy.replace(valIndex, valIndex + 3, param1Val);
                    valIndex = copy.indexOf("?*2");
                    copy.replace(valIndex, valIndex + 3, param2Val);
                    expr.insert(start, copy.toString());
                    start += copy.length();
                }
            } else if (opExpr.contains("?*")) {
                // With numParamUsed 1 and children x, y, z, the block "#, ?*#" yields ", y, z";
                // pre and post are the text around the marker inside the block.
                int markerIndex = expr.indexOf("?*");
                String pre = expr.substring(start + 1, markerIndex);
                String post = expr.substring(markerIndex + 2, expr.indexOf("#", markerIndex));
                expr.delete(start, end + 1);

                // When no children remain beyond numParamUsed, the block is simply removed.
                for (int i = numParamUsed + 1; i <= childString.size(); i++) {
                    String val = pre + childString.get(i - 1) + post;
                    expr.insert(start, val);
                    start += val.length();
                }
            }
            // A replaced block ends where start now stands.
            start = expr.indexOf("#", opExpr.contains("?*") ? start : end + 1);
        }
    }

    //Converts a string of the form abc || def || hij into an arraylist
    public static ArrayList<String> parseArray(String initVal) {
        // For "abc || def", start is 4, so substring(0, 3) gives "abc", and the rest " def" trims
        // to "def". The one character before each || is dropped along with it, which fits the
        // spaced form.
        ArrayList<String> vals = new ArrayList<String>(10);
        int start = initVal.indexOf("||");
        while (start >= 0) {
            vals.add(initVal.substring(0, start - 1).trim());
            initVal = initVal.substring(start + 2);
            start = initVal.indexOf("||");
        }
        vals.add(initVal.trim());
        return vals;
    }

    /**
     * Resolves every #SWITCH...# block before filling markers, so the chosen option text can
     * itself hold markers. With children 'day' and col, "#SWITCH[?1]|['day' || 'month']|[DAY ||
     * MONTH]SWITCH#(?2)" gives "DAY(?2)" and then "DAY(col)". A value matching none of the listed
     * values removes the block entirely.
     */
    public static String generate(String functionExpr, LQNode childQueryNode, ArrayList<String> childExpr) {
        StringBuffer expr = new StringBuffer(100);
        expr.append(functionExpr);
        int start = expr.indexOf("#");
        int end;
        while (start >= 0) {
            end = expr.indexOf("#", start + 1);
            if (end < 0)
                break;

            String exprStr = expr.substring(start + 1, end);
            // Blocks without SWITCH are skipped here and left for replaceParameters.
            if (exprStr.contains("SWITCH")) {//Check if we have an optional SWITCH expression
                //The format as follows #SWITCH[?1]|[val1 || val2]|[opt1 || opt2]SWITCH#
                exprStr = expr.substring(start + 1);
                int f = exprStr.indexOf('[');
                int e = exprStr.indexOf(']', f);
                StringBuffer matchingTo = new StringBuffer(exprStr.substring(f + 1, e));
                f = exprStr.indexOf('[', e);
                e = exprStr.indexOf(']', f);
                String optionTo = exprStr.substring(f + 1, e);
                f = exprStr.indexOf('[', e);
                e = exprStr.indexOf(']', f);
                String options = exprStr.substring(f + 1, e);
                // e is an offset inside exprStr, which begins at start + 1, so start + 1 + e is
                // the absolute position of the third ']'. The next '#' after it closes the block.
                end = expr.indexOf("#", start + 1 + e);

                //Delete the SWITCH expression
                expr.delete(start, end + 1);
                // Only the first bracket is parameter-filled; the match values and options are
                // compared and inserted as written.
                replaceParameters(matchingTo, childQueryNode, childExpr);
                ArrayList<String> vals = parseArray(optionTo);

                //Use the matchingTo value to pick the correct option value
                String matchingToStr = matchingTo.toString();
                exprStr = "";
                for (int i = 0; i < vals.size(); i++) {
                    if (matchingToStr.equals(vals.get(i))) {
                        ArrayList<String> options2 = parseArray(options);
                        exprStr = options2.get(i);
                        break;
                    }
                }
                expr.insert(start, exprStr);
                // The search resumes after the inserted option, so its text is not scanned again
                // for SWITCH.
                end = start + exprStr.length() - 1;
            }
            start = expr.indexOf("#", end + 1);
        }
        //Replace all parameters
        replaceParameters(expr, childQueryNode, childExpr);
        return expr.toString();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getReturnType() {
        return returnType;
    }

    public static ArrayList<String> generateChildren(LQNode queryNode) {
        ArrayList<String> childExpr = new ArrayList<String>(queryNode.getNumChildren());

        //Generate the SQL for each child
        for (int i = 0; i < queryNode.getNumChildren(); i++) {
            // Children are rendered in order, so list index i serves marker ?(i+1).
            childExpr.add(queryNode.getChild(i).generateSQL());
        }
        return childExpr;
    }

    public static ArrayList<String> generateChildrenPig(LQNode queryNode, Relation relation) {
        ArrayList<String> childExpr = new ArrayList<String>(queryNode.getNumChildren());
        for (int i = 0; i < queryNode.getNumChildren(); i++) {
            // Each child's parent link is set to queryNode before its Pig text is generated.
            queryNode.getChild(i).setParent(queryNode);
            childExpr.add(queryNode.getChild(i).generatePig(relation));
        }
        return childExpr;
    }

    public String generate(LQNode queryNode) {
        ArrayList<String> childExpr = generateChildren(queryNode);
        // Expands this function's own exprText against the rendered children.
        return generate(exprText, queryNode, childExpr);
    }

    public String generatePig(LQNode queryNode, Relation relation) {
        ArrayList<String> childExpr = generateChildrenPig(queryNode, relation);
        return generate(exprText, queryNode, childExpr);
    }

    public void importXML(Node n) {
        // Child elements are matched by name. Unknown names are ignored, and absent ones leave the
        // field's earlier value. Supported becomes true only when its integer is 1.
        for (Node curNode = n.getFirstChild(); curNode != null; curNode = curNode.getNextSibling()) {
            String curName = curNode.getNodeName();
            if (curName.equals("Id"))
                id = CommonMethods.getIntName(curNode);
            else if (curName.equals("UnityId"))
                unityId = CommonMethods.getIntName(curNode);
            else if (curName.equals("Name"))
                name = CommonMethods.getName(curNode);
            else if (curName.equals("Signature"))
                signature = CommonMethods.getName(curNode);
            else if (curName.equals("ExprText"))
                exprText = CommonMethods.getName(curNode);
            else if (curName.equals("ReturnType"))
                returnType = CommonMethods.getIntName(curNode);
            else if (curName.equals("Supported"))
                supported = (CommonMethods.getIntName(curNode) == 1);
            else if (curName.equals("Desc"))
                description = CommonMethods.getName(curNode);
            else if (curName.equals("Params")) {
                // Every child node of Params, whatever its node type, is passed to a new
                // FunctionParam and appended in document order.
                for (Node paramNode = curNode.getFirstChild(); paramNode != null; paramNode = paramNode.getNextSibling()) {
                    FunctionParam curParam = new FunctionParam();
                    curParam.importXML(paramNode);
                    if (param == null)
                        param = new ArrayList<FunctionParam>();
                    param.add(curParam);
                }
            }
        }
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String s) {
        signature = s;
    }

    public String getExprText() {
        return exprText;
    }

    public void setExprText(String s) {
        exprText = s;
    }

    public boolean isSupported() {
        return supported;
    }

    public void setSupported(boolean s) {
        supported = s;
    }
}
