/*
 * Base class of every node in a logical query tree. It holds the type code, tree links, content
 * and reference, a cached output relation, statistics, the assigned database and the built
 * operator. Subclasses supply getParts, addOwnRefs, getOperationName and generateSQL. setDatabase
 * walks the parts bottom-up to decide which source can run each subtree, asking DatabaseMapping
 * whether each operation is supported. generateSelectSQL and generatePig flatten a chain of
 * single-child operators into one statement, with fromSQL writing what lies below the chain. SQL
 * is written in the dialect that getTargetDatabase finds from the databases setDatabase assigned;
 * before setDatabase runs it finds none and the common mapping applies.
 */
package unity.query;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Relation;
import unity.mapping.DatabaseMapping;
import unity.operators.Operator;

/**
 * A node of a logical query tree: an operation (types 1 to 201) or an expression or condition
 * (types 100 and up). Relational nodes take their inputs as children and keep their expressions
 * apart; expression nodes take their operands as children.
 */
public abstract class LQNode implements LQTreeConstants, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Codes below 100, plus 201 for product, are relational operations; the other codes are
     * expressions and conditions.
     */
    protected int type;
    /**
     * Set by addChild, setChild and the subclasses' setters; getTargetDatabase climbs along it.
     */
    public LQNode parent;
    protected Object content;
    protected Object reference;
    protected Relation outputRelation;
    protected double cost;
    protected long rows;
    protected ArrayList<LQNode> children = new ArrayList<>();
    /**
     * Assigned by setDatabase; PELVELIN_DBREF marks a subtree that no single source runs.
     */
    protected GQDatabaseRef database;
    /**
     * Transient, so built operators are never serialized with the tree.
     */
    protected transient Operator operator;

    /**
     * Numbers derived tables PT0, PT1 and so on across all trees, so no two aliases repeat within
     * one statement.
     */
    private static int derivedCount = 0;

    public void addChild(LQNode child)
    {
        children.add(child);
        // Null children are kept as placeholders; only non-null ones are linked back.
        if (child != null)
            child.parent = this;
    }

    public LQNode getChild() { return children.isEmpty() ? null : children.get(0); }

    /**
     * An index at or past the end gives null instead of throwing, which the chain walks rely on to
     * stop.
     */
    public LQNode getChild(int i) { return i < children.size() ? children.get(i) : null; }

    public int getNumChildren() { return children.size(); }

    public void setChild(int i, LQNode child)
    {
        children.set(i, child);
        if (child != null)
            child.parent = this;
    }

    public LQNode getParent() { return parent; }

    public void setParent(LQNode parent) { this.parent = parent; }

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }

    public Object getContent() { return content; }

    public void setContent(Object content) { this.content = content; }

    public Object getReference() { return reference; }

    public void setReference(Object reference) { this.reference = reference; }

    public GQDatabaseRef getDatabase() { return database; }

    /**
     * The nodes besides the children that this node's SQL is made of: expressions, conditions,
     * the tree of a subquery.
     */
    protected ArrayList<LQNode> getParts()
    {
        // Returns the children list itself, not a copy; subclasses that add parts build a new
        // list.
        return children;
    }

    /**
     * Adds the databases that this node refers to itself (a table's, a field's).
     */
    protected void addOwnRefs(HashSet<GQDatabaseRef> refs)
    {
    }

    /**
     * Sets and returns the database of this subtree: with ref given, that one; else its one
     * source, PELVELIN_DBREF when it spans sources or uses an operation that its source's
     * mapping does not support, or null when it refers to no source (constants). Parts with no
     * source never decide it; bypassNulls is handed on to the parts.
     */
    public GQDatabaseRef setDatabase(GQDatabaseRef ref, boolean bypassNulls)
    {
        // A given ref is set on this node only; its parts keep whatever databases they already
        // had.
        if (ref != null) {
            database = ref;
            return ref;
        }
        HashSet<GQDatabaseRef> refs = new HashSet<>();
        for (LQNode part : getParts()) {
            if (part == null)
                continue;
            // Parts that have no parent link are adopted by this node, so later climbs from them
            // reach it.
            if (part.parent == null && part != this)
                part.parent = this;
            GQDatabaseRef d = part.setDatabase(null, bypassNulls);
            if (d != null)
                refs.add(d);
        }
        addOwnRefs(refs);
        // For example, a join of tables on sources A and B gives {A, B}, so the join is
        // PELVELIN_DBREF; if both tables are on A, the result is A, but only when A's mapping
        // supports JOIN.
        if (refs.isEmpty())
            database = null;
        else if (refs.size() > 1 || refs.contains(GQDatabaseRef.PELVELIN_DBREF))
            database = GQDatabaseRef.PELVELIN_DBREF;
        else {
            database = refs.iterator().next();
            if (!isSupportedBy(database))
                database = GQDatabaseRef.PELVELIN_DBREF;
        }
        return database;
    }

    /**
     * Whether the source can run this node's own operation.
     */
    protected boolean isSupportedBy(GQDatabaseRef db)
    {
        String op = getOperationName();
        // Only a result of exactly 1 counts as supported, and a null operation name leaves nothing
        // to check.
        return op == null || DatabaseMapping.isSupported(op, db, null) == 1;
    }

    /**
     * The name of this node's operation in the mappings' supported operations (null for none).
     */
    protected String getOperationName()
    {
        switch (type) {
            case 1:     // projection
                return "SELECT";
            case 3:     // join
                return "JOIN";
            case 4:     // order by
                return "ORDER BY";
            case 5:     // group by
                return "GROUP BY";
            case 7:     // union
                return "UNION";
            case 8:     // intersect
                return "INTERSECT";
            case 9:     // except
                return "EXCEPT";
            case 16:    // distinct
                return "DISTINCT";
            case 201:   // product
                return "PRODUCT";
            default:
                return null;
        }
    }

    /**
     * The databases of this subtree: a node whose database is set and is not splittable gives
     * that one; else its own references and its parts' are collected. With bypassNulls false, a
     * part with no source adds null.
     */
    public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef splittable, boolean bypassNulls)
    {
        HashSet<GQDatabaseRef> refs = new HashSet<>();
        // A subtree already placed on one source stops the recursion; passing PELVELIN_DBREF as
        // splittable makes the walk look inside subtrees that span several sources.
        if (database != null && !database.equals(splittable)) {
            refs.add(database);
            return refs;
        }
        addOwnRefs(refs);
        for (LQNode part : getParts()) {
            if (part != null)
                refs.addAll(part.getDatabaseRefs(splittable, bypassNulls));
        }
        // With bypassNulls false a subtree of constants reports {null}; with true, null is removed
        // even when parts added it, so the set can end up empty.
        if (refs.isEmpty() && !bypassNulls)
            refs.add(null);
        if (bypassNulls)
            refs.remove(null);
        return refs;
    }

    /**
     * The database that this node's SQL is written for: its own or the nearest ancestor's that
     * is one source (null gives the common mapping).
     */
    protected GQDatabaseRef getTargetDatabase()
    {
        for (LQNode n = this; n != null; n = n.parent) {
            // Ancestors that span several sources are skipped, so the SQL of a piece pushed to a
            // source uses the dialect of the nearest single source.
            if (n.database != null && n.database != GQDatabaseRef.PELVELIN_DBREF)
                return n.database;
        }
        return null;
    }

    /**
     * The subtree as one SQL statement in its source's dialect.
     */
    public abstract String generateSQL();

    /**
     * This relational subtree as Pig Latin statements, the last of which assigns R: as in
     * generateSelectSQL, the chain of limit, order by, distinct, projection and selections over
     * one table; r holds the data folder as its "folder" property. What Pig is not given throws.
     */
    public String generatePig(Relation r)
    {
        // Unlike generateSelectSQL, the order of these nodes is not checked: when a kind repeats,
        // the deepest node is kept, while all selections are collected.
        LQNode n = this, limit = null, order = null, proj = null;
        boolean distinct = false;
        ArrayList<LQCondNode> where = new ArrayList<>();
        // The walk follows first children down to a table (type 6), and any other node type
        // throws.
        for (; n != null && n.type != 6; n = n.getChild(0)) {     // table
            switch (n.type) {
                case 18: limit = n; break;          // limit
                case 4: order = n; break;           // order by
                case 16: distinct = true; break;    // distinct
                case 1: proj = n; break;            // projection
                case 2: where.add(((LQSelNode) n).getCondition()); break;    // selection
                default: throw new UnsupportedOperationException(n.toString());
            }
        }
        if (n == null)
            throw new UnsupportedOperationException(toString());
        // The table's own Pig comes first and sets R; every later step reassigns R.
        StringBuilder sb = new StringBuilder(n.generatePig(r));
        // Filters, generated columns and sort keys are all written against the table's relation,
        // not against the projected one.
        Relation in = n.getOutputRelation();
        for (LQCondNode c : where)
            sb.append("R = FILTER R BY ").append(c.generatePig(in)).append(";\n");
        ArrayList<String> cols = new ArrayList<>();
        if (proj != null) {
            for (LQExprNode e : ((LQProjNode) proj).getExpressions())
                cols.add(e.generatePig(in));
            sb.append("R = FOREACH R GENERATE ").append(String.join(", ", cols)).append(";\n");
        }
        if (distinct)
            sb.append("R = DISTINCT R;\n");
        if (order != null) {
            // Pig orders by columns of the projected rows
            LQOrderByNode o = (LQOrderByNode) order;
            sb.append("R = ORDER R BY ");
            for (int i = 0; i < o.getOrderNumChildren(); i++) {
                String key = o.getOrderChild(i).generatePig(in);
                // After a projection, a sort key must match the text of a generated column and is
                // written by its position, so a key generated as the second column gives $1.
                if (proj != null && !cols.contains(key))
                    throw new UnsupportedOperationException("ORDER BY " + o.getOrderChild(i) + " that is not selected");
                sb.append(i > 0 ? ", " : "").append(proj != null ? "$" + cols.indexOf(key) : key).append(' ').append(o.getDirection(i));
            }
            sb.append(";\n");
        }
        if (limit != null) {
            // Pig's LIMIT takes only a count, so an offset cannot be expressed and throws.
            if (((LQLimitNode) limit).hasOffset())
                throw new UnsupportedOperationException("OFFSET");
            sb.append("R = LIMIT R ").append(((LQLimitNode) limit).getCount()).append(";\n");
        }
        return sb.toString();
    }

    /**
     * This relational subtree as one SELECT statement: the chain of limit, distinct, projection,
     * order by, having, group by and selections down to the FROM part. A node out of that order
     * starts a derived table.
     */
    public String generateSelectSQL()
    {
        LQNode n = this, limit = null, order = null, proj = null, having = null, group = null;
        boolean distinct = false;
        ArrayList<LQCondNode> where = new ArrayList<>();
        // Stages must rise as the walk goes down: limit 1, distinct 2, projection 3, order by 4,
        // having 5, group by 6 and where 7.
        int stage = 0;
        walk:
        while (n != null) {
            int s;
            switch (n.type) {
                case 18: s = 1; break;     // limit
                case 16: s = 2; break;     // distinct
                case 1: s = 3; break;      // projection
                case 4: s = 4; break;      // order by
                case 2:                    // selection: HAVING over a group by, else WHERE
                    // A selection directly above a group by becomes HAVING; any other selection
                    // becomes WHERE.
                    s = (n.getChild(0) != null && n.getChild(0).type == 5) ? 5 : 7;
                    break;
                case 5: s = 6; break;      // group by
                // Any other type, such as a table, join, product or union, ends the walk and is
                // handed to fromSQL.
                default: break walk;
            }
            // A lower stage, or a repeat of any stage except WHERE, ends the chain, and the rest
            // becomes a derived table: in a projection over a projection over a table, the walk
            // stops at the second projection.
            if (s < stage || (s == stage && s != 7))
                break;
            stage = s;
            switch (s) {
                case 1: limit = n; break;
                case 2: distinct = true; break;
                case 3: proj = n; break;
                case 4: order = n; break;
                case 5: having = n; break;
                case 6: group = n; break;
                default: where.add(((LQSelNode) n).getCondition());
            }
            n = n.getChild(0);
        }

        // FROM first: it delimits the table aliases that the column names then use
        String from = n == null ? "" : n.fromSQL(where);
        StringBuilder sb = new StringBuilder(200);
        sb.append("SELECT ");
        if (distinct)
            sb.append("DISTINCT ");
        sb.append(proj == null ? "*" : ((LQProjNode) proj).generateList());
        // An empty FROM, from a chain ending in null or in a row node, leaves the clause out.
        if (from.length() > 0)
            sb.append(" FROM ").append(from);
        if (!where.isEmpty()) {
            sb.append(" WHERE ");
            for (int i = 0; i < where.size(); i++) {
                if (i > 0)
                    sb.append(" AND ");
                // When there are several conditions each is parenthesized, so an OR inside one
                // stays within it.
                sb.append(where.size() > 1 ? "(" + where.get(i).generateSQL() + ")" : where.get(i).generateSQL());
            }
        }
        if (group != null)
            sb.append(((LQGroupByNode) group).generateClause());
        if (having != null)
            sb.append(" HAVING ").append(((LQSelNode) having).getCondition().generateSQL());
        if (order != null)
            sb.append(" ORDER BY ").append(((LQOrderByNode) order).generateList());
        if (limit != null)
            sb.append(((LQLimitNode) limit).generateClause());
        return sb.toString();
    }

    /**
     * This node as an item of a FROM clause. Conditions met below inner joins and products are
     * added to where; anything that is no table, join or product becomes a derived table.
     */
    protected String fromSQL(ArrayList<LQCondNode> where)
    {
        // Both sides share the where list, so selections under either side of a product move up
        // into the outer WHERE.
        if (type == 201)    // product
            return getChild(0).fromSQL(where) + " CROSS JOIN " + getChild(1).fromSQL(where);
        // With a null list, as under an outer join, the selection falls through to become a
        // derived table.
        if (type == 2 && where != null) {    // selection
            where.add(((LQSelNode) this).getCondition());
            return getChild(0).fromSQL(where);
        }
        // A row node adds no FROM item.
        if (this instanceof LQRowNode)
            return "";
        // The #AS# mapping text for the target database goes between the subquery and its alias,
        // and an empty mapping is replaced by a space, giving "(SELECT ...) PT0".
        return "(" + statementSQL(this) + ")" + DatabaseMapping.getMappingText("#AS#", getTargetDatabase(), null)
                .replaceAll("^$", " ") + "PT" + (derivedCount++);
    }

    public Operator buildOperator(Operator[] children, GlobalQuery gq, SubQuery subquery) throws SQLException
    {
        // Node types with no operator of their own stop building with an SQLException that names
        // the node.
        throw new SQLException("Not supported in the driver: " + this);
    }

    /**
     * Builds the operators of the subqueries in this node's expressions and conditions.
     */
    protected void buildSubqueries(GlobalQuery gq) throws SQLException
    {
        // Relational nodes skip their children, which receive operators as the tree is built;
        // expression nodes recurse into their operand children.
        boolean relational = type < 100 || type == 201;     // product
        for (LQNode part : getParts()) {
            if (part == null || (relational && children.contains(part)))
                continue;
            // A subquery node (type 17) gets an operator built by Optimizer.buildTree from the
            // root of its own logical tree; other parts are searched further.
            if (part.type == 17)    // subquery
                part.setOperator(Optimizer.buildTree(((SubQuery) part.content).getLogicalQueryTree().getRoot(), gq));
            else
                part.buildSubqueries(gq);
        }
    }

    public Operator getOperator() { return operator; }

    public void setOperator(Operator op) { operator = op; }

    /**
     * The relation of this node's output, computed on the first call when not set: by default
     * the children's relations one after another.
     */
    public Relation getOutputRelation()
    {
        if (outputRelation == null) {
            // Merges the children's attributes in child order; subclasses that produce their own
            // columns override this method.
            Relation r = new Relation();
            for (LQNode c : children)
                r.mergeRelation(c.getOutputRelation());
            outputRelation = r;
        }
        return outputRelation;
    }

    public void setOutputRelation(Relation r) { outputRelation = r; }

    public int numTuples()
    {
        // A leaf reports its rows estimate cast to int; any other node passes on its first child's
        // count.
        return children.isEmpty() ? (int) rows : getChild(0).numTuples();
    }

    public int tupleSize()
    {
        int size = 0;
        for (int i = 0; i < getOutputRelation().getNumAttributes(); i++)
            size += Math.max(getOutputRelation().getAttribute(i).getLength(), 8);
        return size;
    }

    public long getRows() { return rows; }

    public void setCost(double cost) { this.cost = cost; }

    /**
     * A subtree as one statement (a product's generateSQL gives none).
     */
    protected static String statementSQL(LQNode n)
    {
        // A product node is turned into a full SELECT through generateSelectSQL, while every other
        // node uses its own generateSQL.
        return n.type == 201 ? n.generateSelectSQL() : n.generateSQL();
    }
}
