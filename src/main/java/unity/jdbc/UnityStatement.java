/*
 * Executes SQL on a UnityConnection. A query is parsed and optimized into a GlobalQuery and looked
 * up in the connection's cache. On a miss, its local queries run on their own threads, and the
 * operator tree built over them is read into rows returned as a LocalResultSet and offered to the
 * cache. An update is validated and then does one of three things: it changes the global schema
 * (views), it is sent whole to its one source, or, with a subquery on other sources, it applies
 * parameterised SQL once per subquery row. The last result is held in _results and closed before
 * the next execution.
 */
package unity.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceView;
import unity.engine.Tuple;
import unity.generic.jdbc.StatementImpl;
import unity.operators.Operator;
import unity.parser.GlobalParser;
import unity.parser.PTreeBuilderValidater;
import unity.parser.SimpleNode;
import unity.query.GQFieldRef;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;
import unity.query.LQCreateIndexNode;
import unity.query.LQCreateViewNode;
import unity.query.LQDeleteNode;
import unity.query.LQDropNode;
import unity.query.LQInsertNode;
import unity.query.LQNode;
import unity.query.LQUpdateNode;
import unity.query.LQUpsertNode;
import unity.query.LQTree;
import unity.query.LocalQuery;
import unity.query.Optimizer;
import unity.query.QueryThread;

/**
 * A statement on a UnityConnection: a query is parsed, optimized, its local queries run on their
 * sources in parallel and the rest through the operators; the rows come back as a LocalResultSet.
 * An update runs on its table's source.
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
			// The query returned by the optimizer replaces the parsed one.
			gq = new Optimizer(gq, UnityDriver.DEBUG, this).optimize();
		}
		return gq;
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		// The cache is checked before parsing, so a hit on the raw SQL text skips parsing and
		// optimization.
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
		// Closing the previous result first means a statement holds at most one open result.
		if (_results != null) {
			_results.close();
		}
		_results = null;
		LocalResultSet rs = uconn.getCachedResult(key);
		if (rs == null) {
			rs = run(gq);
			// A result is stored only after a full run; cacheResult ignores it unless the
			// connection is in read/write mode and the key is not null.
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
			// Each local query runs on its own thread so the sources are queried in parallel; the
			// operator tree is built only after all threads have joined.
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
			op = Optimizer.buildTree(gq.getLogicalQueryTree().getRoot(), gq);
			gq.setExecutionTree(op);
			op.init();
			Tuple t = new Tuple(op.getOutputRelation());
			// A _maxRows of zero or less means no limit; otherwise reading stops once _maxRows
			// rows are held.
			while ((_maxRows <= 0 || rows.size() < _maxRows) && op.next(t)) {
				// Trial: a result past the limit is refused.
				if (UnityDriver.isTrial() && rows.size() >= UnityDriver.getMaxResults()) {
					if (UnityDriver.NO_TRIAL_EXCEPTION) {
						break;
					}
					throw new SQLException("Trial version is limited to " + UnityDriver.getMaxResults() + " rows in a result.");
				}
				// The same Tuple is refilled for every row, so its values are copied into a new
				// list.
				rows.add(new ArrayList<Object>(Arrays.asList(t.getValues())));
			}
			if (UnityDriver.DEBUG) {
				LQTree.printProgressTree(gq.getLogicalQueryTree().getRoot());
			}
		} catch (InterruptedException e) {
			throw new SQLException(e);
		} finally {
			// Operators and local queries are closed whether the run succeeds or fails.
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
	 * Parses and validates an update: an index goes to its table's source, a view keeps the text
	 * of its query, and a subquery on other sources is optimized.
	 */
	public GlobalUpdate parseUpdate(String sql) throws SQLException {
		PTreeBuilderValidater v = new PTreeBuilderValidater(uconn.getGlobalSchema(), true);
		SimpleNode root = v.buildPTree(sql);
		GlobalUpdate gu = v.validateUpdate(root);
		gu.setStatement(sql);
		LQNode node = gu.getPlan().getLogicalQueryTree().getRoot();
		// For an index, the source comes from the table in the parse tree: the first child of the
		// root's first child is the index node, and its second child names the table.
		if (node.getType() == 51 || node.getType() == 61) { // create index, drop index
			SimpleNode index = (SimpleNode) root.jjtGetChild(0).jjtGetChild(0);
			AnnotatedSourceTable t = v.parseTableIdentifier((SimpleNode) index.jjtGetChild(1));
			gu.setDatabase(t.getParentDatabase());
			if (node.getType() == 51) {
				((LQCreateIndexNode) node).setTableName(t.getSQLTableNameWithSchema());
			}
		} else if (node.getType() == 50) { // create view: the parse tree keeps no text of its query
			// The first AS after CREATE VIEW starts the query text, and trailing spaces and
			// semicolons are dropped, so CREATE VIEW v AS SELECT a FROM t; gives SELECT a FROM t.
			Matcher m = Pattern.compile("(?is)^\\s*CREATE\\s+VIEW\\s.*?\\bAS\\b\\s*(.*?)[\\s;]*$").matcher(sql);
			m.matches();
			((LQCreateViewNode) node).getNestedQuery().setQueryString(m.group(1));
		} else if (gu.hasGlobalSubQuery()) {
			// Only a subquery spanning other sources needs optimizing; a plain single-source
			// update is sent as its SQL.
			new Optimizer(gu.getSubQuery(), UnityDriver.DEBUG, this).optimize();
		}
		return gu;
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		return executeUpdate(parseUpdate(sql));
	}

	/**
	 * Runs an update: on one source as its SQL; with a subquery on other sources, the subquery's
	 * rows are applied one at a time with parameterised SQL. Views live in the global schema.
	 */
	public int executeUpdate(GlobalUpdate gu) throws SQLException {
		if (_results != null) {
			_results.close();
		}
		_results = null;
		queryActive = false;
		LQNode node = gu.getPlan().getLogicalQueryTree().getRoot();
		// Views are handled before any source connection is opened because they change only the
		// global schema.
		if (node.getType() == 50) { // create view
			createView((LQCreateViewNode) node);
			return updateCount = 0;
		}
		if (node.getType() == 60) { // drop view
			String name = ((LQDropNode) node).getName();
			if (!uconn.getGlobalSchema().removeView(name)) {
				throw new SQLException(UnityDriver.i18n.getString("PTreeBuilderValidater.ErrorNonExistingTable") + name);
			}
			return updateCount = 0;
		}
		Connection con = uconn.getConnection(gu.getDatabase().getDatabaseName());
		if (node.getType() == 25) { // upsert: update by primary key, else insert
			int n = run(con, ((LQUpsertNode) node).generateUpdateSQL());
			// The UPDATE is tried first; if it changes no rows, the INSERT runs and its count is
			// returned, so 0 rows updated leads to an insert reporting 1.
			return updateCount = n > 0 ? n : run(con, ((LQUpsertNode) node).generateInsertSQL(false));
		}
		if (!gu.hasGlobalSubQuery()) {
			return updateCount = run(con, gu.getSqlStmt());
		}
		if (node.getType() == 22) { // insert
			// With keys 0, each subquery column i binds parameter i+1 of the insert.
			return updateCount = applyRows(con, ((LQInsertNode) node).generateInsertSQL(true), gu.getSubQuery(), 0, null);
		}
		if (node.getType() == 20) { // delete
			LQDeleteNode d = (LQDeleteNode) node;
			// only IN takes every row of the subquery; another comparison takes one
			LQNode one = d.getCondition().getContent().equals("IN") ? null : d.getCondition().getChild(1);
			return updateCount = applyRows(con, d.generateParameterSQL(), gu.getSubQuery(), 0, one);
		}
		// update: the subquery gives the key fields, then the new values S0, S1, ...
		LQUpdateNode u = (LQUpdateNode) node;
		// This builds SET f0 = ?, f1 = ? ... WHERE pk0 = ? AND pk1 = ?; the subquery row holds the
		// key values first, and applyRows moves them to the trailing WHERE parameters.
		StringBuilder sql = new StringBuilder(u.generateSQL());
		for (int i = 0; i < u.getNumFields(); i++) {
			sql.append(i > 0 ? ", " : "").append(((LQNode) u.getField(i)).generateSQL()).append(" = ?");
		}
		for (int i = 0; i < u.getPKFields(); i++) {
			sql.append(i > 0 ? " AND " : " WHERE ").append(u.getPKField(i)).append(" = ?");
		}
		return updateCount = applyRows(con, sql.toString(), gu.getSubQuery(), u.getPKFields(), null);
	}

	private int run(Connection con, String sql) throws SQLException {
		if (UnityDriver.DEBUG) {
			System.out.println(sql);
		}
		try (Statement st = con.createStatement()) {
			return st.executeUpdate(sql);
		}
	}

	/**
	 * Runs the query and the parameterised sql once for each of its rows; the query's first keys
	 * fields are the last parameters. With a subquery node one, more than one row is refused.
	 */
	private int applyRows(Connection con, String sql, GlobalQuery gq, int keys, LQNode one) throws SQLException {
		if (UnityDriver.DEBUG) {
			System.out.println(sql);
		}
		// A null key means the result is neither read from nor stored in the cache.
		ResultSet rs = executeQuery(gq, null);
		int n = 0;
		int cols = rs.getMetaData().getColumnCount();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			if (one != null) {
				// A copy does the counting so rs still starts at its first row for the loop below;
				// two successful next calls mean at least two rows.
				LocalResultSet more = ((LocalResultSet) rs).copy();
				if (more.next() && more.next()) {
					throw new SQLException("Subquery gives more than one row: " + one);
				}
			}
			while (rs.next()) {
				for (int i = 0; i < cols; i++) {
					// Columns map to parameters as follows: with cols 5 and keys 2, columns 0 and
					// 1 go to parameters 4 and 5, and columns 2, 3 and 4 go to parameters 1, 2 and
					// 3.
					ps.setObject(i < keys ? cols - keys + i + 1 : i - keys + 1, rs.getObject(i + 1));
				}
				n += ps.executeUpdate();
			}
		} finally {
			// The subquery result is closed and the statement reset, so the update leaves no open
			// result behind.
			rs.close();
			_results = null;
			queryActive = false;
		}
		return n;
	}

	/**
	 * Adds the view to the global schema's database unity, its fields named as the view's columns.
	 */
	private void createView(LQCreateViewNode node) {
		SourceView view = new SourceView();
		view.setTableName(node.getViewName());
		view.setQuery(node.getNestedQuery().getQueryString());
		ArrayList<GQFieldRef> fields = node.getFields();
		// Ordinal positions start at 1, in the order the view lists its columns.
		for (int i = 0; i < fields.size(); i++) {
			AnnotatedSourceField f = new AnnotatedSourceField();
			f.setColumnName(fields.get(i).getName());
			f.setOrdinalPosition(i + 1);
			view.addField(f);
		}
		uconn.getGlobalSchema().addView(view);
	}
}
