/*
 * Turns one validated SELECT parse tree into a logical query tree, stacking operators from the
 * bottom up: FROM items joined left to right, leftover WHERE conjuncts as a selection, then
 * grouping, HAVING, ORDER BY, projection and duplicate elimination. WHERE is split into conjuncts
 * before FROM is built, so combine can move each conjunct that links two product sides into an
 * inner join and drop it from the list. BuildExpressionNode and buildConditionNode build
 * expressions recursively and reuse one canonical GQFieldRef per table field. Every join node made
 * is recorded in joins and handed to the tree; subqueries get their own builder.
 */
package unity.parser;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import unity.annotation.GlobalSchema;
import unity.annotation.SourceField;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.LQCondNode;
import unity.query.LQDupElimNode;
import unity.query.LQExprNode;
import unity.query.LQGroupByNode;
import unity.query.LQIntervalExpr;
import unity.query.LQJoinNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProductNode;
import unity.query.LQProjNode;
import unity.query.LQRowNode;
import unity.query.LQSelNode;
import unity.query.LQTableNode;
import unity.query.LQTree;
import unity.query.SubQuery;
import unity.util.StringFunc;

/**
 * Builds the logical query tree of one validated SELECT: the FROM tables joined into products and
 * joins (a WHERE condition between two sides of a product makes it a join), then the selection,
 * grouping with its aggregates, HAVING, ORDER BY, projection and DISTINCT, from the bottom up.
 * The validater has set the field and table references on the parse nodes.
 */
public class LQTreeBuilder {
    /**
     * The query being built: its table refs feed SELECT * and its first table ref marks SET
     * columns.
     */
    private SubQuery query;
    private GlobalSchema gs;
    /**
     * Every join node this builder creates, whether from ON or from WHERE conjuncts; BuildLQTree
     * hands this same list to the tree.
     */
    private ArrayList<LQJoinNode> joins = new ArrayList<>();

    public LQTreeBuilder()
    {
    }

    public LQTreeBuilder(SubQuery query, GlobalSchema gs)
    {
        this.query = query;
        this.gs = gs;
    }

    /**
     * Reads the clauses off container, builds each one and stacks them with over, so the last node
     * stacked is the root.
     */
    public LQTree BuildLQTree(SubQuery sq, SimpleNode container, GlobalSchema gs, boolean buildOutputs)
            throws SQLException
    {
        query = sq;
        this.gs = gs;
        HashMap<String, GQFieldRef> refs = sq.getFieldRefs();
        ASTSelect select = null;
        SimpleNode from = null, where = null, group = null, having = null, order = null;
        // Stops at the first set-operator node, so only the clauses before it belong to this
        // query.
        for (int i = 0; i < container.jjtGetNumChildren(); i++) {
            SimpleNode c = child(container, i);
            if (c instanceof ASTSelect)
                select = (ASTSelect) c;
            else if (c instanceof ASTFrom)
                from = c;
            else if (c instanceof ASTWhere)
                where = c;
            else if (c instanceof ASTGroupBy)
                group = c;
            else if (c instanceof ASTHaving)
                having = c;
            else if (c instanceof ASTOrderBy)
                order = c;
            else if (c instanceof ASTUnion || c instanceof ASTIntersect || c instanceof ASTExcept)
                break;
        }

        ArrayList<LQCondNode> conds = new ArrayList<>();
        // Conjuncts are listed first because buildFrom consumes the ones linking two FROM sides;
        // with FROM a, b and WHERE a.x = b.y AND a.z > 1, only a.z > 1 is left here.
        if (where != null)
            conds.addAll(LQCondNode.conjuncts(buildConditionNode(child(where, 0), 2, null, refs)));
        LQNode root = from == null ? new LQRowNode() : buildFrom(from, conds, refs);
        // The selection carries only the conjuncts combine did not move into joins, ANDed back
        // together.
        if (!conds.isEmpty())
            root = over(new LQSelNode(LQCondNode.and(conds)), root);

        LQProjNode proj = new LQProjNode();
        // The projection is built before ORDER BY so buildOrderBy can resolve aliases and
        // positions against its expressions.
        buildProjection(select, proj, refs);
        LQCondNode havingCond = having == null ? null : buildConditionNode(child(having, 0), 2, null, refs);
        LQOrderByNode orderBy = order == null ? null : buildOrderBy(order, proj, refs);

        // Aggregates from SELECT, HAVING and ORDER BY are gathered once each, so SELECT COUNT(x)
        // ... HAVING COUNT(x) > 1 gives a single COUNT(x).
        ArrayList<LQExprNode> aggregates = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (LQExprNode e : proj.getExpressions())
            findAggregates(e, aggregates, seen);
        if (havingCond != null)
            findAggregates(havingCond, aggregates, seen);
        for (int i = 0; orderBy != null && i < orderBy.getOrderNumChildren(); i++)
            findAggregates(orderBy.getOrderChild(i), aggregates, seen);
        // A grouping node is made for GROUP BY or for any aggregate; SELECT COUNT(*) FROM t gets
        // one with no group expressions.
        if (group != null || !aggregates.isEmpty()) {
            LQGroupByNode g = new LQGroupByNode();
            for (int i = 0; group != null && i < group.jjtGetNumChildren(); i++)
                g.addGroup(BuildExpressionNode(5, child(group, i), g, refs));
            for (LQExprNode e : aggregates)
                g.addAggregate(e);
            root = over(g, root);
        }
        // HAVING sits above the grouping node, and ORDER BY sits below the projection, which is
        // why order keys are projection expressions rather than aliases.
        if (havingCond != null)
            root = over(new LQSelNode(havingCond), root);
        if (orderBy != null)
            root = over(orderBy, root);
        root = over(proj, root);
        // Duplicate elimination goes on top, above the projection.
        if (select != null && select.getDistinct())
            root = over(new LQDupElimNode(), root);

        LQTree tree = new LQTree(root);
        tree.setJoinList(joins);
        // Called for its effect; the returned relation is dropped, and subqueries pass false.
        if (buildOutputs)
            root.getOutputRelation();
        return tree;
    }

    private static SimpleNode child(Node n, int i)
    {
        return (SimpleNode) n.jjtGetChild(i);
    }

    /**
     * Attaches child under parent and returns parent, so root = over(x, root) stacks x on top of
     * the current tree.
     */
    private static LQNode over(LQNode parent, LQNode child)
    {
        parent.addChild(child);
        return parent;
    }

    /**
     * The comma-separated FROM items as products, left to right.
     */
    private LQNode buildFrom(SimpleNode from, ArrayList<LQCondNode> conds, HashMap<String, GQFieldRef> refs)
            throws SQLException
    {
        // Builds a left-deep tree: FROM a, b, c becomes combine(combine(a, b), c), and each step
        // may take WHERE conjuncts as its join condition.
        LQNode left = null;
        for (int i = 0; i < from.jjtGetNumChildren(); i++) {
            LQNode item = buildFromItem(child(from, i), conds, refs);
            // Items that are neither tables nor joins come back null and are skipped; if none
            // remain, the result is a row node.
            if (item != null)
                left = left == null ? item : combine(left, item, conds);
        }
        return left == null ? new LQRowNode() : left;
    }

    private LQNode buildFromItem(SimpleNode c, ArrayList<LQCondNode> conds, HashMap<String, GQFieldRef> refs)
            throws SQLException
    {
        // An aliased item carries its table ref on its first child, not on the ASTAs node.
        Object ref = c.getReference();
        if (c instanceof ASTAs)
            ref = child(c, 0).getReference();
        if (ref instanceof GQTableRef)
            return new LQTableNode((GQTableRef) ref);
        if (!(c instanceof ASTJoinExpr))
            return null;

        // Join text without the JOIN keyword: "LEFT OUTER JOIN" gives "LEFT OUTER" and "CROSS
        // JOIN" gives "CROSS".
        String type = ((String) c.jjtGetValue()).replace("JOIN", "").trim();
        // Under an outer join conds is withheld, so no WHERE conjunct is moved below it, where it
        // would filter rows before the missing side is padded.
        boolean outer = type.contains("OUTER");
        LQNode left = null, right = null;
        LQCondNode on = null;
        for (int i = 0; i < c.jjtGetNumChildren(); i++) {
            SimpleNode k = child(c, i);
            // ON may sit at any child position; the first other item becomes the left side and the
            // next one the right side.
            if (k instanceof ASTOn)
                on = buildConditionNode(child(k, 0), 3, null, refs);
            else {
                LQNode item = buildFromItem(k, outer ? null : conds, refs);
                if (item != null) {
                    if (left == null)
                        left = item;
                    else
                        right = item;
                }
            }
        }
        // Without ON, or for CROSS, the sides are combined like comma-separated items, so a WHERE
        // conjunct can still make an inner join unless the join is outer.
        if (on == null || type.equals("CROSS"))
            return combine(left, right, outer ? null : conds);
        LQJoinNode join = new LQJoinNode(type, on);
        join.addChild(left);
        join.addChild(right);
        joins.add(join);
        return join;
    }

    /**
     * A product of the two sides, or an inner join on the WHERE conditions that compare them
     * (those are taken out of conds).
     */
    private LQNode combine(LQNode left, LQNode right, ArrayList<LQCondNode> conds)
    {
        // Collects the conjuncts moved into this join; the rest stay in conds for the selection.
        ArrayList<LQCondNode> on = new ArrayList<>();
        if (conds != null) {
            HashSet<GQTableRef> l = new HashSet<>(), r = new HashSet<>();
            tablesOf(left, l);
            tablesOf(right, r);
            // A conjunct moves when its fields touch both sides and no other table: with l={a} and
            // r={b}, a.x = b.y moves, while a.x = 5 and a.x = c.z stay.
            for (Iterator<LQCondNode> it = conds.iterator(); it.hasNext();) {
                LQCondNode c = it.next();
                HashSet<GQTableRef> ct = new HashSet<>();
                // Conjuncts that contain a subquery or a field with no table are never moved.
                if (!fieldTablesOf(c, ct))
                    continue;
                boolean inL = false, inR = false, inside = true;
                for (GQTableRef t : ct) {
                    inL |= l.contains(t);
                    inR |= r.contains(t);
                    inside &= l.contains(t) || r.contains(t);
                }
                if (inL && inR && inside) {
                    on.add(c);
                    // Removing through the iterator keeps later combine calls and the selection
                    // from seeing this conjunct again.
                    it.remove();
                }
            }
        }
        LQNode n;
        // With no linking conjunct the result is a plain product; otherwise the moved conjuncts
        // are ANDed into an inner join, which is also recorded in joins.
        if (on.isEmpty())
            n = new LQProductNode();
        else {
            n = new LQJoinNode("INNER", LQCondNode.and(on));
            joins.add((LQJoinNode) n);
        }
        n.addChild(left);
        n.addChild(right);
        return n;
    }

    /**
     * Gathers every table leaf in the subtree, including those under nested joins and products.
     */
    private static void tablesOf(LQNode n, HashSet<GQTableRef> tables)
    {
        if (n.getType() == 6)     // table
            tables.add((GQTableRef) n.getContent());
        for (int i = 0; i < n.getNumChildren(); i++)
            tablesOf(n.getChild(i), tables);
    }

    /**
     * Collects the tables of the fields in an expression or condition; false when it has a
     * subquery or a name that is no table's field, so it cannot become a join condition.
     */
    private static boolean fieldTablesOf(LQNode n, HashSet<GQTableRef> tables)
    {
        // A node that is neither of these and has no children, such as a literal, adds nothing and
        // returns true, so 1 = 1 yields an empty set and is never moved.
        switch (n.getType()) {
            case 17:    // subquery
                return false;
            case 100: { // field
                GQTableRef t = ((GQFieldRef) n.getContent()).getTable();
                if (t == null)
                    return false;
                tables.add(t);
                return true;
            }
            case 120:   // nested expression
                // A nested expression keeps its inner node as content, not as a child, so that
                // node is followed explicitly.
                return fieldTablesOf((LQNode) n.getContent(), tables);
            default:
                for (int i = 0; i < n.getNumChildren(); i++)
                    if (!fieldTablesOf(n.getChild(i), tables))
                        return false;
                return true;
        }
    }

    /**
     * The SELECT list; * and t.* become the tables' fields.
     */
    private void buildProjection(ASTSelect select, LQProjNode proj, HashMap<String, GQFieldRef> refs)
            throws SQLException
    {
        // Without a SELECT list the projection stays empty.
        if (select == null)
            return;
        if (select.getAll()) {
            proj.setSelectAll(true);
            addAllFields(query.getTableRefs().values(), proj);
            return;
        }
        int n = select.jjtGetNumChildren();
        for (int i = 0; i < n; i++) {
            SimpleNode c = child(select, i);
            // An alias node is consumed together with the expression before it, so on its own it
            // is skipped.
            if (c instanceof ASTAs)
                continue;
            // t.* is recognised by a field ref whose reference is a map of tables; those tables'
            // fields are added in place of one expression.
            if (c instanceof ASTMyID && ((ASTMyID) c).getName().endsWith("*")
                    && c.getReference() instanceof GQFieldRef
                    && ((GQFieldRef) c.getReference()).getReference() instanceof HashMap) {
                @SuppressWarnings("unchecked")
                HashMap<String, GQTableRef> tables = (HashMap<String, GQTableRef>) ((GQFieldRef) c.getReference()).getReference();
                addAllFields(tables.values(), proj);
                continue;
            }
            LQExprNode e = BuildExpressionNode(1, c, proj, refs);
            // An alias wraps the expression in a type-103 node holding the alias name, with the
            // expression as its only child; buildOrderBy unwraps this shape.
            if (i + 1 < n && child(select, i + 1) instanceof ASTAs) {
                LQExprNode alias = new LQExprNode(103, ((ASTMyID) child(child(select, i + 1), 0)).getName());
                alias.addChild(e);
                e = alias;
            }
            proj.addExpression(e);
        }
    }

    private static void addAllFields(Collection<GQTableRef> tables, LQProjNode proj)
    {
        for (GQTableRef t : tables) {
            Iterator<SourceField> it = t.getTable().fieldIterator();
            while (it.hasNext()) {
                SourceField f = it.next();
                // Fields whose "output" property is "false", in any case, are left out; each added
                // field goes through canonical.
                String output = f.getProperty("output");
                if (output != null && output.equalsIgnoreCase("false"))
                    continue;
                proj.addExpression(new LQExprNode(100, canonical(new GQFieldRef(f, f.getColumnName(), t))));
            }
        }
    }

    /**
     * One field reference per table field, kept on its table, so that expressions and the
     * table's output attributes refer to the same one.
     */
    private static GQFieldRef canonical(GQFieldRef f)
    {
        GQTableRef t = f.getTable();
        if (f.getField() == null || t == null)
            return f;
        GQFieldRef c = t.getFieldRef(f.getField());
        // The first reference seen for a field becomes the one stored on its table, and later
        // calls for that field get it back.
        if (c == null) {
            t.addFieldRef(f);
            c = f;
        }
        return c;
    }

    /**
     * ORDER BY expressions; an alias or a position names the projection's expression.
     */
    private LQOrderByNode buildOrderBy(SimpleNode order, LQProjNode proj, HashMap<String, GQFieldRef> refs)
            throws SQLException
    {
        LQOrderByNode o = new LQOrderByNode();
        ArrayList<LQExprNode> exprs = proj.getExpressions();
        int n = order.jjtGetNumChildren();
        for (int i = 0; i < n; i++) {
            SimpleNode c = child(order, i);
            if (c instanceof ASTAscToken || c instanceof ASTDscToken)
                continue;
            // Direction comes from the next sibling: ASC and DESC tokens are skipped as items, and
            // only a following DESC token gives DESC.
            String dir = (i + 1 < n && child(order, i + 1) instanceof ASTDscToken) ? "DESC" : "ASC";
            LQExprNode e = BuildExpressionNode(4, c, o, refs);
            // ORDER BY 2 picks the second SELECT expression (index 1); a position outside 1..size
            // stays an integer literal key.
            if (e.getType() == 104) {     // integer: a position in the SELECT list
                int pos = ((Number) e.getContent()).intValue();
                if (pos >= 1 && pos <= exprs.size())
                    e = exprs.get(pos - 1);
            } else if (e.getType() == 100 && ((GQFieldRef) e.getContent()).getField() == null) {    // alias
                // A field ref with no field is a bare name, matched against alias names by id hash
                // key; when several aliases match, the last one wins.
                String name = ((GQFieldRef) e.getContent()).getName();
                for (LQExprNode p : exprs)
                    if (p.getType() == 103 && StringFunc.idHashKey(new String[] { (String) p.getContent() })
                            .equals(StringFunc.idHashKey(new String[] { name })))
                        e = p;
            }
            // Alias wrappers are removed, so the order key is the same expression node the
            // projection holds.
            if (e.getType() == 103)     // alias
                e = (LQExprNode) e.getChild(0);
            o.addOrder(e, dir);
        }
        return o;
    }

    private static void findAggregates(LQNode n, ArrayList<LQExprNode> aggregates, HashSet<String> seen)
    {
        // The search stops at an aggregate, so nothing inside its arguments is listed separately.
        if (n instanceof LQExprNode && ((LQExprNode) n).isAggregate()) {
            // Keyed by text, so equal aggregates from different clauses are added once and the
            // first node is kept.
            if (seen.add(n.toString()))
                aggregates.add((LQExprNode) n);
            return;
        }
        // A nested expression's inner node is content rather than a child, so it is visited
        // explicitly.
        if (n.getType() == 120)     // nested expression
            findAggregates((LQNode) n.getContent(), aggregates, seen);
        for (int i = 0; i < n.getNumChildren(); i++)
            findAggregates(n.getChild(i), aggregates, seen);
    }

    /**
     * A condition: OR, XOR, AND, NOT or a comparison; a bare value stands for value = TRUE.
     */
    public LQCondNode buildConditionNode(SimpleNode node, int stmtType, LQNode parent,
            HashMap<String, GQFieldRef> fieldRefs) throws SQLException
    {
        LQCondNode c;
        // A logical operator gets one condition child per parse child, built recursively with the
        // same statement type.
        if (node instanceof ASTOr || node instanceof ASTAnd || node instanceof ASTXor || node instanceof ASTNot) {
            if (node instanceof ASTOr)
                c = new LQCondNode(110, "OR");
            else if (node instanceof ASTAnd)
                c = new LQCondNode(111, "AND");
            else if (node instanceof ASTXor)
                c = new LQCondNode(118, "XOR");
            else
                c = new LQCondNode(112, "NOT");
            for (int i = 0; i < node.jjtGetNumChildren(); i++)
                c.addChild(buildConditionNode(child(node, i), stmtType, c, fieldRefs));
        } else if (node instanceof ASTComparison) {
            // A comparison keeps its operator text as content and its operands as expression
            // children.
            c = new LQCondNode(114, node.jjtGetValue());
            for (int i = 0; i < node.jjtGetNumChildren(); i++)
                c.addChild(BuildExpressionNode(stmtType, child(node, i), c, fieldRefs));
        } else {
            // Any other node is a bare value, e.g. WHERE active becomes active = TRUE.
            c = new LQCondNode(114, "=");
            c.addChild(BuildExpressionNode(stmtType, node, c, fieldRefs));
            c.addChild(new LQExprNode(107, Boolean.TRUE));
        }
        // Parent is set directly; callers still attach the node with addChild themselves.
        c.parent = parent;
        return c;
    }

    /**
     * An expression. A parameter's GQFieldRef ("?n") refers to the built node, so setting the
     * parameter sets the node's content.
     */
    public LQExprNode BuildExpressionNode(int stmtType, SimpleNode node, LQNode parent,
            HashMap<String, GQFieldRef> fieldRefs) throws SQLException
    {
        LQExprNode e;
        Object value = node.jjtGetValue();
        if (node instanceof ASTMyID) {
            // A name that resolves to no field ref becomes a plain name expression (type 101) with
            // the text as written.
            String name = ((ASTMyID) node).getName();
            Object ref = node.getReference();
            // When the validater left no reference, the name is looked up in fieldRefs by the id
            // hash key of its dotted parts.
            if (ref == null && fieldRefs != null)
                ref = fieldRefs.get(StringFunc.idHashKey(StringFunc.divideId(name)));
            if (ref instanceof GQFieldRef) {
                // The canonical ref makes every mention of a table field share one GQFieldRef.
                GQFieldRef f = canonical((GQFieldRef) ref);
                // a column of the updated table is written bare in SET
                if (stmtType == 21 && f.getField() != null && f.getTable() == query.getFirstTableRef())
                    e = new LQExprNode(101, f.getField().getSQLColumnName());
                else
                    e = new LQExprNode(100, f);
            } else
                e = new LQExprNode(101, name);
        } else if (node instanceof ASTInteger) {
            // Parsed as long and narrowed when it fits: "10" gives Integer 10 and "3000000000"
            // gives Long; text beyond the long range throws NumberFormatException.
            long v = Long.parseLong((String) value);
            e = new LQExprNode(104, v == (int) v ? (Object) Integer.valueOf((int) v) : (Object) Long.valueOf(v));
        } else if (node instanceof ASTDecimal)
            e = new LQExprNode(105, new BigDecimal((String) value));
        else if (node instanceof ASTString)
            e = new LQExprNode(127, value);
        else if (node instanceof ASTNull)
            e = new LQExprNode(106, null);
        else if (node instanceof ASTBoolean)
            e = new LQExprNode(107, Boolean.valueOf((String) value));
        else if (node instanceof ASTDate || node instanceof ASTTime || node instanceof ASTTimestamp) {
            // Quotes are stripped before parsing; text that valueOf rejects leaves null content,
            // and the original literal is kept as the reference.
            String text = StringFunc.removeQuotes((String) value);
            Object v = null;
            try {
                v = node instanceof ASTDate ? Date.valueOf(text) : node instanceof ASTTime ? Time.valueOf(text)
                        : Timestamp.valueOf(text);
            } catch (IllegalArgumentException ex) {
                // kept as text only
            }
            e = new LQExprNode(node instanceof ASTDate ? 140 : node instanceof ASTTime ? 141 : 142, v);
            e.setReference(value);
        } else if (node instanceof ASTInterval) {
            String text = (String) value;
            // The last space splits the text in two, e.g. "3 DAY" gives "3" and "DAY".
            int sp = text.lastIndexOf(' ');
            e = new LQIntervalExpr(text.substring(0, sp), text.substring(sp + 1));
        } else if (node instanceof ASTParam) {
            e = new LQExprNode(128, null);
            // A parameter the validater did not resolve to a field ref gets no link.
            if (node.getReference() instanceof GQFieldRef) {
                GQFieldRef f = (GQFieldRef) node.getReference();
                f.setReference(e);
                e.setReference(f);
            }
        } else if (node instanceof ASTArithmetic) {
            e = new LQExprNode(121, value);
            for (int i = 0; i < node.jjtGetNumChildren(); i++)
                e.addChild(BuildExpressionNode(stmtType, child(node, i), e, fieldRefs));
        } else if (node instanceof ASTNested) {
            // The inner expression is stored as content, not as a child, which is why
            // findAggregates and fieldTablesOf follow getContent for type 120.
            e = new LQExprNode(120, null);
            LQExprNode inner = BuildExpressionNode(stmtType, child(node, 0), e, fieldRefs);
            e.setContent(inner);
        } else if (node instanceof ASTFunction) {
            e = new LQExprNode(126, ((ASTFunction) node).getName());
            // COUNT(DISTINCT x) gives distinct true, with x as its only child.
            e.setDistinct(((ASTFunction) node).getDistinct());
            for (int i = 0; i < node.jjtGetNumChildren(); i++)
                e.addChild(BuildExpressionNode(stmtType, child(node, i), e, fieldRefs));
        } else if (node instanceof ASTStar)
            e = new LQExprNode(101, "*");
        else if (node instanceof ASTSubquery)
            e = buildSubquery(node);
        else
            throw new SQLException("Expression not supported: " + node);
        e.parent = parent;
        return e;
    }

    /**
     * A subquery in an expression, validated with this query as its parent so that a reference
     * to an outer field marks it correlated.
     */
    private LQExprNode buildSubquery(SimpleNode container) throws SQLException
    {
        // Schema validation is on only when a schema is given.
        PTreeBuilderValidater v = new PTreeBuilderValidater(gs, gs != null);
        v.setProcessAsSubquery(true);
        SubQuery sub = new SubQuery();
        // The parent is set before ParseQuery, so the validater can resolve references to outer
        // fields.
        sub.setParent(query);
        v.ParseQuery(container, sub, true);
        // A fresh builder keeps the subquery's joins out of this query's join list, and outputs
        // are not built for it.
        sub.setLogicalQueryTree(new LQTreeBuilder().BuildLQTree(sub, container, gs, false));
        sub.setParseNodeRoot(container);
        // Type 17 is the case fieldTablesOf refuses, so a condition containing a subquery is never
        // moved into a join.
        return new LQExprNode(17, sub);
    }
}
