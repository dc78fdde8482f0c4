/*
 * Decides at construction, from the SQL's first word, whether the text is a query or an update,
 * then parses it once and keeps the parsed form. Each run copies the bound parameters from the
 * inherited maps into that form and executes it through the UnityStatement methods.
 */
package unity.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;

/**
 * A prepared query or update: parsed (and a query optimized) once; each run binds the parameters
 * through GlobalQuery.setParameter or GlobalUpdate.setParameter.
 */
public class UnityPreparedStatement extends UnityStatement {

	private String sql;
	private GlobalQuery gq;
	private GlobalUpdate gu;

	public UnityPreparedStatement(UnityConnection conn, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		super(conn, resultSetType, resultSetConcurrency);
		this.sql = sql;
		String s = sql.trim().toLowerCase();
		// Text starting with select, a parenthesis or np is treated as a query; anything else goes
		// to parseUpdate.
		if (s.startsWith("select") || s.startsWith("(") || s.startsWith("np")) {
			this.gq = parseQuery(sql, true);
		} else {
			this.gu = parseUpdate(sql);
		}
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// The cache key holds the values too.
		StringBuilder key = new StringBuilder(sql);
		for (Map.Entry<Integer, Object> p : parameters.entrySet()) {
			gq.setParameter(p.getKey(), parameterTypes.get(p.getKey()), p.getValue());
			// Each bound value is appended to the key: sql with values 5 and x gives the key sql,
			// newline, 5, newline, x, so runs with different values are cached apart.
			key.append('\n').append(p.getValue());
		}
		return executeQuery(gq, key.toString());
	}

	@Override
	public boolean execute() throws SQLException {
		if (gu != null) {
			executeUpdate();
			return false;
		}
		executeQuery();
		return true;
	}

	@Override
	public int executeUpdate() throws SQLException {
		for (Map.Entry<Integer, Object> p : parameters.entrySet()) {
			gu.setParameter(p.getKey(), parameterTypes.get(p.getKey()), p.getValue());
		}
		return executeUpdate(gu);
	}
}
