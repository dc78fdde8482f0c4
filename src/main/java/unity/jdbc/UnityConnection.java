/*
 * Keeps one JDBC connection per source database of a global schema, keyed by lower-cased name.
 * Each connection is either opened lazily from the schema's details or supplied by the caller. The
 * class also gates the driver's shared query cache by the client's cache property. It creates
 * statements that call back here for connections and cached results, and on close it shuts only
 * the connections it opened itself.
 */
package unity.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.cache.Cache;
import unity.generic.jdbc.ConnectionImpl;
import unity.generic.jdbc.DatabaseMetaDataImpl;

/**
 * A connection to the sources of a global schema. Each source's own connection is opened when a
 * query first needs it, or handed in with setConnection.
 */
public class UnityConnection extends ConnectionImpl {

	private GlobalSchema schema;
	private Cache cache;
	private int cacheMode; // 0 no cache, 1 read/write, 2 read-only

	private HashMap<String, Connection> connections = new HashMap<String, Connection>();
	/**
	 * These are names of connections supplied through setConnection; close leaves them open
	 * because the caller owns them.
	 */
	private HashSet<String> handedIn = new HashSet<String>();

	public UnityConnection(GlobalSchema gs, Properties info) {
		this.schema = gs;
		this.clientInfo = info != null ? info : new Properties();
		// A missing cache property means 0; a value that is not a number makes the constructor
		// throw NumberFormatException.
		cacheMode = Integer.parseInt(clientInfo.getProperty("cache", "0"));
		// The driver's shared cache exists once a connection asks for it.
		if (cacheMode > 0) {
			UnityDriver.createCache();
		}
	}

	public void initCache(Cache cache) {
		this.cache = cache;
		String time = clientInfo.getProperty("cachetime");
		if (cache != null && time != null) {
			UnityDriver.setExpiryTime(Integer.parseInt(time));
		}
	}

	LocalResultSet getCachedResult(String sql) {
		if (cache == null || cacheMode == 0 || sql == null) {
			return null;
		}
		LocalResultSet rs = (LocalResultSet) cache.get(sql);
		// A copy is returned so each caller gets its own cursor while the stored result stays
		// unread.
		return rs == null ? null : rs.copy();
	}

	void cacheResult(String sql, LocalResultSet rs) {
		// Only mode 1 stores results; mode 2 reads from the cache but never writes to it.
		if (cache != null && cacheMode == 1 && sql != null) {
			cache.put(sql, rs);
		}
	}

	public GlobalSchema getGlobalSchema() {
		return schema;
	}

	public void setGlobalSchema(GlobalSchema gs) {
		this.schema = gs;
	}

	public synchronized void setConnection(String dbName, Connection con) throws SQLException {
		// Replacing an existing entry does not count toward the limit; only a new name does.
		if (!connections.containsKey(dbName.toLowerCase())) {
			checkLimit();
		}
		connections.put(dbName.toLowerCase(), con);
		handedIn.add(dbName.toLowerCase());
	}

	/**
	 * The connection to a source database, opened from its xspec's URL, driver, user and password.
	 */
	public synchronized Connection getConnection(String dbName) throws SQLException {
		// Lower-casing makes lookups ignore case, and the schema is queried with the same lowered
		// name.
		String key = dbName.toLowerCase();
		Connection con = connections.get(key);
		if (con != null) {
			return con;
		}
		SourceDatabase db = schema.getDB(key);
		if (db == null) {
			throw new SQLException("Unknown database: " + dbName);
		}
		checkLimit();
		try {
			// The driver class is loaded so it can register with DriverManager before
			// getConnection is called.
			Class.forName(db.getJavaDriverClassName());
		} catch (ClassNotFoundException e) {
			throw new SQLException("JDBC driver not found: " + db.getJavaDriverClassName());
		}
		con = DriverManager.getConnection(db.getURL(), db.getUserId(), db.getPassword());
		connections.put(key, con);
		return con;
	}

	private void checkLimit() throws SQLException {
		// Every held connection counts against the trial limit, whether handed in or opened here.
		if (UnityDriver.isTrial() && connections.size() >= UnityDriver.getConnectionLimit()) {
			throw new SQLException("Trial version is limited to " + UnityDriver.getConnectionLimit() + " source databases per connection.");
		}
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return new UnityStatement(this, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return new UnityPreparedStatement(this, sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return new DatabaseMetaDataImpl(this, null, DriverManager.getDriver(UnityDriver.JDBC_URL));
	}

	@Override
	public synchronized void close() throws SQLException {
		for (String key : connections.keySet()) {
			if (!handedIn.contains(key)) {
				connections.get(key).close();
			}
		}
		connections.clear();
		handedIn.clear();
		closed = true;
	}
}
