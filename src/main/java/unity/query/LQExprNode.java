package unity.query;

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
        return new LQExprNode(104, Integer.valueOf(value));
    }

    public boolean isDistinct() { return distinct; }

    public void setDistinct(boolean distinct) { this.distinct = distinct; }

    private LQNode getSubqueryRoot()
    {
        return ((SubQuery) content).getLogicalQueryTree().getRoot();
    }

    protected ArrayList<LQNode> getParts()
    {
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
                if (getNumChildren() == 1)
                    return content + text(getChild(0), sql);
                int p = precedence(this);
                String l = text(getChild(0), sql), r = text(getChild(1), sql);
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
                return "'" + content.toString().replace("'", "''") + "'";
            case 140:   // date
                return "DATE " + reference;
            case 141:   // time
                return "TIME " + reference;
            case 142:   // timestamp
                return "TIMESTAMP " + reference;
            case 17:    // subquery
                return sql ? "(" + statementSQL(getSubqueryRoot()) + ")" : "(SUBQUERY)";
            default:    // identifier text, string
                return String.valueOf(content);
        }
    }

    private String fieldText(boolean sql)
    {
        GQFieldRef f = (GQFieldRef) content;
        if (f.getField() == null)
            return f.getName();
        GQTableRef t = f.getTable();
        String col = f.getField().getColumnName();
        if (t == null)
            return col;
        if (!sql)
            return LQTableNode.printName((t.getAliasName() != null ? t.getAliasName()
                    : LQTableNode.isMadeTable(t) ? t.getName() : t.getTable().getTableName()) + '.' + col);
        if (!col.equals("*"))
            col = f.getField().getSQLColumnName();
        return LQTableNode.qualifier(t) + '.' + col;
    }

    private String functionText(boolean sql)
    {
        String name = (String) content;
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
        if (type == 103) {     // alias
            name = StringFunc.undelimitName((String) content, '"');
            e = (LQExprNode) getChild(0);
        }
        GQFieldRef ref = null;
        int length = 0;
        if (e.type == 100 && ((GQFieldRef) e.content).getField() != null) {    // field
            ref = (GQFieldRef) e.content;
            length = ref.getField().getColumnSize();
            if (name == null)
                name = StringFunc.undelimitName(ref.getField().getColumnName(), '"');
        }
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
                if (content.toString().equalsIgnoreCase("COUNT"))
                    return Types.BIGINT;
                if (content.toString().equalsIgnoreCase("AVG"))
                    return Types.DOUBLE;
            case 103:   // alias
            case 121: { // arithmetic: the first operand that is no integer decides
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

    public Object evaluate(Tuple t, Relation r) throws SQLException
    {
        throw new UnsupportedOperationException("not yet: issue E");
    }
}
