/*
 * Parses one SQL query against the global schema, converts its logical query tree into a
 * ServiceNow query, runs it and wraps the resulting relation in a result set, after which rows are
 * pulled one at a time through next. execute must run before next, because next reads the operator
 * that execute stores. The parsed GlobalQuery is kept in a field so the caller can reuse it when
 * ServiceNow execution fails.
 */
package snow.conn;

import java.sql.ResultSet;
import java.sql.SQLException;

import snow.jdbc.SNowResultSet;
import snow.jdbc.SNowStatement;
import snow.query.SNowBuilder;
import snow.query.SNowQuery;

import unity.annotation.GlobalSchema;
import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;
import unity.operators.Operator;
import unity.parser.GlobalParser;
import unity.query.GlobalQuery;
import unity.query.LQTree;

public class SNowExecutor 
{
	private boolean resultSetComplete;
	private Operator op;
	private Relation relation;
	private int statementId;
	private String url;
	private GlobalQuery gq;
	
	public SNowExecutor(String url, int id)
	{
		this.statementId = id;
		this.url = url;
	}
	
	public ResultSet execute(String query, int type, SNowStatement st,
			GlobalSchema schema, ServerConnection conn) throws SQLException
	{
		query += ";";
		GlobalParser parser = new GlobalParser(false, true);
		// The parsed query is stored before any later step can throw, so getGlobalQuery still
		// returns it if building or running the ServiceNow query fails.
		gq = parser.parse(query, schema);
		LQTree lqt = gq.getLogicalQueryTree();
		if (UnityDriver.DEBUG) {
			System.out.println("Logical query tree: \n");			
			lqt.print();
		}
		
		SNowBuilder builder = new SNowBuilder(this.url, lqt.getRoot());
		
		SNowQuery q = builder.toQuery();
		
		// The statement receives the built query before it runs.
		st.setQuery(q);
		
		if (UnityDriver.DEBUG) {
			System.out.println("ServiceNow query executed: " + q.toString());
		}
		
		op = q.run();
		
		relation = q.getRelation();
    
		// The table data is scrollable for any result set type other than TYPE_FORWARD_ONLY.
		TableData td = new TableData(conn,type != ResultSet.TYPE_FORWARD_ONLY,this.statementId);
		td.setRelation(relation);
    
		return new SNowResultSet(td,relation,type,st);
	}
	
	public boolean next(Tuple tuple) throws SQLException
	{
		if (resultSetComplete) {
			return false;
		}
		
		try {
			if (op.next(tuple)) {
				return true;
			}
			// The flag latches the end, so later calls return false without calling the operator
			// again.
			resultSetComplete = true;
			return false;
		} catch (Exception e) {
			// Any exception from the operator, checked or not, reaches the caller as an
			// SQLException.
			throw new SQLException(e);
		}
		
	}
	
	public GlobalQuery getGlobalQuery()
	{
		return gq;
	}
	
}
