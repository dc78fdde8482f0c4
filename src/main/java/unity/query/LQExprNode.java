/*
 * Represents one expression of a logical query tree and serves it in three ways: as SQL for a
 * target source, with functions rewritten through DatabaseMapping templates; as Pig Latin over a
 * relation's column positions; and as a value for one row. Evaluation first looks for the
 * expression among the row's columns, so values a lower operator already produced are read rather
 * than recomputed. Subquery expressions need an operator set before evaluation and read its rows
 * once. getSQLType and toAttribute describe the output column an expression makes.
 */
package unity.query;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;

import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.mapping.DatabaseFunction;
import unity.mapping.DatabaseMapping;
import unity.mapping.GlobalFunction;
import unity.operators.Operator;
import unity.util.StringFunc;

/**
 * An expression: a field (100, content its GQFieldRef), identifier text (101), alias (103,
 * content the alias, child 0 the expression), integer (104), decimal (105), NULL (106), boolean
 * (107), nested expression (120, content the inner one), arithmetic (121, content the operator,
 * operands as children), function (126, content its name, arguments as children), string (127,
 * content with its quotes), parameter (128, content its value once set), date, time and timestamp
 * (140-142, the literal in the reference), interval (143) and subquery (17, content its SubQuery).
 */
public class LQExprNode extends LQNode {
    private static final long serialVersionUID = 1L;

    // COUNT(DISTINCT x) and the like
    private boolean distinct;

    // where the last relation that this was evaluated over holds its value (-1: computed)
    private transient Relation lastRelation;
    /**
     * evaluate fills these per relation object, so indexIn runs once per relation rather than per
     * row; being transient, they are not serialized.
     */
    private transient int lastIndex;
    /**
     * Filled on first use by getSubqueryRows and cleared by setOperator.
     */
    private transient ArrayList<Object[]> subqueryRows;

    public LQExprNode()
    {
        super();
    }

    public LQExprNode(int type, Object content)
    {
        super();
        this.type = type;
        this.content = content;
    }

    public static LQExprNode buildIntExprNode(int value)
    {
        // Holds an Integer, so getSQLType reports INTEGER for it.
        return new LQExprNode(104, Integer.valueOf(value));
    }

    public boolean isDistinct() { return distinct; }

    public void setDistinct(boolean distinct) { this.distinct = distinct; }

    private LQNode getSubqueryRoot()
    {
        // Valid only for type 17, whose content is a SubQuery; any other content fails the cast.
        return ((SubQuery) content).getLogicalQueryTree().getRoot();
    }

    protected ArrayList<LQNode> getParts()
    {
        // These two keep their inner node in content rather than among the children, so it is
        // handed out here as the single part.
        if (type == 120 || type == 17) {    // nested expression, subquery
            ArrayList<LQNode> parts = new ArrayList<>(1);
            parts.add(type == 17 ? getSubqueryRoot() : (LQNode) content);
            return parts;
        }
        return children;
    }

    protected void addOwnRefs(HashSet<GQDatabaseRef> refs)
    {
        if (type == 100) {     // field
            GQTableRef t = ((GQFieldRef) content).getTable();
            // Only a field whose table belongs to a known database adds a reference; other types
            // add nothing.
            if (t != null && t.getParentDB() != null)
                refs.add(t.getParentDB());
        }
    }

    protected String getOperationName()
    {
        switch (type) {
            case 17:    // subquery
                return "SUBQUERY";
            case 121:   // arithmetic
                return "ARITHMETIC";
            case 126:   // function
                return "FUNCTION";
            default:
                return null;
        }
    }

    protected boolean isSupportedBy(GQDatabaseRef db)
    {
        if (!super.isSupportedBy(db))
            return false;
        // A function name that DatabaseMapping does not know passes, as does any other type the
        // parent check accepts.
        if (type == 126) {     // function: the source needs a template for it
            GlobalFunction f = DatabaseMapping.getFunction((String) content, null);
            if (f != null) {
                DatabaseFunction df = DatabaseMapping.getDatabaseFunction(f, db);
                return df != null && df.isSupported();
            }
        }
        return true;
    }

    public String generateSQL()
    {
        return text(true);
    }

    public String toString()
    {
        return text(false);
    }

    private static String text(LQNode n, boolean sql)
    {
        return sql ? n.generateSQL() : n.toString();
    }

    private static int precedence(LQNode n)
    {
        // Higher binds tighter: || is 0, + and - are 1, other binary operators are 2, and anything
        // that is not binary arithmetic is 3, so it never gets parentheses.
        if (n.type != 121 || n.getNumChildren() < 2)
            return 3;
        String op = (String) n.content;
        return op.equals("||") ? 0 : (op.equals("+") || op.equals("-")) ? 1 : 2;
    }

    /**
     * The expression in SQL for its target source (sql true) or as printed in a tree.
     */
    private String text(boolean sql)
    {
        switch (type) {
            case 100:   // field
                return fieldText(sql);
            case 103: { // alias
                String as = sql ? DatabaseMapping.getMappingText("#AS#", getTargetDatabase(), null) : " AS ";
                // An empty #AS# mapping means the source writes the alias after a plain space.
                return text(getChild(0), sql) + (as.equals("") ? " " : as) + content;
            }
            case 104:   // integer
            case 105:   // decimal
                return content == null ? "NULL" : content.toString();
            case 106:   // NULL
                return "NULL";
            case 107:   // boolean
                return ((Boolean) content) ? "TRUE" : "FALSE";
            case 120:   // nested expression
                return "(" + text((LQNode) content, sql) + ")";
            case 121: { // arithmetic
                // A one-child arithmetic node is a sign prefix printed with no space, as in -x.
                if (getNumChildren() == 1)
                    return content + text(getChild(0), sql);
                int p = precedence(this);
                String l = text(getChild(0), sql), r = text(getChild(1), sql);
                // A lower-precedence operand is wrapped, as in (a + b) * c. On the right, an equal
                // one is also wrapped after -, / and %, so a - (b + c) keeps its meaning, while a
                // + b - c needs no parentheses.
                if (precedence(getChild(0)) < p)
                    l = "(" + l + ")";
                if (precedence(getChild(1)) < p || (precedence(getChild(1)) == p
                        && (content.equals("-") || content.equals("/") || content.equals("%"))))
                    r = "(" + r + ")";
                return l + " " + content + " " + r;
            }
            case 126:   // function
                return functionText(sql);
            case 128:   // parameter
                if (content == null)
                    return "?";
                if (content instanceof Number)
                    return content.toString();
                if (content instanceof Boolean)
                    return ((Boolean) content) ? "TRUE" : "FALSE";
                // Any other value prints as a string literal with inner quotes doubled, so O'Neil
                // becomes 'O''Neil'.
                return "'" + content.toString().replace("'", "''") + "'";
            case 140:   // date
                return "DATE " + reference;
            case 141:   // time
                return "TIME " + reference;
            case 142:   // timestamp
                return "TIMESTAMP " + reference;
            case 17:    // subquery
                // statementSQL writes the subquery's whole statement; a printed tree shows only a
                // marker.
                return sql ? "(" + statementSQL(getSubqueryRoot()) + ")" : "(SUBQUERY)";
            default:    // identifier text, string
                return String.valueOf(content);
        }
    }

    private String fieldText(boolean sql)
    {
        GQFieldRef f = (GQFieldRef) content;
        // A reference with no field, such as an alias or parameter, prints only its name.
        if (f.getField() == null)
            return f.getName();
        GQTableRef t = f.getTable();
        String col = f.getField().getColumnName();
        if (t == null)
            return col;
        // Printing names the table by its alias, by its own name when it is a made table, or else
        // by its source table name.
        if (!sql)
            return LQTableNode.printName((t.getAliasName() != null ? t.getAliasName()
                    : LQTableNode.isMadeTable(t) ? t.getName() : t.getTable().getTableName()) + '.' + col);
        // SQL uses the source's column name, except for *, and LQTableNode.qualifier supplies the
        // table prefix.
        if (!col.equals("*"))
            col = f.getField().getSQLColumnName();
        return LQTableNode.qualifier(t) + '.' + col;
    }

    private String functionText(boolean sql)
    {
        String name = (String) content;
        // A DISTINCT call, or a function with no template expression, is written generically as
        // name(args); otherwise the template produces the whole call.
        if (sql && !distinct) {
            GlobalFunction f = DatabaseMapping.getFunction(name, null);
            if (f != null) {
                DatabaseFunction df = DatabaseMapping.getDatabaseFunction(f, getTargetDatabase());
                if (df != null && df.getExprText() != null)
                    return df.generate(this);
            }
        }
        StringBuilder sb = new StringBuilder(name).append('(');
        if (distinct)
            sb.append("DISTINCT ");
        for (int i = 0; i < getNumChildren(); i++)
            sb.append(i > 0 ? ", " : "").append(text(getChild(i), sql));
        return sb.append(')').toString();
    }

    /**
     * Whether this is a call of COUNT, SUM, AVG, MIN or MAX.
     */
    public boolean isAggregate()
    {
        // Matches the whole name, ignoring case, so count qualifies and COUNTX does not.
        return type == 126 && ((String) content).toUpperCase().matches("COUNT|SUM|AVG|MIN|MAX");
    }

    /**
     * The attribute that this expression gives as an output column: named by its alias, its
     * column or its text; referring to its field when it is one.
     */
    public Attribute toAttribute()
    {
        LQExprNode e = this;
        String name = null;
        // The alias supplies the name and is then looked through, so type, length and field come
        // from the aliased expression.
        if (type == 103) {     // alias
            name = StringFunc.undelimitName((String) content, '"');
            e = (LQExprNode) getChild(0);
        }
        GQFieldRef ref = null;
        int length = 0;
        // Only a real source field gives a column size and a field reference; other expressions
        // get length 0 and none.
        if (e.type == 100 && ((GQFieldRef) e.content).getField() != null) {    // field
            ref = (GQFieldRef) e.content;
            length = ref.getField().getColumnSize();
            if (name == null)
                name = StringFunc.undelimitName(ref.getField().getColumnName(), '"');
        }
        // With no alias and no source field, a field reference uses its name and any other
        // expression uses its printed text.
        if (name == null)
            name = e.type == 100 ? ((GQFieldRef) e.content).getName() : e.toString();
        return new Attribute(name, e.getSQLType(), length, ref);
    }

    /**
     * The java.sql.Types type of the value, as far as it is known.
     */
    public int getSQLType()
    {
        switch (type) {
            case 100: { // field
                SourceField f = ((GQFieldRef) content).getField();
                GQTableRef t = ((GQFieldRef) content).getTable();
                if (f == null)
                    return Types.VARCHAR;
                if (f.getDataType() == 0 && t != null && t.getNode() != null)
                    t.getNode().getOutputRelation();    // a subquery's table types its columns
                return f.getDataType();
            }
            case 120:   // nested expression
                return ((LQExprNode) content).getSQLType();
            case 104:   // integer
                return content instanceof Long ? Types.BIGINT : Types.INTEGER;
            case 105:   // decimal
                return Types.DOUBLE;
            case 107:   // boolean
                return Types.BOOLEAN;
            case 140:   // date
                return Types.DATE;
            case 141:   // time
                return Types.TIME;
            case 142:   // timestamp
                return Types.TIMESTAMP;
            case 126:   // function
                // COUNT and AVG have fixed types. Every other function falls through and takes its
                // first argument's type, or VARCHAR with no arguments, since the loop below runs
                // only for arithmetic.
                if (content.toString().equalsIgnoreCase("COUNT"))
                    return Types.BIGINT;
                if (content.toString().equalsIgnoreCase("AVG"))
                    return Types.DOUBLE;
            case 103:   // alias
            case 121: { // arithmetic: the first operand that is no integer decides
                // An alias takes its child's type. For arithmetic, while the type so far is
                // INTEGER or BIGINT, the next operand's type replaces it: 1 + 2.5 gives DOUBLE,
                // 2.5 + 1 keeps DOUBLE from the first operand, and || is always VARCHAR.
                int t = getNumChildren() == 0 || "||".equals(content) ? Types.VARCHAR : ((LQExprNode) getChild(0)).getSQLType();
                for (int i = 1; type == 121 && i < getNumChildren() && t != Types.VARCHAR; i++) {
                    if (t == Types.INTEGER || t == Types.BIGINT)
                        t = ((LQExprNode) getChild(i)).getSQLType();
                }
                return t;
            }
            default:
                return Types.VARCHAR;
        }
    }

    /**
     * The expression in Pig Latin over the rows of relation r, where a field is its position.
     */
    public String generatePig(Relation r)
    {
        switch (type) {
            case 100: { // field
                GQFieldRef f = (GQFieldRef) content;
                // The field is found by its undelimited column name in r; one with no source
                // field, or not in r, throws. A column at position 2 becomes $2.
                int i = f.getField() == null ? -1
                        : r.getAttributeIndexByName(StringFunc.undelimitName(f.getField().getColumnName(), '"'));
                if (i < 0)
                    throw new UnsupportedOperationException(toString());
                return "$" + i;
            }
            case 103:   // alias: the column keeps its position
                return getChild(0).generatePig(r);
            case 104:   // integer
            case 105:   // decimal
                return content.toString();
            case 106:   // NULL
                return "null";
            case 107:   // boolean
                return content.toString();
            case 120:   // nested expression
                return "(" + ((LQNode) content).generatePig(r) + ")";
            case 121:   // arithmetic
                if (getNumChildren() == 1)
                    return content + getChild(0).generatePig(r);
                if (content.equals("||"))
                    return "CONCAT(" + getChild(0).generatePig(r) + ", " + getChild(1).generatePig(r) + ")";
                // Binary arithmetic is always parenthesised, so Pig keeps the tree's grouping
                // without any precedence checks.
                return "(" + getChild(0).generatePig(r) + " " + content + " " + getChild(1).generatePig(r) + ")";
            case 126: { // function
                GlobalFunction f = DatabaseMapping.getFunction((String) content, null);
                DatabaseFunction df = f == null ? null : DatabaseMapping.getDatabaseFunction(f, getTargetDatabase());
                // Aggregates, and functions without a supported template expression, have no Pig
                // form here and throw.
                if (isAggregate() || df == null || !df.isSupported() || df.getExprText() == null)
                    throw new UnsupportedOperationException(toString());
                return df.generatePig(this, r);
            }
            case 127: { // string: Pig escapes a quote with a backslash
                String s = (String) content;
                // The SQL quotes are dropped, backslashes are doubled and doubled quotes become an
                // escaped quote, so 'it''s' becomes 'it\'s'.
                return "'" + s.substring(1, s.length() - 1).replace("\\", "\\\\").replace("''", "\\'") + "'";
            }
            default:
                // Parameters, dates, subqueries and the remaining types have no Pig form.
                throw new UnsupportedOperationException(toString());
        }
    }

    public void setOperator(Operator op)
    {
        super.setOperator(op);
        // A new operator makes rows read from the old one stale, so they are read again on next
        // use.
        subqueryRows = null;
    }

    /**
     * The rows of a subquery (17), read from its operator once per run.
     */
    ArrayList<Object[]> getSubqueryRows() throws SQLException
    {
        if (subqueryRows == null) {
            // Rows can only come from an operator set through setOperator.
            if (operator == null)
                throw new SQLException("Subquery not prepared: " + this);
            ArrayList<Object[]> rows = new ArrayList<>();
            operator.init();
            try {
                Tuple st = new Tuple(operator.getOutputRelation());
                // The values are cloned because st is refilled by each next call, and every stored
                // row needs its own copy.
                while (operator.next(st))
                    rows.add(st.getValues().clone());
            } finally {
                // close runs even when reading fails; nothing is cached in that case, so the next
                // call reads again.
                operator.close();
            }
            subqueryRows = rows;
        }
        return subqueryRows;
    }

    /**
     * The value of the expression over a row of relation r: a field, grouped expression or
     * aggregate is taken from the row; the rest is computed here.
     */
    public Object evaluate(Tuple t, Relation r) throws SQLException
    {
        // The column lookup repeats only when the relation object changes, so many rows over one
        // relation search its attributes once.
        if (r != lastRelation) {
            lastIndex = indexIn(r);
            lastRelation = r;
        }
        // A value already in the row wins over computing it; this is how grouped expressions and
        // aggregates reach operators above the grouping.
        if (lastIndex >= 0)
            return t.getObject(lastIndex);
        switch (type) {
            case 100: { // field
                GQFieldRef f = (GQFieldRef) content;
                // A field missing from the row can still be computed when its reference is an
                // expression, such as the one an alias names.
                if (f.getReference() instanceof LQExprNode)
                    return ((LQExprNode) f.getReference()).evaluate(t, r);
                throw new SQLException("Field not found: " + this);
            }
            case 103:   // alias
                return ((LQExprNode) getChild(0)).evaluate(t, r);
            case 104:   // integer
            case 105:   // decimal
            case 107:   // boolean
            case 128:   // parameter
                return content;
            case 106:   // NULL
                return null;
            case 120:   // nested expression
                return ((LQExprNode) content).evaluate(t, r);
            case 121:   // arithmetic
                return arithmetic(t, r);
            case 126:   // function
                return function(t, r);
            case 127: { // string
                String s = (String) content;
                // The quotes are removed and doubled quotes undone, so 'it''s' gives it's.
                return s.substring(1, s.length() - 1).replace("''", "'");
            }
            case 140:   // date
            case 141:   // time
            case 142:   // timestamp
                // A value in content is preferred; otherwise the literal text in reference is
                // returned without its quotes.
                return content != null ? content : StringFunc.removeQuotes((String) reference);
            case 17: {  // subquery: one value
                ArrayList<Object[]> rows = getSubqueryRows();
                // A scalar subquery allows at most one row: none gives null, and one gives its
                // first column.
                if (rows.size() > 1)
                    throw new SQLException("Subquery gives more than one row: " + this);
                return rows.isEmpty() ? null : rows.get(0)[0];
            }
            default:
                throw new SQLException("Expression not supported: " + this);
        }
    }

    /**
     * The position of this expression in r: a field by its reference or name, a computed
     * expression or aggregate by its text; -1 when it is not there.
     */
    private int indexIn(Relation r)
    {
        if (type == 100) {     // field
            GQFieldRef f = (GQFieldRef) content;
            // Matched first through the GQFieldRef, then by name, unless the reference is an
            // expression, which evaluate computes instead.
            int i = r.getAttributeIndex(f);
            if (i < 0 && !(f.getReference() instanceof LQExprNode))
                i = r.getAttributeIndexByName(f.getField() == null ? f.getName()
                        : StringFunc.undelimitName(f.getField().getColumnName(), '"'));
            return i;
        }
        // A computed expression matches a column whose name equals its printed text, ignoring
        // case.
        if (type == 121 || type == 126) {   // arithmetic, function: a grouped one by its text
            String text = toString();
            for (int i = 0; i < r.getNumAttributes(); i++)
                if (text.equalsIgnoreCase(r.getAttribute(i).getName()))
                    return i;
        }
        return -1;
    }

    private Object value(int i, Tuple t, Relation r) throws SQLException
    {
        return ((LQExprNode) getChild(i)).evaluate(t, r);
    }

    private Object arithmetic(Tuple t, Relation r) throws SQLException
    {
        Object a = value(0, t, r);
        // A lone operand is computed as 0 - a through calculate.
        if (getNumChildren() == 1)     // unary minus
            return a == null ? null : calculate("-", 0, number(a));
        Object b = value(1, t, r);
        // A null operand makes the result null, for || as well.
        if (a == null || b == null)
            return null;
        // || joins the text forms without any number conversion: 1 || 2 gives "12".
        if (content.equals("||"))
            return a.toString() + b;
        return calculate((String) content, number(a), number(b));
    }

    private static Number number(Object v) throws SQLException
    {
        if (v instanceof Number)
            return (Number) v;
        try {
            // Other values are parsed as decimals after trimming, so " 12 " gives 12 and "abc"
            // throws SQLException.
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Not a number: " + v);
        }
    }

    private static boolean isIntegral(Number n)
    {
        // Only these four classes count as whole numbers; a BigDecimal or BigInteger takes the
        // decimal path.
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    /**
     * +, -, *, / or % of two numbers: whole numbers stay whole (INTEGER unless a BIGINT is
     * needed), a floating point one gives DOUBLE, else DECIMAL.
     */
    static Number calculate(String op, Number x, Number y) throws SQLException
    {
        // The zero test uses doubleValue, so a divisor of 0, 0.0 or a zero BigDecimal is rejected
        // for / and %.
        boolean byZero = (op.equals("/") || op.equals("%")) && y.doubleValue() == 0;
        if (byZero)
            throw new SQLException("Division by zero");
        if (isIntegral(x) && isIntegral(y)) {
            long a = x.longValue(), b = y.longValue();
            // Whole numbers are combined as long, so / truncates: 7 / 2 gives 3.
            long v = op.equals("+") ? a + b : op.equals("-") ? a - b : op.equals("*") ? a * b : op.equals("/") ? a / b : a % b;
            // The result narrows back to Integer when it fits and neither input was a Long:
            // 2000000000 + 2000000000 gives the Long 4000000000.
            return x instanceof Long || y instanceof Long || v != (int) v ? (Number) v : (Number) (int) v;
        }
        // A Double or Float on either side makes the result a double.
        if (x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float) {
            double a = x.doubleValue(), b = y.doubleValue();
            return op.equals("+") ? a + b : op.equals("-") ? a - b : op.equals("*") ? a * b : op.equals("/") ? a / b : a % b;
        }
        // The rest, such as an Integer with a BigDecimal, goes through BigDecimal via toString;
        // division rounds to DECIMAL64's 16 digits, so BigDecimal 1 divided by 3 gives
        // 0.3333333333333333.
        BigDecimal a = new BigDecimal(x.toString()), b = new BigDecimal(y.toString());
        return op.equals("+") ? a.add(b) : op.equals("-") ? a.subtract(b) : op.equals("*") ? a.multiply(b)
                : op.equals("/") ? a.divide(b, MathContext.DECIMAL64) : a.remainder(b);
    }

    /**
     * The common functions, evaluated in the driver.
     */
    private Object function(Tuple t, Relation r) throws SQLException
    {
        String name = ((String) content).toUpperCase();
        // An aggregate reaches here only when no column of the row holds it.
        if (isAggregate())
            throw new SQLException("Aggregate outside of its grouping: " + this);
        int n = getNumChildren();
        // DATEPART is handled before the arguments are evaluated, because its first argument may
        // be bare identifier text (101) naming the part.
        if (name.equals("DATEPART")) {     // the part is a name
            LQNode p = getChild(0);
            String part = (p.type == 101 ? p.content.toString() : String.valueOf(value(0, t, r))).toUpperCase();
            Object d = value(1, t, r);
            if (d == null)
                return null;
            // Timestamps and dates convert directly; any other value is parsed from yyyy-mm-dd
            // text, and Date.valueOf throws IllegalArgumentException otherwise.
            java.time.LocalDate date = d instanceof java.sql.Timestamp ? ((java.sql.Timestamp) d).toLocalDateTime().toLocalDate()
                    : d instanceof java.sql.Date ? ((java.sql.Date) d).toLocalDate() : java.sql.Date.valueOf(d.toString().trim()).toLocalDate();
            // YEAR and MONTH are recognised, and any other part name gives the day of the month.
            return part.equals("YEAR") ? date.getYear() : part.equals("MONTH") ? date.getMonthValue() : date.getDayOfMonth();
        }
        Object[] v = new Object[n];
        for (int i = 0; i < n; i++)
            v[i] = value(i, t, r);
        // These three accept null arguments, so they run before the null check below.
        switch (name) {
            case "NOW":
                return new java.sql.Timestamp(System.currentTimeMillis());
            case "COALESCE":
                for (Object o : v)
                    if (o != null)
                        return o;
                return null;
            case "CONCAT": {
                StringBuilder sb = new StringBuilder();
                for (Object o : v)
                    if (o != null)
                        sb.append(o);
                return sb.toString();
            }
            case "DECODE":     // value, then pairs of search and result, then the default
                // For DECODE(x, 1, 'a', 2, 'b', 'z'), n is 6: the pairs sit at 1-2 and 3-4, and
                // the even count makes v[5] 'z' the default. With n odd there is no default, so a
                // miss gives null, and a null x never matches.
                for (int i = 1; i + 1 < n; i += 2)
                    if (v[0] != null && v[i] != null && unity.operators.Sort.compare(v[0], v[i]) == 0)
                        return v[i + 1];
                return n % 2 == 0 ? v[n - 1] : null;
            default:
                break;
        }
        // The remaining functions give null for a null first argument or when there are no
        // arguments.
        if (n == 0 || v[0] == null)
            return null;
        switch (name) {
            case "UPPER":
                return v[0].toString().toUpperCase();
            case "LOWER":
                return v[0].toString().toLowerCase();
            case "LENGTH":
                // Counts the chars of the text and returns a Long.
                return (long) v[0].toString().length();
            case "ABS": {
                Number x = number(v[0]);
                // Negating through calculate keeps the class, so -5 as an Integer gives the
                // Integer 5.
                return x.doubleValue() < 0 ? calculate("-", 0, x) : x;
            }
            case "SUBSTRING": {
                String s = v[0].toString();
                if (v.length < 2 || v[1] == null || (v.length > 2 && v[2] == null))
                    return null;
                // Positions are 1-based: SUBSTRING('hello', 2, 3) gives from 1 and to 1 + 3 = 4,
                // so "ell". A start below 1 clamps to 0, while a start past the end or an end
                // before the start gives "".
                int from = Math.max(number(v[1]).intValue() - 1, 0);
                int to = v.length > 2 ? number(v[1]).intValue() - 1 + number(v[2]).intValue() : s.length();
                return from >= s.length() ? "" : s.substring(from, Math.max(from, Math.min(to, s.length())));
            }
            default:
                // Any other function name is not computed in the driver.
                throw new SQLException("Function not supported in the driver: " + content);
        }
    }
}
