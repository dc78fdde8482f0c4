/*
 * Collects what is gathered for one SELECT: its database, table and field references keyed by
 * identifier key, its output fields in order, and a logical query tree whose result scan nodes
 * mark the parts that a single source runs. References come in through the add methods. merge
 * folds another subquery's references into this one, so a set operation sees a single combined
 * set. The getters return the live maps and list, so a change made through them changes this
 * subquery. parent links a nested subquery to the subquery that contains it.
 */
package unity.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import unity.annotation.AnnotatedSourceField;
import unity.parser.SimpleNode;

/**
 * One SELECT of a global query (or the target of an update): the databases, tables and fields it
 * references, keyed by their identifier hash keys, its output fields and its logical query tree.
 * The maps keep insertion order, so the first table is the first one named in FROM.
 */
public class SubQuery implements Serializable {
    private static final long serialVersionUID = 1L;

    private LinkedHashMap<String, GQDatabaseRef> dbRefs = new LinkedHashMap<>();
    private LinkedHashMap<String, GQTableRef> tableRefs = new LinkedHashMap<>();
    private LinkedHashMap<String, GQFieldRef> fieldRefs = new LinkedHashMap<>();
    private ArrayList<GQFieldRef> outputFields = new ArrayList<>();
    private LQTree logicalQueryTree;
    private SubQuery parent;
    private boolean correlated;
    private int outerJoins;      // 0 none, 1 inner joins, 2 outer joins
    private int numParameters;
    /**
     * Transient, so it is left out of the serialized form and is null in a deserialized subquery.
     */
    private transient SimpleNode parseNodeRoot;

    public void addDatabaseRef(String key, GQDatabaseRef ref) { dbRefs.put(key, ref); }

    public void addDatabaseRefs(HashMap<String, GQDatabaseRef> refs)
    {
        // putIfAbsent keeps a reference already stored under the same key, while addDatabaseRef
        // replaces it.
        for (String key : refs.keySet())
            dbRefs.putIfAbsent(key, refs.get(key));
    }

    public GQDatabaseRef getDBRef(String key) { return dbRefs.get(key); }

    public HashMap<String, GQDatabaseRef> getDBRefs() { return dbRefs; }

    public int getNumDBRef() { return dbRefs.size(); }

    public GQDatabaseRef getFirstDatabaseRef()
    {
        // This is the first reference inserted, because a LinkedHashMap iterates in insertion
        // order; an empty map gives null.
        return dbRefs.isEmpty() ? null : dbRefs.values().iterator().next();
    }

    public void addTableRef(String key, GQTableRef ref) { tableRefs.put(key, ref); }

    public GQTableRef getTableRef(String key) { return tableRefs.get(key); }

    public HashMap<String, GQTableRef> getTableRefs() { return tableRefs; }

    public int getNumTableRef() { return tableRefs.size(); }

    public GQTableRef getFirstTableRef()
    {
        return tableRefs.isEmpty() ? null : tableRefs.values().iterator().next();
    }

    /**
     * The table references whose database is the given one, keyed as in this subquery.
     */
    public HashMap<String, GQTableRef> filterTableRefsByDB(GQDatabaseRef db)
    {
        // A LinkedHashMap keeps this subquery's order. db must not be null, since equals is called
        // on it; a table whose parent database is null never matches.
        HashMap<String, GQTableRef> ret = new LinkedHashMap<>();
        for (String key : tableRefs.keySet()) {
            GQTableRef t = tableRefs.get(key);
            if (db.equals(t.getParentDB()))
                ret.put(key, t);
        }
        return ret;
    }

    public void addFieldRef(String key, GQFieldRef ref) { fieldRefs.put(key, ref); }

    public GQFieldRef getFieldRef(String key) { return fieldRefs.get(key); }

    public HashMap<String, GQFieldRef> getFieldRefs() { return fieldRefs; }

    public int getNumFieldRef() { return fieldRefs.size(); }

    public void addOutputFieldRef(GQFieldRef ref) { outputFields.add(ref); }

    public ArrayList<GQFieldRef> getOutputFieldReferences() { return outputFields; }

    public void setOutputFieldReferences(ArrayList<GQFieldRef> refs) { outputFields = refs; }

    /**
     * Of the schema's fields of one name, those whose table this subquery references: gives
     * [number of matches, the table reference, the field] of the last match (null when none).
     */
    public ArrayList<Object> findFieldWithTableRefs(ArrayList<AnnotatedSourceField> fields)
    {
        // The list always has three elements. Tables are matched by identity. Example: one field
        // whose table is referenced twice (two aliases) gives [2, second alias, that field].
        // Fields on tables not referenced here give [0, null, null].
        ArrayList<Object> ret = new ArrayList<>(3);
        int count = 0;
        GQTableRef table = null;
        AnnotatedSourceField found = null;
        if (fields != null) {
            for (AnnotatedSourceField f : fields) {
                for (GQTableRef t : tableRefs.values()) {
                    if (t.getTable() == f.getParentTable()) {
                        count++;
                        table = t;
                        found = f;
                    }
                }
            }
        }
        ret.add(Integer.valueOf(count));
        ret.add(table);
        ret.add(found);
        return ret;
    }

    /**
     * Takes in the references of another subquery (the right side of a set operation that its
     * source runs with this one).
     */
    public void merge(SubQuery other)
    {
        // On a key clash this subquery's reference wins. The other subquery's output fields and
        // tree are not taken.
        addDatabaseRefs(other.dbRefs);
        for (String key : other.tableRefs.keySet())
            tableRefs.putIfAbsent(key, other.tableRefs.get(key));
        for (String key : other.fieldRefs.keySet())
            fieldRefs.putIfAbsent(key, other.fieldRefs.get(key));
        // Parameter counts add up, and the result is correlated if either side is.
        numParameters += other.numParameters;
        correlated |= other.correlated;
        // With the codes of outerJoins, max keeps the strongest join kind: 1 and 2 give 2.
        outerJoins = Math.max(outerJoins, other.outerJoins);
    }

    public LQTree getLogicalQueryTree() { return logicalQueryTree; }

    public void setLogicalQueryTree(LQTree tree) { logicalQueryTree = tree; }

    /**
     * The roots of the parts of this subquery's tree that a source runs (result scan nodes' inputs).
     */
    public ArrayList<LQNode> getLocalQueryNodes()
    {
        ArrayList<LQNode> nodes = new ArrayList<>();
        // With no tree or no root, the result is an empty list.
        if (logicalQueryTree != null && logicalQueryTree.getRoot() != null)
            collectLocal(logicalQueryTree.getRoot(), nodes);
        return nodes;
    }

    private static void collectLocal(LQNode n, ArrayList<LQNode> nodes)
    {
        // Descent stops at a result scan, so nothing under its first child is searched again. A
        // result scan with no children adds nothing.
        if (n.getType() == 24 && n.getNumChildren() > 0) {    // result scan
            nodes.add(n.getChild(0));
            return;
        }
        // Depth-first and left to right, so the nodes come out in the tree's left-to-right order.
        for (int i = 0; i < n.getNumChildren(); i++)
            collectLocal(n.getChild(i), nodes);
    }

    public SubQuery getParent() { return parent; }

    public void setParent(SubQuery parent) { this.parent = parent; }

    public boolean isCorrelated() { return correlated; }

    public void setCorrelated(boolean correlated) { this.correlated = correlated; }

    public int getOuterJoins() { return outerJoins; }

    public void setOuterJoins(int outerJoins) { this.outerJoins = outerJoins; }

    public int getNumParameters() { return numParameters; }

    public void setNumParameters(int n) { numParameters = n; }

    public void setParseNodeRoot(SimpleNode node) { parseNodeRoot = node; }
}
