/*
 * Holds the state a JDBC statement keeps between calls: the current result set, the update count
 * and the parameters of a prepared query. execute(String) only sorts text into query or update and
 * routes it to executeQuery(String) or executeUpdate(String). Both of those throw here, so a
 * subclass must supply them, together with the parameterless prepared executes. Parameter setters
 * store the value and a java.sql.Types code under the same index in two ordered maps that are kept
 * in step. getMoreResults and close drop the current result set and reset the related flags.
 */
package unity.generic.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Locale;
import java.util.TreeMap;

import unity.engine.IServerConnection;

/**
 * Base statement. It also serves as the prepared statement: parameters are kept here by index
 * with their java.sql.Types code, and a prepared subclass puts them into its query.
 */
public class StatementImpl implements PreparedStatement {
    protected static Locale locale = Locale.getDefault();
    /**
     * Server-side connection received by the constructor; this class only stores it.
     */
    protected IServerConnection con;
    /**
     * The JDBC connection handed back by getConnection.
     */
    protected ConnectionImpl connection;
    /**
     * The current result set. It is cleared before an update and by getMoreResults and close, and
     * read by getResultSet and getMetaData; this class never assigns a new one.
     */
    protected ResultSet _results;
    /**
     * Cleared by getMoreResults and close; this class never sets it to true.
     */
    protected boolean queryActive;
    protected int _maxRows;
    protected int _resultSetType;
    protected int _resultSetConcurrency;
    /**
     * -1 means the last execute produced no update count, which is the value JDBC callers test to
     * end a getMoreResults loop.
     */
    protected int updateCount = -1;
    protected int fetchSize;
    protected boolean closed;
    /**
     * Keyed by parameter index in a TreeMap, so iteration runs in index order 1, 2, 3 whatever
     * order the setters were called in; parameterTypes uses the same keys.
     */
    protected TreeMap<Integer, Object> parameters = new TreeMap<Integer, Object>();
    protected TreeMap<Integer, Integer> parameterTypes = new TreeMap<Integer, Integer>();

    /**
     * The result-set type and concurrency are stored as given, without checks, and are reported
     * back unchanged by their getters.
     */
    public StatementImpl(ConnectionImpl conn, IServerConnection con, int resultSetType, int resultSetConcurrency) {
        this.connection = conn;
        this.con = con;
        this._resultSetType = resultSetType;
        this._resultSetConcurrency = resultSetConcurrency;
    }

    /**
     * A SELECT (or NP pass-through) runs as a query, anything else as an update.
     */
    public boolean execute(String sql) throws SQLException {
        // Trimming and lower-casing let "  SELECT x FROM t" match "select", and a leading "("
        // covers a parenthesized query.
        String s = sql.trim().toLowerCase();
        if (s.startsWith("select") || s.startsWith("(") || s.startsWith("np")) {
            // The returned result set is discarded here, so for getResultSet to see it the
            // subclass's executeQuery must store it in _results itself.
            executeQuery(sql);
            // A query has no update count, so -1 keeps getUpdateCount consistent with the true
            // return value.
            updateCount = -1;
            return true;
        }
        // Cleared first, so getResultSet returns null after an update even if an earlier query
        // left a result set behind.
        _results = null;
        updateCount = executeUpdate(sql);
        return false;
    }

    public ResultSet getResultSet() throws SQLException { return _results; }
    public int getUpdateCount() throws SQLException { return updateCount; }

    /**
     * Each execute yields at most one result, so this always closes it, resets the state and
     * returns false; with updateCount now -1, a standard results loop stops after one pass.
     */
    public boolean getMoreResults() throws SQLException {
        if (_results != null) {
            _results.close();
        }
        _results = null;
        queryActive = false;
        updateCount = -1;
        return false;
    }

    /**
     * Closes the open result set before marking the statement closed; neither connection is closed
     * here.
     */
    public void close() throws SQLException {
        if (_results != null) {
            _results.close();
        }
        _results = null;
        queryActive = false;
        closed = true;
    }

    /**
     * A second call for the same index replaces both the value and the type, so the maps always
     * hold one entry per index. The index is not range-checked, so 0 or a negative index is stored
     * as given.
     */
    protected void setParameter(int index, Object value, int type) {
        parameters.put(index, value);
        parameterTypes.put(index, type);
    }

    /**
     * Clears both maps together so values and types stay aligned.
     */
    public void clearParameters() throws SQLException {
        parameters.clear();
        parameterTypes.clear();
    }

    /**
     * Each typed setter records the matching java.sql.Types code next to its value, so setByte
     * stores TINYINT and setLong stores BIGINT.
     */
    public void setBoolean(int index, boolean x) throws SQLException { setParameter(index, x, Types.BOOLEAN); }
    public void setByte(int index, byte x) throws SQLException { setParameter(index, x, Types.TINYINT); }
    public void setShort(int index, short x) throws SQLException { setParameter(index, x, Types.SMALLINT); }
    public void setInt(int index, int x) throws SQLException { setParameter(index, x, Types.INTEGER); }
    public void setLong(int index, long x) throws SQLException { setParameter(index, x, Types.BIGINT); }
    public void setFloat(int index, float x) throws SQLException { setParameter(index, x, Types.FLOAT); }
    public void setDouble(int index, double x) throws SQLException { setParameter(index, x, Types.DOUBLE); }
    public void setBigDecimal(int index, BigDecimal x) throws SQLException { setParameter(index, x, Types.DECIMAL); }
    public void setString(int index, String x) throws SQLException { setParameter(index, x, Types.VARCHAR); }
    /**
     * National-character strings are recorded as plain VARCHAR, the same as setString.
     */
    public void setNString(int index, String x) throws SQLException { setParameter(index, x, Types.VARCHAR); }
    public void setDate(int index, Date x) throws SQLException { setParameter(index, x, Types.DATE); }
    public void setTime(int index, Time x) throws SQLException { setParameter(index, x, Types.TIME); }
    public void setTimestamp(int index, Timestamp x) throws SQLException { setParameter(index, x, Types.TIMESTAMP); }
    /**
     * The caller's type code is stored without being checked against the value.
     */
    public void setObject(int index, Object x, int type) throws SQLException { setParameter(index, x, type); }

    /**
     * Infers the type from the value's class, so setObject(1, 5L) records BIGINT and setObject(1,
     * 2.5f) records DOUBLE. Byte and Short widen to INTEGER here, unlike setByte and setShort.
     * Every other class, including BigDecimal, Boolean, dates and null, is recorded as VARCHAR.
     */
    public void setObject(int index, Object x) throws SQLException {
        int type = x instanceof Integer || x instanceof Short || x instanceof Byte ? Types.INTEGER : x instanceof Long ? Types.BIGINT
                : x instanceof Double || x instanceof Float ? Types.DOUBLE : Types.VARCHAR;
        setParameter(index, x, type);
    }

    /**
     * Describes the current result set, so it returns null before any query and after an update,
     * getMoreResults or close.
     */
    public ResultSetMetaData getMetaData() throws SQLException { return _results == null ? null : _results.getMetaData(); }
    public Connection getConnection() throws SQLException { return connection; }
    /**
     * The row limit is only stored and reported back; nothing here applies it.
     */
    public int getMaxRows() throws SQLException { return _maxRows; }
    public void setMaxRows(int max) throws SQLException { _maxRows = max; }
    /**
     * Stored only for getFetchSize to return.
     */
    public int getFetchSize() throws SQLException { return fetchSize; }
    public void setFetchSize(int rows) throws SQLException { fetchSize = rows; }
    /**
     * Direction, timeout, field-size and escape settings are accepted and ignored, and their
     * getters report fixed values.
     */
    public int getFetchDirection() throws SQLException { return ResultSet.FETCH_FORWARD; }
    public void setFetchDirection(int direction) throws SQLException { }
    public int getQueryTimeout() throws SQLException { return 0; }
    public void setQueryTimeout(int seconds) throws SQLException { }
    public int getMaxFieldSize() throws SQLException { return 0; }
    public void setMaxFieldSize(int max) throws SQLException { }
    public void setEscapeProcessing(boolean enable) throws SQLException { }
    /**
     * No warnings are collected, so this is always null.
     */
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    public int getResultSetType() throws SQLException { return _resultSetType; }
    public int getResultSetConcurrency() throws SQLException { return _resultSetConcurrency; }
    /**
     * Same fixed holdability that the result set class reports.
     */
    public int getResultSetHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public boolean isClosed() throws SQLException { return closed; }
    public boolean isPoolable() throws SQLException { return false; }
    public void setPoolable(boolean poolable) throws SQLException { }
    public boolean isCloseOnCompletion() throws SQLException { return false; }
    /**
     * Only this object itself can be unwrapped; a type it does not implement throws SQLException.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (!iface.isInstance(this)) {
            throw new SQLException("Not a wrapper for " + iface);
        }
        return iface.cast(this);
    }
    /**
     * The parameterless prepared executes throw here; a prepared subclass overrides them to run
     * its query with the stored parameters.
     */
    public ResultSet executeQuery() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int executeUpdate() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * setNull is unsupported, but setString or setObject with a null value still records a null
     * parameter.
     */
    public void setNull(int a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Byte-array, stream and LOB parameters cannot be set.
     */
    public void setBytes(int a, byte[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(int a, InputStream b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setUnicodeStream(int a, InputStream b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(int a, InputStream b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean execute() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void addBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(int a, Reader b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setRef(int a, Ref b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBlob(int a, Blob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(int a, Clob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setArray(int a, Array b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * These Calendar overloads throw rather than ignore the calendar, unlike the result set
     * getters.
     */
    public void setDate(int a, Date b, Calendar c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTime(int a, Time b, Calendar c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTimestamp(int a, Timestamp b, Calendar c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNull(int a, int b, String c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setURL(int a, URL b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Parameter metadata is not available.
     */
    public ParameterMetaData getParameterMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setRowId(int a, RowId b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNCharacterStream(int a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(int a, NClob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(int a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBlob(int a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(int a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setSQLXML(int a, SQLXML b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The four-argument setObject with a scale throws; the three-argument form is the way to give
     * a type code.
     */
    public void setObject(int a, Object b, int c, int d) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(int a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(int a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(int a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(int a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(int a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(int a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNCharacterStream(int a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(int a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBlob(int a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(int a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The base query and update entry points throw, and execute(String) calls them, so
     * execute(String) works only once a subclass overrides both.
     */
    public ResultSet executeQuery(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int executeUpdate(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Cancellation and cursor names are not supported.
     */
    public void cancel() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCursorName(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * There is no batching: adding, clearing and running batches all throw.
     */
    public void addBatch(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void clearBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int[] executeBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The overload that takes a keep-current flag throws, unlike getMoreResults().
     */
    public boolean getMoreResults(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Generated keys and the auto-key or column-list variants of execute and executeUpdate are not
     * supported.
     */
    public ResultSet getGeneratedKeys() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int executeUpdate(String a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int executeUpdate(String a, int[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int executeUpdate(String a, String[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean execute(String a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean execute(String a, int[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean execute(String a, String[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Throws, while isCloseOnCompletion always reports false.
     */
    public void closeOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
