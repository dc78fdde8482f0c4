package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import unity.annotation.SourceField;
import unity.annotation.SourceKey;
import unity.operators.Operator;

/**
 * a node in a local query tree representing an update operation
 */
public class LQUpdateNode extends LQNode implements Cloneable
{
    private static final long serialVersionUID = 1;
    private LQCondNode cond_op;

    private GQTableRef t;

    private ArrayList<LQExprNode> fields;
    private ArrayList<LQExprNode> vals;

    private GlobalQuery nestedQuery;
    private String subquery;
    
    //primary key information 
    private int numPKFields;
    /**
     * pkfields and numPKFields are only filled by buildSQ.
     */
    private ArrayList<String> pkfields;

    public LQUpdateNode()
    {
        super();
        type = 21;
        cond_op = null;

        fields = new ArrayList<>();
        vals = new ArrayList<>();
        nestedQuery = null;
    }

    public Object getField(int i) { return fields.get(i); }
    public int getNumFields() { return fields.size(); }
    public Object getValue(int i) { return vals.get(i); }
    public String getPKField(int i) { return pkfields.get(i); }
    public int getPKFields() { return this.numPKFields; }
    public String getSubqueryString() { return this.subquery; }

    /**
     * if this update operation is associated with a nested query (a semijoin)
     * we can set that here
     */
    public void setNestedQuery(GlobalQuery _q) { nestedQuery = _q; }

    public void addSet(LQExprNode field, LQExprNode val)
    {
        // fields and vals stay parallel; index i of each forms one SET pair.
        fields.add(field);
        vals.add(val);
    }

    /**
     * build the subquery that retrieves the primary keys + new values 
     * of the columns that this update sets.
     */
    public void buildSQ(GlobalUpdate gup)
    {
        
        // Both the target table and the condition must be set before this runs.
        StringBuffer subq = new StringBuffer(200);
        subq.append("SELECT ");
        
        // acquire the primary key columns
        SourceKey sk = t.getTable().getPrimaryKey(); 
        String qualifier = t.getLocalFieldName();
        // A table with no primary key, or an empty one, has all its columns used as the key.
        boolean makepk = (sk == null || sk.getFields().size() == 0);
        // use the primary key of the table, and if it doesn't have one,
        // choose all the columns as primary key
        if (makepk) {
            Iterator eitr = t.getTable().fieldIterator();
            int i = 0;
            pkfields = new ArrayList<>();
            while (eitr.hasNext()) {
                SourceField sf = (SourceField) eitr.next(); 

                // Each key column is prefixed by the local field name and followed by ", ", so the
                // new values come after the key columns.
                subq.append(qualifier + '.' + sf.getColumnName());
                subq.append(", ");
                //add the pk field
                pkfields.add(sf.getColumnName());
                i++;
            
            }
            // numPKFields always equals the size of pkfields.
            numPKFields = i;

        }
        else {
            pkfields = new ArrayList<>();
            ArrayList<SourceField> keyColumns = sk.getFields();
            for (int i = 0; i < keyColumns.size(); ++i) {
                SourceField sf = keyColumns.get(i);

                subq.append(qualifier + '.' + sf.getColumnName());
                subq.append(", ");
                //add the pk field
                pkfields.add(sf.getColumnName());

            }
            numPKFields = keyColumns.size();
        }
        
        //append the fields
        if (fields.size() > 0)
            subq.append(vals.get(0).generateSQL() + " as S0 ");
        // New values are aliased S0, S1, ... in addSet order. For example, keys a, b and two
        // values give "SELECT p.a, p.b, v0 as S0 , v1 as S1".
        for (int i = 1; i < fields.size(); i++) {
            subq.append(", ");	
            subq.append(vals.get(i).generateSQL() + " as S" + i);
        }
        
        //append the from 
        subq.append(" FROM ");
        subq.append(t.getParentDB().getName() + '.' + t.getLocalName());
        // Every other table ref of the plan is comma-joined into FROM. The target is skipped by
        // identity, so it appears only once and first.
        Iterator<Map.Entry<String, GQTableRef>> itr = gup.getPlan().getTableRefs().entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, GQTableRef> me = itr.next();
            GQTableRef tr = me.getValue();
            if (tr == t) continue; 
            
            subq.append(", " + tr.getParentDB().getName() + '.' + tr.getLocalName());
        }
        
        //where the condition  
        subq.append(" WHERE " + cond_op.generateSQL() + ';');
        
        // Once this is set, generateSQL returns only the statement prefix instead of the full
        // UPDATE.
        this.subquery = subq.toString();
    }


    /**
     * get the condition of this update operation (in the WHERE clause)
     * @return LQCondNode the root of any condition that may be present
     */
    public LQCondNode getCondition() { return cond_op; }
    public void setCondition(LQCondNode _c) { cond_op = _c; }

    /**
     * return the top part of an SQL statement representing this update.
     * the rest of the statement is to be attached at the end
     */
    public String generateSQL()
    {
        // if no subquery was built, the full update statement is returned
        if (this.subquery == null)
            return toString();

        StringBuffer sb = new StringBuffer(100);
        sb.append("UPDATE ");

        // The table name is empty when no table is set; an alias follows after a space.
        String tablename = "";
        if (t != null) {
            tablename = t.getTable().getSQLTableNameWithSchema();
            if (t.getAliasName() != null) {
                tablename += ' ' + t.getAliasName();
            }
        }
        sb.append(tablename);

        //append what the update is
        sb.append(" SET ");
        return sb.toString();
    }

    /**
     * get a string representation of this node as a full UPDATE statement
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer(100);
        sb.append("UPDATE ");

        String tablename = "";
        if (t != null) {
            tablename = t.getTable().getSQLTableNameWithSchema();
            if (t.getAliasName() != null) {
                tablename += ' ' + t.getAliasName();
            }
        }
        sb.append(tablename);
        
        if (fields.size() > 0) {    
            sb.append(" SET ");
            sb.append(fields.get(0).generateSQL());
            sb.append(" = ");
            sb.append(vals.get(0).generateSQL());
        }

        for (int i = 1; i < fields.size(); i++) {
            sb.append(", ");
            sb.append(fields.get(i).generateSQL());
            sb.append(" = ");
            sb.append(vals.get(i).generateSQL());
        }

        if (cond_op != null)
            sb.append(" WHERE " + cond_op.generateSQL());

        return sb.toString();
    }

    /**
     * Local data updates are handled by the local databases. We don't have 
     * to build an operator here!
     */
    public Operator buildOperator(Operator[] children, GlobalQuery gq,
            SubQuery subquery) throws SQLException
    {
        return null;
    }

    /**
     * the database references in the condition of this update operation.
     */
    public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef splittable, boolean bypassnulls)
    {
        // With no condition, the result is an empty set of database references.
        if (cond_op != null)
           return cond_op.getDatabaseRefs(splittable, bypassnulls);
        else return new HashSet<>();
    }    

    /**
     * set the global table (entity) that alias variables in this update
     * reference
     */
    public void setTable(GQTableRef _t) { t = _t; }

    /**
     * get the global table (entity) that alias variables in this update
     * reference
     */
    public GQTableRef getTable() { return t; }

    /**
     * the cost of an update is not estimated and is set to zero
     */
    public void computeCost()
    {
        setCost(0);
    }
}

//end class LQUpdateNode
