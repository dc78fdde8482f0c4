/*
 * Translates a chain of logical query nodes into a SNowQuery for a single table on a server.
 * processNode walks the chain from the root, records the outermost projection on the way down, and
 * then builds each node after its child. The table reference at the bottom is therefore handled
 * first, and it sets the URL and the table that the projection later reads. Equality filters,
 * ordering and row limits become named parameters on the query. The projection becomes a relation
 * plus a list of excluded columns, and any node kind, operator or shape the builder cannot express
 * raises SQLException.
 */
package snow.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.LQCondNode;
import unity.query.LQDupElimNode;
import unity.query.LQExprNode;
import unity.query.LQGroupByNode;
import unity.query.LQLimitNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProjNode;
import unity.query.LQSelNode;
import unity.util.StringFunc;

/**
 * SNowBuilder builds a SNowQuery from a LQNode tree.  The query
 * is built from parts of the LQNode tree.
 */
public class SNowBuilder {

    /**
     * Root of the node chain that processNode starts from.
     */
    private LQNode startNode;
    /**
     * Table taken from the table reference node by buildFrom; buildProjection reads it, so the
     * table reference must be built first.
     */
    private SourceTable table;

    /**
     * Outermost projection, the first one met while descending; only this one is translated.
     */
    private LQProjNode firstProj = null;
    /**
     * Set by the first table reference so that a second one is rejected.
     */
    private boolean fromSeen;
    private String serverURL;

    public SNowBuilder(String serverURL, LQNode startNode) {
        this.startNode = startNode;
        this.serverURL = serverURL;
    }

    /**
     * Convert the logical query into a SNowQuery
     * @return SNowQuery that represents the query
     * @throws java.sql.SQLException
     */
    public SNowQuery toQuery() throws SQLException {
        SNowQuery query = new SNowQuery("");
        processNode(query, startNode);
        return query;
    }

    /**
     * Handles one node and, recursively, its child; at most one child is allowed, so joins and
     * other branching shapes are rejected.
     */
    public void processNode(SNowQuery query, LQNode node) throws SQLException {
        if (node != null) {
            switch(node.getType()) {
				case 1:		// projection
					// Recorded before recursing, so a projection nearer the root wins over any
					// nested below it.
					if (firstProj == null)
						firstProj = (LQProjNode)node;
					break;
			}

            if (node.getNumChildren() > 1) {
                throw new SQLException("Too many children found at node " + node.toString());
            }

            // Children are built before their parent, so the table reference at the leaf sets
            // table and the URL before any projection or filter above it runs.
            if (node.getNumChildren() > 0) {
                processNode(query, node.getChild());
            }

            switch (node.getType()) {
                case 16:	// duplicate elimination
                    buildDistinct((LQDupElimNode) node, query);
                    break;

                case 5:		// group by
                    buildGroupBy((LQGroupByNode) node, query);
                    break;

                case 18:	// limit
                    buildLimit((LQLimitNode) node, query);
                    break;

                case 4:		// order by
                    buildOrderBy((LQOrderByNode) node, query);
                    break;

                case 1:		// projection
                    buildProjection((LQProjNode) node, query);
                    break;

                case 2:		// selection
                    buildSelection((LQSelNode) node, query);
                    break;

                case 6:		// table references
                case 100:
                    buildFrom(node, query);
                    break;

                // Any node kind not listed above ends translation with an error.
                default :
                    throw new SQLException("Unable to process query operation.  Operation not supported by driver: " + node );
            }
        }
    }

	/**
	 * Only the outermost projection is applied; nested ones return at once.
	 */
	private void buildProjection(LQProjNode node, SNowQuery query) throws SQLException {
		//TODO: Does this need to be handled any more then it is???
		//TODO: How do we deal with this in the SNow query given the fixed format of output?
		if (node != firstProj)
			return;

		query.setProjection(node);

		// Projected field names are keyed by their last dotted part so they can be matched against
		// the table's column names.
		ArrayList exprs = node.getExpressions();
		HashMap<String,LQExprNode> includedCols = new HashMap<>();
		LQExprNode expr;

		for (int z = 0; z < exprs.size(); z++) {
			expr = (LQExprNode)exprs.get(z);
			// An alias is unwrapped so that its underlying expression is the one checked.
			if (expr.getType() == 103)		// alias
				expr = (LQExprNode)expr.getChild(0);
			if (expr.getType() != 100 && expr.getDatabase() != null)	// an expression over fields
				throw new SQLException("Expressions in projection are not supported.");
			if (expr.getType() != 100)		// a constant: SNowQuery adds it to each row
				continue;

			// A qualified name is keyed by its last part: a reference split into t and name is
			// stored as name.
			String[] parts = StringFunc.divideId(expr.toString());
			String topName = parts[0];
			if (parts.length > 1)
				topName = parts[parts.length-1];

			// A star marks the projection as selecting all and stops the loop, so includedCols
			// keeps only the names seen before it.
			if (topName.equals("*")) {
				node.setSelectAll(true);
				break;
			}

			includedCols.put(topName, expr);
		}

		// Columns of the table that are not projected are sent as an exclusion list
		Iterator iterator = table.fieldIterator();
		// Matched columns fill attrs in the table's field order, not the projection order; attrs
		// is sized by the projection's expression count.
		int fieldCounter = 0;
		Attribute[] attrs = new Attribute[exprs.size()];
		StringBuilder excludeCols = new StringBuilder();
		while (iterator.hasNext()) {
			SourceField col = (SourceField)iterator.next();
			String sourceCol = col.getColumnName();
			// A column matches either by its bare name or by that name wrapped in double quotes,
			// which covers delimited identifiers in the projection.
			LQExprNode projectedExpr = includedCols.get(sourceCol);
			if (projectedExpr == null)
				projectedExpr = includedCols.get(StringFunc.delimitName(sourceCol, '"'));

			// For example, with table columns a, b and c and only a projected, the exclusion list
			// becomes b,c.
			if (projectedExpr == null) {
				if (excludeCols.length() > 0)
					excludeCols.append(",");
				excludeCols.append(sourceCol);

			} else {
				GQFieldRef field = (GQFieldRef)projectedExpr.getContent();
				attrs[fieldCounter++] = new Attribute(sourceCol,col.getDataType(),0,field);
			}
		}

		// The same relation, named after the source table, is stored as both the table relation
		// and the query relation.
		Relation r = new Relation(attrs);
		query.setTableRelation(r);
		r.setProperty("name", table.getTableName());
		query.setRelation(r);

		node.getChild(0).setOutputRelation(r);  //TODO: Is this really correct?  OutputRelation might be expected to be a super set.  Can't say.

		// The exclusion parameter is set only when at least one column is left out, so a
		// projection that covers every column sends none.
		if (excludeCols.length() > 0)
			query.setParameter("__exclude_columns", excludeCols.toString());
	}

    /**
     * Only conjunctions are accepted: each side of an AND is handled in turn, and every leaf
     * condition is appended to the same encoded query, while OR, NOT and XOR are refused.
     */
    private void buildCondition(LQCondNode node, SNowQuery query) throws SQLException {
        switch (node.getType()) {
            case 111:	// AND
                LQCondNode leftCond = (LQCondNode) node.getChild(0);
                LQCondNode rightCond = (LQCondNode) node.getChild(1);

                // Process the left and right side of the AND
                buildCondition(leftCond, query);
                buildCondition(rightCond, query);
                break;

            case 110:	// OR
                throw new SQLException("WHERE filters with OR are not supported.");

            case 112:	// NOT
                throw new SQLException("WHERE filters with NOT are not supported.");

            case 118:	// XOR
                throw new SQLException("WHERE filters with XOR are not supported.");

            default:
                buildExpression(node, query);
                break;
        }

    }

    /**
     * Accepts only a comparison node with the '=' operator where one side is a field reference and
     * the other is a constant of the listed kinds; every other operator or shape throws.
     */
    private void buildExpression(LQCondNode node, SNowQuery query) throws SQLException {
        if (node.getType() == 114) {
            String expression;
            LQNode colRefNode = node.getChild(0);
            LQNode inRefNode = node.getChild(1);
            String opType = (String)node.getContent();

            if (opType.equals("=")) {
                int colRefType = colRefNode.getType();
                int inRefType = inRefNode.getType();
                String inRefContent = null;
                // field reference compared to a constant
                if (colRefType == 100 &&
						(inRefType == 127 ||
						 inRefType == 101 ||
						 inRefType == 104 ||
						 inRefType == 105 ||
						 inRefType == 107 ||
						 inRefType == 140 ||
						 inRefType == 141 ||
						 inRefType == 142)) {
					// For these kinds the value comes from getReference rather than getContent.
					if (inRefType == 140 || inRefType == 141 || inRefType == 142)
						inRefContent = (String)inRefNode.getReference();
					else
						inRefContent = inRefNode.getContent().toString();
					// A caret in the value is doubled, as the encoded query reads "^^" as a literal "^".
					expression = colRefNode.getContent() + "=" + StringFunc.removeQuotes(inRefContent).replace("^", "^^");

                // constant compared to a field reference
                } else if (inRefType == 100 &&
						(colRefType == 127 ||
						 colRefType == 101 ||
						 colRefType == 104 ||
						 colRefType == 105 ||
						 colRefType == 107 ||
						 colRefType == 140 ||
						 colRefType == 141 ||
						 colRefType == 142)) {
					if (colRefType == 140 || colRefType == 141 || colRefType == 142)
						inRefContent = (String)colRefNode.getReference();
					else
						inRefContent = colRefNode.getContent().toString();
					// In this mirror case the field is on the right, but the output still puts the
					// field first, so constant 5 = field x gives x=5.
					expression = inRefNode.getContent() + "=" + StringFunc.removeQuotes(inRefContent).replace("^", "^^");

                } else {
                    throw new SQLException("Expression not supported: " + node.toString());
                }

                //process expression
				String q = query.getParameter("__encoded_query");
				// Conditions are joined with '^': a first condition a=1 becomes the whole
				// parameter, and a second b=2 turns it into a=1^b=2.
				String encQuery = expression;
				if (q != null)
					encQuery = q + "^" + expression;
				query.setParameter("__encoded_query", encQuery);

            } else if (opType.equals(">") ||
                       opType.equals("<") ||
					   opType.equals("!=") ||
					   opType.equals("<>") ||
                       opType.equals("<=") ||
                       opType.equals(">=")) {
                throw new SQLException("Operator " + opType + " is not supported.");

            } else {
                throw new SQLException("Operator " + opType + " is not supported.");
            }

        } else {
            throw new SQLException("Condition not supported: " + node.toString());
        }
    }

    private void buildSelection(LQSelNode node, SNowQuery query) throws SQLException {
        LQCondNode condition = node.getCondition();
        buildCondition(condition, query);
    }

    private void buildGroupBy(LQGroupByNode node, SNowQuery query) throws SQLException {
        throw new SQLException("GROUP BY is not currently supported.");
    }

    /**
     * Allows a single sort key that must be a plain field reference; the text form of that field
     * becomes the parameter value.
     */
    private void buildOrderBy(LQOrderByNode node, SNowQuery query) throws SQLException {
        if (node.getOrderNumChildren() > 1) {
            throw new SQLException("ORDER BY only supports sorting on one field.");
        }
        LQNode child = node.getOrderChild(0);
        if (child.getType() != 100) {
            throw new SQLException("ORDER BY only supports sorting on one field with no expressions.");
        }

        GQFieldRef field = (GQFieldRef)child.getContent();
        String col = field.toString();
		// Any direction other than exactly DESC is treated as ascending.
		if (node.getDirection(0).equals("DESC"))
			query.setParameter("__order_by_desc", col);
		else
			query.setParameter("__order_by", col);
    }

    private void buildFrom(LQNode node, SNowQuery query) throws SQLException {
        if (fromSeen)
            throw new SQLException("Two tables were received. The driver only supports single table queries.");

        fromSeen = true;

        GQTableRef tableRef = (GQTableRef) node.getContent();
        SourceTable table = tableRef.getTable();
		String tableId = table.getTableName();
		query.setURL("https://" + serverURL + "/" + tableId + ".do?SOAP");
		this.table = tableRef.getTable();
    }

    private void buildLimit(LQLimitNode node, SNowQuery query) throws SQLException {
        // With an offset, the range is sent as first and last row: start 10 with count 5 gives 10
        // and 15.
        if (node.hasOffset()) {
			int offset = node.getStart();
			int num = node.getCount();
			query.setParameter("__first_row", "" + offset);
			query.setParameter("__last_row", "" + (offset + num));
		} else {
            //top or limit is needed.
			query.setParameter("__limit", "" + node.getCount());
        }
    }

    private void buildDistinct(LQDupElimNode node, SNowQuery query) throws SQLException {
        throw new SQLException("DISTINCT is not currently supported.");
    }

    public String toQueryString() throws SQLException {
        return toQuery().toString();
    }

    @Override
    public String toString() {
        // Any failure while building is printed and an empty string is returned, so toString never
        // throws.
        try {
            return toQueryString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
