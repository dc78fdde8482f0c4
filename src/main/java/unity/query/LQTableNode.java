/*
 * Represents one FROM table through the GQTableRef kept as its content, and branches most
 * operations on isMadeTable: a source table is written by its local name, while a subquery or NP
 * table becomes SQL text in parentheses followed by the target's AS text and an alias. Its output
 * relation lists every field of the table in field order, creating missing field references on the
 * way. A subquery's tree is reached through getSubqueryRoot, which getParts exposes to tree walks
 * and buildOperator runs in the driver.
 */
package unity.query;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.mapping.DatabaseMapping;
import unity.operators.Operator;
import unity.operators.Rename;
import unity.util.StringFunc;

/**
 * A table of a FROM clause (content: its GQTableRef): a source table, a subquery in FROM (the
 * reference is a SubQuery) or an NP table (native SQL or a table name on a source).
 */
public class LQTableNode extends LQNode {
    private static final long serialVersionUID = 1L;

    public LQTableNode(GQTableRef table)
    {
        super();
        type = 6;
        content = table;
        table.setNode(this);
    }

    public GQTableRef getTableRef() { return (GQTableRef) content; }

    private LQNode getSubqueryRoot()
    {
        GQTableRef t = getTableRef();
        // Null for any table that is not a subquery; callers use the null to tell the cases apart.
        return t.isSubquery() ? ((SubQuery) t.getReference()).getLogicalQueryTree().getRoot() : null;
    }

    protected ArrayList<LQNode> getParts()
    {
        ArrayList<LQNode> parts = new ArrayList<>();
        LQNode root = getSubqueryRoot();
        if (root != null)
            parts.add(root);
        return parts;
    }

    protected void addOwnRefs(HashSet<GQDatabaseRef> refs)
    {
        // A table with no parent database adds nothing.
        if (getTableRef().getParentDB() != null)
            refs.add(getTableRef().getParentDB());
    }

    /**
     * Whether the table is made in the query (a subquery or NP table), not a source's table.
     */
    static boolean isMadeTable(GQTableRef t)
    {
        return t.isSubquery() || t.getTable().getParentDatabase() == null;
    }

    /**
     * The name that qualifies the table's columns in SQL.
     */
    static String qualifier(GQTableRef t)
    {
        // A made table has no name on a source, so its alias is used, falling back to the
        // reference name.
        if (isMadeTable(t))
            return t.getAliasName() != null ? t.getAliasName() : t.getName();
        return t.getLocalFieldName();
    }

    public String generateSQL()
    {
        return generateSelectSQL();
    }

    /**
     * Loads the table's file, name.csv in the data folder, with its columns typed for Pig.
     */
    public String generatePig(Relation r)
    {
        GQTableRef t = getTableRef();
        // Only source tables are loaded from a file; a made table throws with its printed form.
        if (isMadeTable(t))
            throw new UnsupportedOperationException(toString());
        Relation out = getOutputRelation();
        StringBuilder sb = new StringBuilder("R = LOAD '").append(r.getProperty("folder")).append('/')
                .append(StringFunc.undelimitName(t.getTable().getTableName(), '"')).append(".csv' USING PigStorage(',') AS (");
        for (int i = 0; i < out.getNumAttributes(); i++) {
            String type;
            switch (out.getAttribute(i).getType()) {
                // Columns are named f0, f1, ... by position; unlisted JDBC types such as VARCHAR
                // or DATE load as chararray, so an INTEGER then a VARCHAR column give (f0:int,
                // f1:chararray).
                case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: type = "int"; break;
                case Types.BIGINT: type = "long"; break;
                case Types.REAL: case Types.FLOAT: type = "float"; break;
                case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC: type = "double"; break;
                case Types.BOOLEAN: case Types.BIT: type = "boolean"; break;
                default: type = "chararray";
            }
            sb.append(i > 0 ? ", " : "").append('f').append(i).append(':').append(type);
        }
        return sb.append(");\n").toString();
    }

    protected String fromSQL(ArrayList<LQCondNode> where)
    {
        GQTableRef t = getTableRef();
        if (!isMadeTable(t))
            return t.getLocalName();
        String as = DatabaseMapping.getMappingText("#AS#", getTargetDatabase(), null);
        // An empty mapping text would join the SQL and the alias, so one space separates them
        // instead.
        if (as.equals(""))
            as = " ";
        LQNode root = getSubqueryRoot();
        if (root != null)
            return "(" + statementSQL(root) + ")" + as + qualifier(t);
        String sql = t.getTable().getTableName();
        // Native SELECT text is parenthesized to act as a derived table; e.g. SELECT x FROM t
        // aliased q, with a space as separator, gives (SELECT x FROM t) q.
        if (sql.trim().toUpperCase().startsWith("SELECT"))
            sql = "(" + sql + ")";
        return sql + as + qualifier(t);
    }

    public Relation getOutputRelation()
    {
        if (outputRelation == null) {
            GQTableRef t = getTableRef();
            Relation r = new Relation();
            // a subquery's columns take their types from its output
            Relation sub = getSubqueryRoot() == null ? null : getSubqueryRoot().getOutputRelation();
            Iterator<SourceField> it = t.getTable().fieldIterator();
            while (it.hasNext()) {
                SourceField f = it.next();
                // A subquery field still at type 0 takes the type of the subquery column at the
                // same position, counted by attributes added so far; this sets the type on the
                // shared SourceField itself, so it lasts past this call.
                if (sub != null && f.getDataType() == 0 && r.getNumAttributes() < sub.getNumAttributes())
                    f.setDataType(sub.getAttribute(r.getNumAttributes()).getType());
                GQFieldRef ref = t.getFieldRef(f);
                // Registering the new reference makes later calls and expressions reuse the same
                // GQFieldRef, which Optimizer matches by identity.
                if (ref == null) {
                    ref = new GQFieldRef(f, f.getColumnName(), t);
                    t.addFieldRef(ref);
                }
                r.addAttribute(new Attribute(StringFunc.undelimitName(f.getColumnName(), '"'),
                        f.getDataType(), f.getColumnSize(), ref));
            }
            outputRelation = r;
        }
        return outputRelation;
    }

    public int numTuples()
    {
        return getTableRef().getTable().getNumTuples();
    }

    public String toString()
    {
        GQTableRef t = getTableRef();
        String name = t.isSubquery() ? "(subquery)" : t.getTable().getTableName();
        // Source tables print their full dotted name instead of the table name.
        if (!isMadeTable(t))
            name = printName(t.getTable().getFullSQLTableName());
        String alias = t.getAliasName() != null ? t.getAliasName() : (isMadeTable(t) ? t.getName() : null);
        return "TABLE: " + name + (alias != null ? " " + printName(alias) : "");
    }

    /**
     * A dotted name as printed in a tree, without the double quotes of its parts.
     */
    static String printName(String name)
    {
        // Each part of the name is undelimited and rejoined with dots, e.g. quoted parts s and T
        // print as s.T.
        String[] parts = StringFunc.divideId(name);
        StringBuilder sb = new StringBuilder();
        for (String p : parts)
            sb.append(sb.length() > 0 ? "." : "").append(StringFunc.undelimitName(p, '"'));
        return sb.toString();
    }

    public Operator buildOperator(Operator[] children, GlobalQuery gq, SubQuery subquery) throws SQLException
    {
        // a subquery in FROM across sources: its rows as this table's
        LQNode root = getSubqueryRoot();
        // Any table other than a subquery reaching the driver throws an SQLException naming the
        // node.
        if (root == null)
            throw new SQLException("Not supported in the driver: " + this);
        return new Rename(Optimizer.buildTree(root, gq), getOutputRelation());
    }
}
