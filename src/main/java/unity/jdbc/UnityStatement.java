package unity.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import unity.engine.Tuple;
import unity.generic.jdbc.StatementImpl;
import unity.operators.Operator;
import unity.parser.GlobalParser;
import unity.query.GlobalQuery;
import unity.query.LQNode;
import unity.query.LocalQuery;
import unity.query.Optimizer;
import unity.query.QueryThread;

/**
 * A statement on a UnityConnection: a query is parsed, optimized, its local queries run on their
 * sources in parallel and the rest through the operators; the rows come back as a LocalResultSet.
 */
public class UnityStatement extends StatementImpl {

	protected UnityConnection uconn;

	public UnityStatement(UnityConnection conn, int resultSetType, int resultSetConcurrency) {
		super(conn, null, resultSetType, resultSetConcurrency);
		this.uconn = conn;
	}

	/**
	 * Parses and validates the query against the connection's global schema, optionally optimizing it.
	 */
	public GlobalQuery parseQuery(String sql, boolean optimize) throws SQLException {
		GlobalParser parser = new GlobalParser(false, true);
		GlobalQuery gq = parser.parse(sql, uconn.getGlobalSchema());
		gq.setQueryString(sql);
		if (optimize) {
			gq = new Optimizer(gq, UnityDriver.DEBUG, this).optimize();
		}
		return gq;
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		LocalResultSet rs = uconn.getCachedResult(sql);
		if (rs != null) {
			return setResults(rs);
		}
		return executeQuery(parseQuery(sql, true));
	}

	public ResultSet executeQuery(GlobalQuery gq) throws SQLException {
		return executeQuery(gq, gq.getQueryString());
	}

	/**
	 * Runs the query unless the cache holds a result under key.
	 */
	protected ResultSet executeQuery(GlobalQuery gq, String key) throws SQLException {
		if (_results != null) {
			_results.close();
		}
		_results = null;
		LocalResultSet rs = uconn.getCachedResult(key);
		if (rs == null) {
			rs = run(gq);
			uconn.cacheResult(key, rs);
		}
		return setResults(rs);
	}

	private ResultSet setResults(LocalResultSet rs) {
		_results = rs;
		queryActive = true;
		updateCount = -1;
		return rs;
	}

	private LocalResultSet run(GlobalQuery gq) throws SQLException {
		gq.setConnection(uconn);
		ArrayList<LocalQuery> lqs = gq.getLocalQueries();
		ArrayList<Thread> threads = new ArrayList<Thread>();
		for (LocalQuery lq : lqs) {
			Thread t = new Thread(new QueryThread(lq, gq));
			t.start();
			threads.add(t);
		}
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		Operator op = null;
		try {
			for (Thread t : threads) {
				t.join();
			}
			op = buildOperator(gq.getLogicalQueryTree().getRoot(), gq);
			gq.setExecutionTree(op);
			op.init();
			Tuple t = new Tuple(op.getOutputRelation());
			while ((_maxRows <= 0 || rows.size() < _maxRows) && op.next(t)) {
				// Trial: a result past the limit is refused.
				if (UnityDriver.isTrial() && rows.size() >= UnityDriver.getMaxResults()) {
					if (UnityDriver.NO_TRIAL_EXCEPTION) {
						break;
					}
					throw new SQLException("Trial version is limited to " + UnityDriver.getMaxResults() + " rows in a result.");
				}
				rows.add(new ArrayList<Object>(Arrays.asList(t.getValues())));
			}
		} catch (InterruptedException e) {
			throw new SQLException(e);
		} finally {
			if (op != null) {
				op.close();
			}
			for (LocalQuery lq : lqs) {
				lq.close();
			}
		}
		return new LocalResultSet(rows, op.getOutputRelation());
	}

	/**
	 * Builds the operator of a node over its children's; a result scan's child is the subtree that
	 * its source runs.
	 */
	private Operator buildOperator(LQNode node, GlobalQuery gq) throws SQLException {
		int n = node.getType() == 24 ? 0 : node.getNumChildren(); // result scan
		Operator[] children = new Operator[n];
		for (int i = 0; i < n; i++) {
			children[i] = buildOperator(node.getChild(i), gq);
		}
		Operator op = node.buildOperator(children, gq, gq.getSubQueries().get(0));
		node.setOperator(op);
		return op;
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		throw new UnsupportedOperationException("not yet: issue F");
	}
}
