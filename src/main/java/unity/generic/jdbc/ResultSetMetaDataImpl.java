/*
 * Answers column metadata straight from the Relation on each call: names, types and lengths come
 * from its attributes, and the remaining properties are fixed values for a read-only result.
 */
package unity.generic.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;

/**
 * Result set metadata from the columns of a Relation.
 */
public class ResultSetMetaDataImpl implements ResultSetMetaData {
    private Relation relation;

    public ResultSetMetaDataImpl(Relation relation) {
        this.relation = relation;
    }

    /**
     * Converts the 1-based JDBC column to the relation's 0-based attribute, so column 1 is
     * attribute 0; out-of-range indexes throw before the relation is asked.
     */
    private Attribute get(int column) throws SQLException {
        if (column < 1 || column > relation.getNumAttributes()) {
            throw new SQLException("Invalid column index: " + column);
        }
        return relation.getAttribute(column - 1);
    }

    public int getColumnCount() throws SQLException { return relation.getNumAttributes(); }
    public String getColumnName(int column) throws SQLException { return get(column).getName(); }
    /**
     * The label is the attribute name too; no separate alias is kept.
     */
    public String getColumnLabel(int column) throws SQLException { return get(column).getName(); }
    public int getColumnType(int column) throws SQLException { return get(column).getType(); }
    public String getColumnTypeName(int column) throws SQLException { return Attribute.getTypeName(get(column).getType()); }
    /**
     * Every column reports Object as its class name, whatever its type.
     */
    public String getColumnClassName(int column) throws SQLException { return Object.class.getName(); }
    /**
     * The attribute length serves as both display size and precision, and the scale is always 0.
     */
    public int getColumnDisplaySize(int column) throws SQLException { return get(column).getLength(); }
    public int getPrecision(int column) throws SQLException { return get(column).getLength(); }
    public int getScale(int column) throws SQLException { return 0; }
    public boolean isSigned(int column) throws SQLException { return Attribute.isNumberType(get(column).getType()); }
    /**
     * Nullability is not tracked, so it is reported as unknown.
     */
    public int isNullable(int column) throws SQLException { return ResultSetMetaData.columnNullableUnknown; }
    public boolean isAutoIncrement(int column) throws SQLException { return false; }
    public boolean isCaseSensitive(int column) throws SQLException { return true; }
    public boolean isSearchable(int column) throws SQLException { return true; }
    public boolean isCurrency(int column) throws SQLException { return false; }
    /**
     * Columns are read-only, matching the result set that builds this metadata.
     */
    public boolean isReadOnly(int column) throws SQLException { return true; }
    public boolean isWritable(int column) throws SQLException { return false; }
    public boolean isDefinitelyWritable(int column) throws SQLException { return false; }
    /**
     * Schema, table and catalog come back as empty strings, not null.
     */
    public String getSchemaName(int column) throws SQLException { return ""; }
    public String getTableName(int column) throws SQLException { return ""; }
    public String getCatalogName(int column) throws SQLException { return ""; }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (!iface.isInstance(this)) {
            throw new SQLException("Not a wrapper for " + iface);
        }
        return iface.cast(this);
    }
}
