/*
 * Keeps the SQL text. At each execution it parses the text afresh and binds the values collected
 * by the inherited setters, then hands the bound tree to MongoStatement's execution path.
 */
package mongodb.jdbc;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import unity.engine.IServerConnection;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;

/**
 * A prepared statement: each execution parses the SQL and binds the ? parameters into its
 * logical tree.
 */
public class MongoPreparedStatement extends MongoStatement {
  private String sql;

  public MongoPreparedStatement(MongoConnection connection, IServerConnection iConnection, int resultSetType, int resultSetConcurrency, String sql) {
    super(connection, iConnection, resultSetType, resultSetConcurrency);
    this.sql = sql;
  }

  public ResultSet executeQuery() throws SQLException {
    GlobalQuery gq = parseQuery(sql);
    // Parameters are bound by index with the type recorded when they were set. Parsing on every
    // run means a schema rebuilt by an earlier update is used.
    for (Map.Entry<Integer, Object> p : parameters.entrySet())
      gq.setParameter(p.getKey(), parameterTypes.get(p.getKey()), p.getValue());
    return executeQuery(gq);
  }

  public int executeUpdate() throws SQLException {
    GlobalUpdate gu = parseUpdate(sql);
    for (Map.Entry<Integer, Object> p : parameters.entrySet())
      gu.setParameter(p.getKey(), parameterTypes.get(p.getKey()), p.getValue());
    return executeUpdate(gu);
  }

  public boolean execute() throws SQLException {
    String s = sql.trim().toLowerCase();
    // Only text that starts with select, ignoring case and leading blanks, runs as a query;
    // everything else goes through executeUpdate.
    if (s.startsWith("select")) {
      executeQuery();
      // -1 is the JDBC update count that goes with a result set.
      updateCount = -1;
      return true;
    }
    _results = null;
    updateCount = executeUpdate();
    return false;
  }

  public void setArray(int index, Array x) throws SQLException {
    // Stored as ARRAY; MongoBuilder turns the Array into a List when it builds the document.
    setParameter(index, x, Types.ARRAY);
  }
}
