/*
 * Runs once per global query: optimize records every field used, then rewrites the tree from the
 * root. Each subtree that setDatabase assigns to one source other than PELVELIN_DBREF is replaced
 * by pushDown with a result scan over a new LocalQuery, trimmed to the recorded fields. A
 * PELVELIN_DBREF subtree first has its conditions moved down by pushConditions, then is split so
 * its inputs and subqueries are optimized in turn, and last has its cached relations cleared.
 * buildTree then turns the rewritten tree into operators, stopping at each result scan.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Relation;
import unity.jdbc.UnityStatement;
import unity.operators.Operator;
import unity.operators.ResultSetScan;

/**
 * Decides what each source runs: a subtree that one source can run becomes a local query, scanned
 * by an LQResultScanNode that keeps the subtree as its child. Across sources, each source gets its
 * own conditions and only the columns needed; the rest runs in the driver's operators.
 */
public class Optimizer
{
    private GlobalQuery gq;
    private boolean debug;
    private UnityStatement stmt;
    // the fields that the query uses anywhere
    private ArrayList<GQFieldRef> needed;

    public Optimizer(GlobalQuery gq, boolean debug, UnityStatement stmt)
    {
        this.gq = gq;
        this.debug = debug;
        this.stmt = stmt;
    }

    public GlobalQuery optimize() throws SQLException
    {
        LQTree tree = gq.getLogicalQueryTree();
        // Local queries start empty on each call; pushDown appends to this list in the order
        // subtrees are pushed.
        gq.setLocalQueries(new ArrayList<LocalQuery>());
        needed = new ArrayList<GQFieldRef>();
        // Fields are recorded before any rewrite, so a column used only above a pushed subtree
        // stays in its projection.
        collectFields(tree.getRoot());
        tree.setRoot(optimize(tree.getRoot()));

        if (debug) {
            System.out.println("Optimized query tree:");
            tree.print();
        }
        return gq;
    }

    /**
     * The tree with each largest subtree that one source runs pushed down; the rest stays for
     * the driver.
     */
    private LQNode optimize(LQNode root) throws SQLException
    {
        GQDatabaseRef ref = root.setDatabase(null, false);
        // A non-null answer other than PELVELIN_DBREF means one source runs the whole subtree.
        if (ref != null && ref != GQDatabaseRef.PELVELIN_DBREF) {
            return pushDown(root, ref);
        }
        if (ref != null) {
            pushConditions(root);
            // Database marks are worked out again because pushConditions added and removed
            // selections.
            root.setDatabase(null, false);
        }
        split(root);
        // Relations are cleared after splitting so they are rebuilt from the new inputs, such as
        // result scans and trimmed projections.
        resetRelations(root);
        return root;
    }

    /**
     * Pushes down the inputs of a node that the driver runs, and optimizes the subqueries in its
     * expressions and FROM.
     */
    private void split(LQNode node) throws SQLException
    {
        if (node.getType() == 6) {     // table: a subquery in FROM across sources
            LQTree sub = ((SubQuery) ((LQTableNode) node).getTableRef().getReference()).getLogicalQueryTree();
            sub.setRoot(optimize(sub.getRoot()));
            return;
        }
        for (int i = 0; i < node.getNumChildren(); i++) {
            LQNode c = node.getChild(i);
            GQDatabaseRef d = c.getDatabase();
            // A child that one source runs is replaced in place by its scan; any other child is
            // split in turn.
            if (d != null && d != GQDatabaseRef.PELVELIN_DBREF) {
                node.setChild(i, pushDown(c, d));
            } else {
                split(c);
            }
        }
        for (LQNode part : node.getParts()) {
            // Parts that are not children are the node's expressions and conditions, searched only
            // for subqueries.
            if (part != null && !node.children.contains(part)) {
                subqueries(part);
            }
        }
    }

    /**
     * Optimizes the subqueries of an expression that the driver evaluates: they run first, unless
     * they refer to the outer query.
     */
    private void subqueries(LQNode e) throws SQLException
    {
        if (e.getType() == 17) {    // subquery
            SubQuery sq = (SubQuery) e.getContent();
            // Only uncorrelated subqueries are optimized as separate trees; a correlated one stops
            // the query.
            if (sq.isCorrelated()) {
                throw new SQLException("A correlated subquery across sources is not supported: " + e.getParent());
            }
            sq.getLogicalQueryTree().setRoot(optimize(sq.getLogicalQueryTree().getRoot()));
            return;
        }
        for (LQNode part : e.getParts()) {
            if (part != null) {
                subqueries(part);
            }
        }
    }

    /**
     * Replaces a subtree that one source runs with a scan of its local query; tables, selections,
     * joins and products give only the columns that the query uses.
     */
    private LQNode pushDown(LQNode node, GQDatabaseRef ref)
    {
        int t = node.getType();
        if (t == 6 || t == 2 || t == 3 || t == 201) {   // table, selection, join, product
            Relation r = node.getOutputRelation();
            LQProjNode p = new LQProjNode();
            for (int i = 0; i < r.getNumAttributes(); i++) {
                GQFieldRef f = r.getAttribute(i).getReference();
                // A column is kept when recorded as needed; if none is kept by the last column,
                // that column is kept so the projection is never empty. E.g. of three columns with
                // only the second used, the projection keeps the second; with none used, only the
                // third.
                if (f != null && (isNeeded(f) || (i == r.getNumAttributes() - 1 && p.getExpressions().isEmpty()))) {
                    p.addExpression(new LQExprNode(100, f));
                }
            }
            // The projection is added only when it drops columns, and is marked for the same
            // source so it is part of the local query.
            if (p.getExpressions().size() < r.getNumAttributes() && !p.getExpressions().isEmpty()) {
                p.addChild(node);
                p.setDatabase(ref, false);
                node = p;
            }
        }
        LocalQuery lq = new LocalQuery(node, ref);
        gq.addLocalQuery(lq);
        LQResultScanNode scan = new LQResultScanNode(new ResultSetScan(lq, node.getOutputRelation()), node.getOutputRelation());
        // The scan keeps the pushed subtree as its child for its SQL, but buildTree and
        // resetRelations stop at type 24 and never go below it.
        scan.addChild(node);
        return scan;
    }

    private boolean isNeeded(GQFieldRef f)
    {
        for (GQFieldRef n : needed) {
            // Matching by identity or by the same field of the same table reference lets a copied
            // field reference count as used.
            if (n == f || (n.getField() == f.getField() && n.getTable() == f.getTable())) {
                return true;
            }
        }
        return false;
    }

    private void collectFields(LQNode n)
    {
        if (n.getType() == 100) {   // field
            needed.add((GQFieldRef) n.getContent());
        }
        for (LQNode part : n.getParts()) {
            if (part != null) {
                collectFields(part);
            }
        }
    }

    /**
     * Moves each AND-part of a WHERE selection, and of an inner join's ON condition, down to the
     * input that holds all its tables, below joins that the driver runs and where an outer join
     * allows it; a part that one source runs leaves a selection that its source cannot.
     */
    private void pushConditions(LQNode n)
    {
        for (int i = 0; i < n.getNumChildren(); i++) {
            LQNode c = n.getChild(i);
            if (c.getType() == 2 && c.getChild(0).getType() != 5) {     // selection, not HAVING
                LQSelNode s = (LQSelNode) c;
                LQNode in = s.getChild(0);
                ArrayList<LQCondNode> keep = new ArrayList<LQCondNode>(), own = new ArrayList<LQCondNode>();
                // Each AND part is first placed under a join that the driver runs; failing that,
                // it either goes to a new selection for the input's own source or stays here.
                for (LQCondNode k : LQCondNode.conjuncts(s.getCondition())) {
                    HashSet<GQTableRef> ts = tables(k, in);
                    if (ts != null && place(k, ts, in)) {
                        continue;
                    }
                    GQDatabaseRef d = k.getDatabase();
                    // A part is the input's own only when the input is no join, this selection is
                    // PELVELIN_DBREF, and the part's database is the input's single source.
                    boolean mine = !isJoin(in) && s.getDatabase() == GQDatabaseRef.PELVELIN_DBREF
                            && d != null && d.equals(in.getDatabase()) && d != GQDatabaseRef.PELVELIN_DBREF;
                    (mine ? own : keep).add(k);
                }
                if (!own.isEmpty()) {
                    LQSelNode o = new LQSelNode(LQCondNode.and(own));
                    s.setChild(0, o);
                    o.addChild(in);
                }
                if (keep.isEmpty()) {
                    // With every part moved the selection is removed, and c follows so the
                    // recursion continues from its old input.
                    n.setChild(i, s.getChild(0));
                    c = s.getChild(0);
                } else {
                    s.setCondition(LQCondNode.and(keep));
                }
            }
            if (c.getType() == 3 && c.getDatabase() == GQDatabaseRef.PELVELIN_DBREF) {   // join across sources
                LQJoinNode j = (LQJoinNode) c;
                String jt = j.getJoinType();
                ArrayList<LQCondNode> parts = LQCondNode.conjuncts(j.getCondition()), keep = new ArrayList<LQCondNode>();
                for (int k = 0; k < parts.size(); k++) {
                    HashSet<GQTableRef> ts = tables(parts.get(k), j);
                    // The last part is kept when nothing else was, so the ON condition is never
                    // empty. In ON, a LEFT join may filter only its right input and a RIGHT join
                    // only its left, since the other side's rows must all remain; place uses the
                    // opposite sides for WHERE. E.g. in an inner join, ON a.x = b.x AND a.y = 1
                    // keeps the first part and sinks a.y = 1 to the input holding a.
                    boolean last = k == parts.size() - 1 && keep.isEmpty();
                    if (last || ts == null || !((jt.startsWith("INNER") || jt.startsWith("RIGHT")) && sink(parts.get(k), ts, j, 0)
                            || (jt.startsWith("INNER") || jt.startsWith("LEFT")) && sink(parts.get(k), ts, j, 1))) {
                        keep.add(parts.get(k));
                    }
                }
                if (keep.size() < parts.size()) {
                    j.setCondition(LQCondNode.and(keep));
                }
            }
            pushConditions(c);
        }
    }

    private static boolean isJoin(LQNode n)
    {
        return n.getType() == 3 || n.getType() == 201;     // join, product
    }

    /**
     * Places a WHERE condition below a join or product n that the driver runs, as low as it goes;
     * false when no input that the join type keeps whole holds all its tables.
     */
    private boolean place(LQCondNode k, HashSet<GQTableRef> ts, LQNode n)
    {
        if (!isJoin(n) || n.getDatabase() != GQDatabaseRef.PELVELIN_DBREF) {
            return false;
        }
        // A product has no join type and is treated as INNER, so either input may take the part.
        String jt = n.getType() == 3 ? ((LQJoinNode) n).getJoinType() : "INNER";
        return (jt.startsWith("INNER") || jt.startsWith("LEFT")) && sink(k, ts, n, 0)
                || (jt.startsWith("INNER") || jt.startsWith("RIGHT")) && sink(k, ts, n, 1);
    }

    private boolean sink(LQCondNode k, HashSet<GQTableRef> ts, LQNode n, int side)
    {
        LQNode c = n.getChild(side);
        HashSet<GQTableRef> in = new HashSet<GQTableRef>();
        tablesOf(c, in);
        if (!in.containsAll(ts)) {
            return false;
        }
        // The part goes further down into a nested driver join when it can; otherwise a new
        // selection wraps this input.
        if (!place(k, ts, c)) {
            LQSelNode s = new LQSelNode(k);
            n.setChild(side, s);
            s.addChild(c);
        }
        return true;
    }

    private static void tablesOf(LQNode n, HashSet<GQTableRef> tables)
    {
        if (n.getType() == 6) {     // table
            tables.add(((LQTableNode) n).getTableRef());
        }
        for (int i = 0; i < n.getNumChildren(); i++) {
            tablesOf(n.getChild(i), tables);
        }
    }

    /**
     * The tables below n whose fields a condition uses; null when it uses none or a name that is
     * no table's field.
     */
    private static HashSet<GQTableRef> tables(LQCondNode k, LQNode n)
    {
        HashSet<GQTableRef> in = new HashSet<GQTableRef>(), used = new HashSet<GQTableRef>();
        tablesOf(n, in);
        if (!fieldTables(k, used)) {
            return null;
        }
        // Tables not below n are dropped, so a part using a and a table c that is not below n is
        // placed by a alone.
        used.retainAll(in);
        return used.isEmpty() ? null : used;
    }

    private static boolean fieldTables(LQNode n, HashSet<GQTableRef> tables)
    {
        if (n.getType() == 100) {   // field
            GQTableRef t = ((GQFieldRef) n.getContent()).getTable();
            if (t == null) {
                return false;
            }
            tables.add(t);
        }
        for (LQNode part : n.getParts()) {
            if (part != null && !fieldTables(part, tables)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Drops the output relations that the driver's nodes computed before their inputs changed.
     */
    private static void resetRelations(LQNode n)
    {
        // Result scans and leaves keep their relations; a scan's columns come from its local
        // query.
        if (n.getType() == 24 || n.getNumChildren() == 0) {     // result scan
            return;
        }
        for (int i = 0; i < n.getNumChildren(); i++) {
            resetRelations(n.getChild(i));
        }
        n.setOutputRelation(null);
    }

    /**
     * Builds the operators of a subtree that the driver runs (a query's or a subquery's); a result
     * scan's child is the subtree that its source runs.
     */
    public static Operator buildTree(LQNode node, GlobalQuery gq) throws SQLException
    {
        // A result scan gets no child operators, since its rows come through its ResultSetScan.
        int n = node.getType() == 24 ? 0 : node.getNumChildren();    // result scan
        Operator[] children = new Operator[n];
        for (int i = 0; i < n; i++) {
            children[i] = buildTree(node.getChild(i), gq);
        }
        // Every node receives the global query's first subquery as its subquery argument.
        Operator op = node.buildOperator(children, gq, gq.getSubQueries().get(0));
        node.setOperator(op);
        return op;
    }
}
