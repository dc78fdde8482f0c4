/*
 * Runs read-only SQL over a ServiceNow server connection: executeQuery closes any earlier result,
 * caps the row count at maxRows by rewriting the LIMIT clause, and hands the SQL to
 * ServerConnection, while executeUpdate always fails. setQuery stores a query object so
 * getQueryString can report it.
 */
package snow.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;

import snow.conn.ServerConnection;
import snow.query.SNowQuery;

import unity.engine.IServerConnection;
import unity.generic.jdbc.StatementImpl;
import unity.query.LimitInfo;
import unity.util.StringFunc;

/*
 * JDBC Interface
 */
/** Implements the JDBC Statement interface for SNow
*/
public class SNowStatement extends StatementImpl
{
  protected static ResourceBundle resources = ResourceBundle.getBundle("resources/snow/SNowStatement",locale);

  private SNowQuery query;
  
  public SNowStatement(SNowConnection connection, IServerConnection iConnection,int resultSetType,int resultSetConcurrency)
  {
    super(connection,iConnection,resultSetType,resultSetConcurrency);
  }
  
  public ResultSet executeQuery(String sql) throws SQLException
  {
    ResultSet results;
    
    if(this._results!=null)
      this._results.close();
    this.queryActive = false;
    this._results=null;
    this.query = null;

    // With maxRows 50, LIMIT 100 becomes LIMIT 50, LIMIT 10 stays, and SQL without LIMIT gains
    // LIMIT 50; maxRows 0 leaves the SQL untouched.
    if(this._maxRows>0)
    {
      LimitInfo linf = LimitInfo.parse(sql);

      if(linf.hasLimit)
        linf.rowCount=Math.min(linf.rowCount,this._maxRows);
      else
        linf.rowCount = this._maxRows;

      linf.hasLimit = true;
      sql = StringFunc.replaceLimit(sql,linf);
    }

    results = ((ServerConnection)this.con).executeQuery(sql, this._resultSetType, this);

    this._results=results;

    this.queryActive = true;
        
    return this._results;        
  } 
  
  @Override 
  public int executeUpdate(String sql) throws SQLException 
  {
    // Both branches throw: SQL starting with select gets the errorExecuteUpdate message, anything
    // else errorUpdate.
    if(sql.toLowerCase().trim().startsWith("select"))
      throw new SQLException(this.resources.getString("errorExecuteUpdate")+sql);
    throw new SQLException(this.resources.getString("errorUpdate")+sql);
	}


  public String getQueryString()
  {
    if(this.query==null)
      return "";

    // A failure while rendering the query yields an empty string, as does having no query.
    try
    {
      return this.query.getQueryString();
    }
    catch(Exception e)
    {
    }

    return "";
  }

  public void setQuery(SNowQuery query)
  {
    this.query = query;
  }
  
}
