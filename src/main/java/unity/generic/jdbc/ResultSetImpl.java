/*
 * Presents the current row of a Relation through the JDBC ResultSet getters. Because this class is
 * abstract and does not define next(), a subclass's next() must leave the current row in the Tuple
 * created in the constructor. Every index getter reads that Tuple through getObject(int), which
 * checks the 1-based index and records wasNull, and then converts the raw value. Name-based
 * getters resolve the label with findColumn and delegate to the index form, so both paths share
 * one conversion. Cursor movement other than next(), updates, streams and LOB types throw
 * SQLFeatureNotSupportedException, matching the forward-only, read-only answers from getType and
 * getConcurrency.
 */
package unity.generic.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Base result set over a Relation: next() fills the current Tuple; the getters read and convert it.
 */
public abstract class ResultSetImpl implements ResultSet {
    /**
     * Source of the column count and the name lookup, and handed to each metadata object built by
     * getMetaData.
     */
    protected Relation relation;
    /**
     * Holds the current row; it is built once in the constructor and nothing here replaces it, so
     * every getter reads this one object.
     */
    protected Tuple tuple;
    /**
     * Returned by getStatement; null unless a subclass assigns it.
     */
    protected Statement statement;
    /**
     * Set by every getObject(int) call, so after any typed getter it tells whether that column's
     * raw value was null, even when the getter itself returned 0 or false.
     */
    protected boolean wasNull;
    /**
     * Set only by close() and read only by isClosed() within this class.
     */
    protected boolean closed;
    /**
     * Reported by getRow; this class never changes it, so it stays 0 unless a subclass updates it.
     */
    protected int row;

    /**
     * The Tuple is built from the relation once, here, rather than per row; statement, row and the
     * flags keep their default values.
     */
    public ResultSetImpl(Relation relation) {
        this.relation = relation;
        this.tuple = new Tuple(relation);
    }

    /**
     * JDBC columns are 1-based while the Tuple is 0-based: column 1 reads slot 0 and column n
     * reads slot n-1. Column 0, a negative number or anything above the attribute count throws
     * before the Tuple is touched.
     */
    public Object getObject(int column) throws SQLException {
        if (column < 1 || column > relation.getNumAttributes()) {
            throw new SQLException("Invalid column index: " + column);
        }
        Object o = tuple.getObject(column - 1);
        // Recording nullness here, on the one path every getter goes through, is what makes
        // wasNull() correct after getInt, getString and the rest.
        wasNull = o == null;
        return o;
    }

    /**
     * Turns the raw value into a Number for the primitive getters. Null gives 0 (wasNull is
     * already true), a Number passes through, a Boolean gives 1 or 0, and anything else is parsed
     * from its trimmed text as a BigDecimal, so " 42 " yields 42 and "abc" throws SQLException.
     */
    private Number getNumber(int column) throws SQLException {
        Object o = getObject(column);
        if (o == null) {
            return 0;
        } else if (o instanceof Number) {
            return (Number) o;
        } else if (o instanceof Boolean) {
            return ((Boolean) o) ? 1 : 0;
        }
        try {
            // BigDecimal accepts a sign, a decimal point and an exponent, so "-1.5" and "1e3" both
            // parse; the calling getter then narrows the result.
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Not a number: " + o);
        }
    }

    /**
     * Any non-null value becomes its toString(), so numbers, dates and booleans are all readable
     * as text; SQL NULL stays null rather than becoming the text "null".
     */
    public String getString(int column) throws SQLException {
        Object o = getObject(column);
        return o == null ? null : o.toString();
    }

    /**
     * Numbers are compared through intValue(), so 2 is true but 0.5 truncates to 0 and is false.
     * Text is true only for "true" in any letter case or exactly "1", so "yes", " 1" and null all
     * give false.
     */
    public boolean getBoolean(int column) throws SQLException {
        Object o = getObject(column);
        if (o instanceof Boolean) {
            return (Boolean) o;
        } else if (o instanceof Number) {
            return ((Number) o).intValue() != 0;
        }
        return o != null && (o.toString().equalsIgnoreCase("true") || o.toString().equals("1"));
    }

    /**
     * A stored BigDecimal is returned as is; anything else goes through getNumber and is rebuilt
     * from its toString(), so a Double 0.1 becomes BigDecimal 0.1 rather than its binary
     * expansion, and Boolean true becomes 1. The column is read twice, so its index is checked
     * twice.
     */
    public BigDecimal getBigDecimal(int column) throws SQLException {
        Object o = getObject(column);
        return o == null ? null : o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(getNumber(column).toString());
    }

    /**
     * An exact java.sql.Date is returned as is, and any other java.util.Date, including a
     * Timestamp, is rebuilt from its millisecond value. Any other value is parsed by Date.valueOf,
     * which takes yyyy-mm-dd text and throws IllegalArgumentException otherwise; that exception
     * propagates unchanged.
     */
    public Date getDate(int column) throws SQLException {
        Object o = getObject(column);
        return o == null || o instanceof Date ? (Date) o : o instanceof java.util.Date ? new Date(((java.util.Date) o).getTime()) : Date.valueOf(o.toString());
    }

    /**
     * Same three-way choice as getDate: a Date or Timestamp keeps its milliseconds in a new Time,
     * and text must be hh:mm:ss for Time.valueOf.
     */
    public Time getTime(int column) throws SQLException {
        Object o = getObject(column);
        return o == null || o instanceof Time ? (Time) o : o instanceof java.util.Date ? new Time(((java.util.Date) o).getTime()) : Time.valueOf(o.toString());
    }

    /**
     * Same pattern again: a java.sql.Date converts through its milliseconds, and text must be
     * yyyy-mm-dd hh:mm:ss with optional fractional seconds for Timestamp.valueOf.
     */
    public Timestamp getTimestamp(int column) throws SQLException {
        Object o = getObject(column);
        return o == null || o instanceof Timestamp ? (Timestamp) o : o instanceof java.util.Date ? new Timestamp(((java.util.Date) o).getTime()) : Timestamp.valueOf(o.toString());
    }

    /**
     * A stored byte array is handed back directly, not copied here. Any other value is encoded
     * from its text with the platform default charset, so the byte count can differ from the
     * character count.
     */
    public byte[] getBytes(int column) throws SQLException {
        Object o = getObject(column);
        return o == null || o instanceof byte[] ? (byte[]) o : o.toString().getBytes();
    }

    /**
     * The primitive getters narrow the Number from getNumber with the standard Number conversions:
     * getInt on a parsed 3.9 gives 3, and getByte on 300 keeps only the low eight bits, giving 44.
     */
    public byte getByte(int column) throws SQLException { return getNumber(column).byteValue(); }
    public short getShort(int column) throws SQLException { return getNumber(column).shortValue(); }
    public int getInt(int column) throws SQLException { return getNumber(column).intValue(); }
    public long getLong(int column) throws SQLException { return getNumber(column).longValue(); }
    public float getFloat(int column) throws SQLException { return getNumber(column).floatValue(); }
    public double getDouble(int column) throws SQLException { return getNumber(column).doubleValue(); }
    /**
     * The requested scale is ignored; the value comes back with whatever scale
     * getBigDecimal(column) produces.
     */
    public BigDecimal getBigDecimal(int column, int scale) throws SQLException { return getBigDecimal(column); }
    /**
     * The Calendar arguments are ignored in these three overloads, so the results match the
     * calendar-free getters exactly.
     */
    public Date getDate(int column, Calendar cal) throws SQLException { return getDate(column); }
    public Time getTime(int column, Calendar cal) throws SQLException { return getTime(column); }
    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException { return getTimestamp(column); }
    /**
     * National-character text is read exactly like ordinary text.
     */
    public String getNString(int column) throws SQLException { return getString(column); }

    /**
     * Maps a label to a 1-based column by adding one to the relation's 0-based attribute index, so
     * index 2 becomes column 3; a negative index means no match and throws.
     */
    public int findColumn(String label) throws SQLException {
        int i = relation.getAttributeIndexByName(label);
        if (i < 0) {
            throw new SQLException("Invalid column name: " + label);
        }
        return i + 1;
    }

    /**
     * Every label getter resolves the name first and then takes the index path, so an unknown
     * label fails in findColumn before any value is read.
     */
    public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
    public String getString(String label) throws SQLException { return getString(findColumn(label)); }
    public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
    public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
    public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
    public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
    public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
    public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
    public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
    public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
    /**
     * As in the index form, the scale is ignored.
     */
    public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label)); }
    public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
    public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
    public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
    public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
    /**
     * The Calendar is ignored here, as in the index overloads.
     */
    public Date getDate(String label, Calendar cal) throws SQLException { return getDate(findColumn(label)); }
    public Time getTime(String label, Calendar cal) throws SQLException { return getTime(findColumn(label)); }
    public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { return getTimestamp(findColumn(label)); }
    /**
     * Delegates straight to getString with the resolved index, giving the same result as
     * getNString(int).
     */
    public String getNString(String label) throws SQLException { return getString(findColumn(label)); }

    /**
     * Builds a fresh metadata object over the same relation on each call; nothing is cached.
     */
    public ResultSetMetaData getMetaData() throws SQLException { return new ResultSetMetaDataImpl(relation); }
    public Statement getStatement() throws SQLException { return statement; }
    public boolean wasNull() throws SQLException { return wasNull; }
    public int getRow() throws SQLException { return row; }
    /**
     * Only sets the flag; the relation and the Tuple are kept as they are.
     */
    public void close() throws SQLException { closed = true; }
    public boolean isClosed() throws SQLException { return closed; }
    /**
     * Fixed answers that describe a forward-only, read-only cursor; the positioning and update
     * methods below throw to match them.
     */
    public int getType() throws SQLException { return ResultSet.TYPE_FORWARD_ONLY; }
    public int getConcurrency() throws SQLException { return ResultSet.CONCUR_READ_ONLY; }
    public int getHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public int getFetchDirection() throws SQLException { return ResultSet.FETCH_FORWARD; }
    /**
     * Direction and fetch-size hints are accepted and dropped, and getFetchSize always reports 0.
     */
    public void setFetchDirection(int direction) throws SQLException { }
    public int getFetchSize() throws SQLException { return 0; }
    public void setFetchSize(int rows) throws SQLException { }
    /**
     * No warnings are ever collected, so this is always null and clearing them does nothing.
     */
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Unwrapping only ever yields this object: unwrap(ResultSet.class) returns it, while a type it
     * does not implement throws SQLException instead of reaching an inner object.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (!iface.isInstance(this)) {
            throw new SQLException("Not a wrapper for " + iface);
        }
        return iface.cast(this);
    }

    /**
     * The typed and map-based getObject variants are not offered; callers use getObject(int) or a
     * typed getter and convert the value themselves.
     */
    public <T> T getObject(int column, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public <T> T getObject(String label, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Object getObject(int column, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Object getObject(String label, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * There is no stream access; values are held whole in the Tuple and are read through getString
     * or getBytes.
     */
    public InputStream getAsciiStream(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getUnicodeStream(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getBinaryStream(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getAsciiStream(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getUnicodeStream(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getBinaryStream(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Reader getCharacterStream(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Reader getCharacterStream(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Apart from next(), every cursor query and move throws, consistent with TYPE_FORWARD_ONLY.
     */
    public boolean isBeforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isAfterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void beforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void afterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean first() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean last() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean absolute(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean relative(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean previous() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * No row can be changed through this result set, so these always report false.
     */
    public boolean rowUpdated() throws SQLException { return false; }
    public boolean rowInserted() throws SQLException { return false; }
    public boolean rowDeleted() throws SQLException { return false; }
    /**
     * Every update method throws, consistent with CONCUR_READ_ONLY.
     */
    public void updateNull(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBoolean(int a, boolean b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateByte(int a, byte b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateShort(int a, short b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateInt(int a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateLong(int a, long b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateFloat(int a, float b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDouble(int a, double b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBigDecimal(int a, BigDecimal b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateString(int a, String b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBytes(int a, byte[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDate(int a, Date b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTime(int a, Time b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTimestamp(int a, Timestamp b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(int a, InputStream b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(int a, InputStream b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(int a, Reader b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(int a, Object b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(int a, Object b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNull(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBoolean(String a, boolean b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateByte(String a, byte b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateShort(String a, short b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateInt(String a, int b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateLong(String a, long b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateFloat(String a, float b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDouble(String a, double b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBigDecimal(String a, BigDecimal b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateString(String a, String b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBytes(String a, byte[] b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDate(String a, Date b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTime(String a, Time b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTimestamp(String a, Timestamp b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(String a, InputStream b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(String a, InputStream b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(String a, Reader b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(String a, Object b, int c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(String a, Object b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Row-level editing and insert-row navigation are unsupported as well.
     */
    public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void deleteRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void cancelRowUpdates() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Reference, LOB, array and URL getters throw; such a column can still be read through
     * getObject(int) as whatever the Tuple holds.
     */
    public Ref getRef(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Blob getBlob(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Clob getClob(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Array getArray(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Ref getRef(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Blob getBlob(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Clob getClob(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Array getArray(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public URL getURL(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public URL getURL(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRef(int a, Ref b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRef(String a, Ref b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(int a, Blob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(String a, Blob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(int a, Clob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(String a, Clob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateArray(int a, Array b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateArray(String a, Array b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Row ids can be neither read nor written.
     */
    public RowId getRowId(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public RowId getRowId(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRowId(int a, RowId b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRowId(String a, RowId b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNString(int a, String b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNString(String a, String b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(int a, NClob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(String a, NClob b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * NClob and SQLXML access throws in both the index and the label forms.
     */
    public NClob getNClob(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public NClob getNClob(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public SQLXML getSQLXML(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public SQLXML getSQLXML(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateSQLXML(int a, SQLXML b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateSQLXML(String a, SQLXML b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * National-character streams throw too; getNString returns the same text without a stream.
     */
    public Reader getNCharacterStream(int a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Reader getNCharacterStream(String a) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Length-bounded stream and LOB updates throw like the other updates.
     */
    public void updateNCharacterStream(int a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(String a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(int a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(int a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(int a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(String a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(String a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(String a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(int a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(String a, InputStream b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(int a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(String a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(int a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(String a, Reader b, long c) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The same updates without a length argument also throw, so no update overload in this class
     * changes data.
     */
    public void updateNCharacterStream(int a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(String a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(int a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(int a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(int a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(String a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(String a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(String a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(int a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(String a, InputStream b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(int a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(String a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(int a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(String a, Reader b) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
