/*
 * Wraps the elements of a MongoDB list so that a result set can return them as a java.sql.Array.
 * Every element is reported as JAVA_OBJECT, and the result-set views throw
 * SQLFeatureNotSupportedException.
 */
package mongodb.jdbc;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

/**
 * A java.sql.Array over the elements of a MongoDB array value.
 */
public class MongoArray<T> implements Array {
  /**
   * The array given to the constructor. getArray returns this same array, not a copy.
   */
  private T[] elements;

  public MongoArray(T[] elements) {
    this.elements = elements;
  }

  public String getBaseTypeName() throws SQLException {
    return "JAVA_OBJECT";
  }

  public int getBaseType() throws SQLException {
    return Types.JAVA_OBJECT;
  }

  public Object getArray() throws SQLException {
    return elements;
  }

  public Object getArray(Map<String, Class<?>> map) throws SQLException {
    return elements;
  }

  /** Elements from index (1-based) on, count of them. */
  public Object getArray(long index, int count) throws SQLException {
    // Index 2 with count 3 gives copyOfRange(elements, 1, 4), the second to fourth elements. A
    // range past the end is padded with nulls, and index 0 throws.
    return Arrays.copyOfRange(elements, (int) index - 1, (int) index - 1 + count);
  }

  public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
    return getArray(index, count);
  }

  public ResultSet getResultSet() throws SQLException { throw new SQLFeatureNotSupportedException(); }

  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }

  public ResultSet getResultSet(long index, int count) throws SQLException { throw new SQLFeatureNotSupportedException(); }

  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }

  public void free() throws SQLException {
    // After free, getArray returns null and toString prints null.
    elements = null;
  }

  public String toString() {
    return Arrays.toString(elements);
  }
}
