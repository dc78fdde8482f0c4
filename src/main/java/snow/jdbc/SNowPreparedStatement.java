/*
 * Keeps the SQL text given at prepare time. On each execute call it builds a literal SQL string
 * from the current parameters and runs it through the inherited SNowStatement methods. Parameters
 * are looked up by their 1-based position among the ? marks.
 */
package snow.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import unity.engine.IServerConnection;

/*
 * JDBC Interface
 */
/** Implements the JDBC PreparedStatement interface for SNow: each ? is replaced by its parameter
 * written as an SQL literal, and the resulting SQL runs as a statement.
*/
public class SNowPreparedStatement extends SNowStatement
{
  private String sql;

  public SNowPreparedStatement(SNowConnection connection, IServerConnection iConnection, int resultSetType, int resultSetConcurrency, String sql)
  {
    super(connection, iConnection, resultSetType, resultSetConcurrency);
    this.sql = sql;
  }

  @Override
  public ResultSet executeQuery() throws SQLException
  {
    return executeQuery(substitute());
  }

  @Override
  public int executeUpdate() throws SQLException
  {
    return executeUpdate(substitute());
  }

  @Override
  public boolean execute() throws SQLException
  {
    return execute(substitute());
  }

  /** The SQL with each ? outside quotes replaced by its parameter: numbers and booleans as written,
   * null as NULL, anything else as a quoted string.
   */
  private String substitute() throws SQLException
  {
    // quote holds the open quote character, or 0 outside quotes, and a ? inside a quoted literal
    // or identifier is copied unchanged. Example: in a='?' AND b=? only the second mark is taken,
    // as parameter 1.
    StringBuilder sb = new StringBuilder(sql.length() + 32);
    int index = 0;
    char quote = 0;
    for (char c : sql.toCharArray())
    {
      if (quote == 0 && c == '?')
      {
        index++;
        if (!parameters.containsKey(index))
          throw new SQLException(resources.getString("missingParameter") + index);
        Object value = parameters.get(index);
        if (value == null)
          sb.append("NULL");
        else if (value instanceof Number || value instanceof Boolean)
          sb.append(value);
        else
          sb.append('\'').append(value.toString().replace("'", "''")).append('\'');
        continue;
      }
      // A doubled quote inside a literal closes it and reopens it, so the state is correct
      // afterwards.
      if (c == quote)
        quote = 0;
      else if (quote == 0 && (c == '\'' || c == '"'))
        quote = c;
      sb.append(c);
    }
    return sb.toString();
  }
}
