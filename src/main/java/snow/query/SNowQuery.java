/*
 * Holds one getRecords request, with its URL and ordered parameters, plus the table relation and
 * projection needed to shape the answer. run sends the request through
 * ServerConnection.getRecords. For each projected expression it then works out either the column's
 * position in the table relation or that the expression must be evaluated. It builds the output
 * relation from this and returns an operator that maps the fetched rows to it. setTableRelation
 * and setProjection must be called before run.
 */
package snow.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import snow.conn.ServerConnection;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.operators.Operator;
import unity.query.GQFieldRef;
import unity.query.LQExprNode;
import unity.query.LQProjNode;

/**
 * A getRecords request on one ServiceNow table: its SOAP URL and the parameters that SNowBuilder
 * sets (__encoded_query, __order_by, __limit, ...). run() sends it and scans the returned rows.
 */
public class SNowQuery {

    private String url;
    /**
     * Insertion order is kept, so getQueryString lists the parameters in the order they were set.
     */
    private LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
    /** The table's columns that the request returns, in table order. */
    private Relation tableRelation;
    /** The output: the projected columns in the order the query lists them. */
    private Relation relation;
    private LQProjNode projection;

    public SNowQuery(String url) {
        this.url = url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public void setProjection(LQProjNode projection) {
        this.projection = projection;
    }

    public void setTableRelation(Relation r) {
        this.tableRelation = r;
    }

    public Relation getRelation() {
        return relation;
    }

    public void setRelation(Relation r) {
        this.relation = r;
    }

    /**
     * Sends the request and returns an operator over its rows, with the columns in projection
     * order; getRelation then gives their relation.
     */
    public Operator run() throws SQLException {
        final ArrayList<Tuple> rows = ServerConnection.getRecords(url,
            (String) tableRelation.getProperty("name"), parameters, tableRelation);
        // A null answer means the request failed; the message carries the URL and parameters.
        if (rows == null)
            throw new SQLException("ServiceNow request failed: " + this);

        // Position in the table relation of each projected column
        ArrayList exprs = projection.getExpressions();
        final int[] positions = new int[exprs.size()];
        Relation out = new Relation();
        for (int i = 0; i < exprs.size(); i++) {
            LQExprNode expr = (LQExprNode) exprs.get(i);
            String label = null;
            if (expr.getType() == 103) {     // alias
                label = expr.getContent().toString();
                expr = (LQExprNode) expr.getChild(0);
            }
            // -1 for a constant, evaluated in each row
            positions[i] = expr.getType() == 100 ? tableRelation.getAttributeIndex((GQFieldRef) expr.getContent()) : -1;
            // Only a node of type 100, whose content is a GQFieldRef, is looked up in the table
            // and takes its attribute from there; any other expression takes its own through
            // toAttribute, and an alias replaces only the name. Example: SELECT name AS n, 1 over
            // a table (sys_id, name) gives positions [1, -1] and the columns n and the constant's
            // attribute.
            Attribute a = positions[i] < 0 ? expr.toAttribute() : tableRelation.getAttribute(positions[i]);
            out.addAttribute(new Attribute(label != null ? label : a.getName(), a.getType(), a.getLength(), a.getReference()));
        }
        out.setProperty("name", tableRelation.getProperty("name"));
        // The relation is replaced on every run, so getRelation reflects the last run.
        this.relation = out;

        return new Operator() {
            // The operator walks the rows once; after the last row, next keeps returning false.
            private int next = 0;

            public boolean next(Tuple t) throws SQLException {
                if (next >= rows.size())
                    return false;
                Tuple row = rows.get(next++);
                for (int i = 0; i < positions.length; i++)
                    t.setObject(i, positions[i] < 0 ? ((LQExprNode) exprs.get(i)).evaluate(row, tableRelation) : row.getObject(positions[i]));
                return true;
            }

            public Relation getOutputRelation() {
                // This reads the query's relation field at call time, so a later setRelation
                // changes what the operator reports.
                return relation;
            }
        };
    }

    public String getQueryString() {
        return "getRecords " + url + " " + parameters;
    }

    @Override
    public String toString() {
        return getQueryString();
    }
}
