package unity.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import unity.query.GlobalQuery;

/**
 * A prepared query: parsed and optimized once; each run binds the parameters through
 * GlobalQuery.setParameter.
 */
public class UnityPreparedStatement extends UnityStatement {

	private String sql;
	private GlobalQuery gq;

	public UnityPreparedStatement(UnityConnection conn, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		super(conn, resultSetType, resultSetConcurrency);
		this.sql = sql;
		this.gq = parseQuery(sql, true);
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// The cache key holds the values too.
		StringBuilder key = new StringBuilder(sql);
		for (Map.Entry<Integer, Object> p : parameters.entrySet()) {
			gq.setParameter(p.getKey(), parameterTypes.get(p.getKey()), p.getValue());
			key.append('\n').append(p.getValue());
		}
		return executeQuery(gq, key.toString());
	}

	@Override
	public boolean execute() throws SQLException {
		executeQuery();
		return true;
	}

	@Override
	public int executeUpdate() throws SQLException {
		throw new UnsupportedOperationException("not yet: issue F");
	}
}
