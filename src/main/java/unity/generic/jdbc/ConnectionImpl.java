/*
 * Supplies the shared java.sql.Connection behaviour for the generic drivers. The shorter
 * createStatement and prepareStatement overloads fill in forward-only, read-only defaults and fall
 * through to the forms a subclass implements. Closing tears down the current statement and then
 * the server connection, and the global schema used for metadata is read from that server
 * connection. Transactions are not modelled: auto-commit always reads true, and commit or rollback
 * do nothing.
 */
package unity.generic.jdbc;

import java.sql.*;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import unity.annotation.GlobalSchema;
import unity.engine.IServerConnection;

/**
 * Base connection: a driver's connection holds its IServerConnection; statements and metadata come
 * from the subclass.
 */
public abstract class ConnectionImpl implements Connection {
    /**
     * One locale shared by every connection in the JVM, taken when the class loads.
     */
    protected static Locale locale = Locale.getDefault();
    protected String url;
    protected Properties clientInfo;
    /**
     * getGlobalSchema and close both go through it; close tolerates null here, but getGlobalSchema
     * does not.
     */
    protected IServerConnection connection;
    /**
     * Only the statement held here is closed by close.
     */
    protected Statement currentStatement;
    /**
     * Set only by close, and only after both inner closes return; isClosed and isValid read it.
     */
    protected boolean closed;

    /**
     * The global schema the connection's queries and metadata use.
     */
    public GlobalSchema getGlobalSchema() throws SQLException {
        // Asks the server connection on every call rather than caching, so each metadata query
        // sees whatever it returns at that moment.
        return connection.getSchema();
    }

    public Statement createStatement() throws SQLException {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        // Defaults holdability to keeping cursors over commit, matching getHoldability; the
        // three-argument form comes from the subclass.
        return createStatement(resultSetType, resultSetConcurrency, ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // Defaults to forward-only and read-only, the only result set type the metadata reports as
        // supported.
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // Holdability is dropped, since cursors are always reported as held over commit.
        return prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    /**
     * The current statement is closed first, then the server connection. If either close throws,
     * closed stays false and the connection still reports itself open.
     */
    public void close() throws SQLException {
        if (currentStatement != null) {
            currentStatement.close();
        }
        if (connection != null) {
            connection.close();
        }
        closed = true;
    }

    public boolean isClosed() throws SQLException { return closed; }
    /**
     * Ignores the timeout and never contacts the server; it only reflects whether close has
     * finished.
     */
    public boolean isValid(int timeout) throws SQLException { return !closed; }
    /**
     * Auto-commit is fixed on, so the setter, commit and rollback below have nothing to act on.
     */
    public boolean getAutoCommit() throws SQLException { return true; }
    public void setAutoCommit(boolean autoCommit) throws SQLException { }
    public void commit() throws SQLException { }
    public void rollback() throws SQLException { }
    public boolean isReadOnly() throws SQLException { return false; }
    public void setReadOnly(boolean readOnly) throws SQLException { }
    public String getCatalog() throws SQLException { return null; }
    public void setCatalog(String catalog) throws SQLException { }
    public String getSchema() throws SQLException { return null; }
    public void setSchema(String schema) throws SQLException { }
    /**
     * Reports no transaction isolation, in line with the metadata's default; the setter ignores
     * any level.
     */
    public int getTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
    public void setTransactionIsolation(int level) throws SQLException { }
    public int getHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public void setHoldability(int holdability) throws SQLException { }
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    public String nativeSQL(String sql) throws SQLException { return sql; }
    /**
     * clientInfo is not created in this class, so these calls need it set beforehand or they throw
     * a NullPointerException.
     */
    public String getClientInfo(String name) throws SQLException { return clientInfo.getProperty(name); }
    /**
     * Returns the held Properties itself, so changes made through it change this connection's
     * client info.
     */
    public Properties getClientInfo() throws SQLException { return clientInfo; }
    public void setClientInfo(String name, String value) throws SQLClientInfoException { clientInfo.setProperty(name, value); }
    /**
     * Merges into the existing properties; names absent from the argument keep their values.
     */
    public void setClientInfo(Properties properties) throws SQLClientInfoException { clientInfo.putAll(properties); }
    public int getNetworkTimeout() throws SQLException { return 0; }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
    /**
     * Only this object itself can be unwrapped; there is no inner object to reach.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (!iface.isInstance(this)) {
            throw new SQLException("Not a wrapper for " + iface);
        }
        return iface.cast(this);
    }

    /**
     * Stored procedures, savepoints, generated keys, large objects, arrays, structs, abort,
     * network timeouts and type maps are all refused with SQLFeatureNotSupportedException.
     */
    public CallableStatement prepareCall(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public CallableStatement prepareCall(String a, int b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Savepoint setSavepoint() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Savepoint setSavepoint(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void rollback(Savepoint a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void releaseSavepoint(Savepoint a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public CallableStatement prepareCall(String a, int b, int c, int d) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public PreparedStatement prepareStatement(String a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public PreparedStatement prepareStatement(String a, int[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public PreparedStatement prepareStatement(String a, String[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Clob createClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Blob createBlob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public NClob createNClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public SQLXML createSQLXML() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Array createArrayOf(String a, Object[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Struct createStruct(String a, Object[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void abort(Executor a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNetworkTimeout(Executor a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
