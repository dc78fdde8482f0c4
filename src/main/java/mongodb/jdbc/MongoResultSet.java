/*
 * Reads rows through a TableData that is tied to the server connection's cursor. The relation
 * given to the parent sets the column layout.
 */
package mongodb.jdbc;

import java.sql.Array;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.TableData;
import unity.generic.jdbc.ResultSetImpl;

/**
 * The rows of a find, read one document at a time from the server connection's cursor.
 */
public class MongoResultSet extends ResultSetImpl {
  private TableData data;

  public MongoResultSet(TableData data, Relation relation, int type, MongoStatement st) {
    super(relation);
    this.data = data;
    this.statement = st;
  }

  public boolean next() throws SQLException {
    if (closed || !data.next(tuple))
      return false;
    // row advances only when a document was actually read.
    row++;
    return true;
  }

  public Array getArray(int column) throws SQLException {
    // Array columns hold the MongoArray values set by the server connection. A null column returns
    // null.
    return (Array) getObject(column);
  }

  public Array getArray(String label) throws SQLException {
    return getArray(findColumn(label));
  }
}
