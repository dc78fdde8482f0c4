/*
 * Streams the rows of a ServiceNow query: each next asks the TableData to fill the inherited tuple
 * and counts the row.
 */
package snow.jdbc;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.TableData;
import unity.generic.jdbc.ResultSetImpl;

/*
 * JDBC Interface
 */
/** Implements the JDBC ResultSet interface over the rows of a ServiceNow query.
*/
public class SNowResultSet extends ResultSetImpl
{
  private TableData data;

  public SNowResultSet(TableData data, Relation relation, int type, SNowStatement statement)
  {
    super(relation);
    this.data = data;
    this.statement = statement;
  }

  public boolean next() throws SQLException
  {
    // A closed result set returns false without reading further rows.
    if (closed || !data.next(tuple))
      return false;
    row++;
    return true;
  }
}
