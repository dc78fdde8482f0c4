/*
 * Holds the plan for an update or delete aimed at one annotated source database and renders its
 * SQL from the root of the plan's logical query tree. Callers set the plan and target database,
 * may add global queries as subqueries, then call checkGlobalQuery to decide whether the statement
 * reaches other databases. Parameters bind by writing typed values into the tree nodes that their
 * "?n" field references point to.
 */
package unity.query;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.annotation.AnnotatedSourceDatabase;
import unity.engine.Attribute;

public class GlobalUpdate
{
	private AnnotatedSourceDatabase targetDB;
	private SubQuery queryPlan;
	
	// For multi-database queries (updates with global subqueries)
	private boolean hasGlobalSubQuery = false;
	private ArrayList<GlobalQuery> subqueries = null;
	
	private int type;
	private String statement;
	
	public void setPlan(SubQuery plan)
	{
		queryPlan = plan;
	}
	
	public SubQuery getPlan()
	{
		return queryPlan;
	}
	
	public String generateBaseSQL()
	{
		return queryPlan.getLogicalQueryTree().getRoot().generateSQL();
	}
	
	/**
	 * A delete root yields its subquery SQL, an update root yields its condition's SQL, and any
	 * other root yields an empty string.
	 */
	public String generateConditionSQL()
	{
		LQNode node = queryPlan.getLogicalQueryTree().getRoot();

		if (node instanceof LQDeleteNode) {
			return ((LQDeleteNode)node).generateSubQuerySQL();
		} else if (node instanceof LQUpdateNode) {
			return ((LQUpdateNode)node).getCondition().generateSQL();
		}

		return "";
	}
	
	public void setDatabase(AnnotatedSourceDatabase db)
	{
		targetDB = db;
	}
	
	public AnnotatedSourceDatabase getDatabase()
	{
		return targetDB;
	}
	
	/**
	 * Requires at least one earlier addSubQuery call, since the list stays null until then; only
	 * the first query is returned.
	 */
	public GlobalQuery getSubQuery()
	{
		return subqueries.get(0);
	}
	
	/**
	 * Unlike generateBaseSQL, this tolerates an unset plan by returning an empty string.
	 */
	public String getSqlStmt()
	{
		if (queryPlan == null) {
			return "";
		}
		
		return queryPlan.getLogicalQueryTree().getRoot().generateSQL();
	}
	
	public boolean hasGlobalSubQuery()
	{
		return hasGlobalSubQuery;
	}
	
	public void setHasGlobalSubQuery(boolean value)
	{
		hasGlobalSubQuery = value;
	}
	
	public void addSubQuery(GlobalQuery query)
	{
		if (subqueries == null) {
			subqueries = new ArrayList<GlobalQuery>();
		}
		
		subqueries.add(query);
	}
	
	public void checkGlobalQuery()
	{
		if (subqueries == null || subqueries.size() == 0) {
			hasGlobalSubQuery = false;
			return;
		}
		
		// Check database sources on the subquery
		ArrayList<GQDatabaseRef> refs = subqueries.get(0).getAllDBRefs();
		if (refs.size() == 1) {
			if (refs.get(0).getDatabase() == targetDB) {
				return;
			}
		}
		
		hasGlobalSubQuery = true;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public String getStatement()
	{
		return statement;
	}
	
	public void setStatement(String stmt)
	{
		this.statement = stmt;
	}
	
	public void setParameter(int index, int type, Object value)
		throws SQLException
	{
		LQNode node = null;
		
		GQFieldRef fref = queryPlan.getFieldRef("?" + index);
		if (fref == null) {
			throw new SQLException("Invalid parameter index specified: " + index);
		}
		
		node = (LQNode)fref.getReference();
		// Numeric types are parsed from the value's string form, so "42" with INTEGER stores
		// Integer 42; other types store the value object unchanged.
		if (value == null) {
			node.setContent(null);
		} else {
			if (Attribute.isNumberType(type)) {
				if (type == Types.INTEGER) {
					node.setContent(Integer.parseInt(value.toString()));
				} else if (type == Types.BIGINT) {
					node.setContent(Long.parseLong(value.toString()));
				} else if (type == Types.DOUBLE || type == Types.FLOAT) {
					node.setContent(Double.parseDouble(value.toString()));
				} else {
					node.setContent(value);
				}
			} else {
				node.setContent(value);
			}
		}
	}
}
