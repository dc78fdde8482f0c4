/*
 * Opens a JDBC connection to a ServiceNow source. The constructor builds a ServerConnection for
 * the URL and connects it with the client properties, and all statements and metadata objects
 * share that one server connection. Only one plain statement is kept as current at a time.
 */
package snow.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.ResourceBundle;

import snow.conn.ServerConnection;

import unity.generic.jdbc.ConnectionImpl;
import unity.jdbc.UnityDriver;

/*
 * JDBC Interface
 */
/** Implements the JDBC Connection interface.
*/
public class SNowConnection extends ConnectionImpl
{
  protected static ResourceBundle resources = ResourceBundle.getBundle("resources/snow/SNowConnection",locale);

  public SNowConnection(String url,Properties clientInfo) throws SQLException
  {
    this.url = url;
    this.clientInfo = clientInfo;
    // A null clientInfo becomes empty properties, so connect always receives a non-null object.
    if (this.clientInfo == null)
      this.clientInfo = new Properties();

    if (UnityDriver.DEBUG)
      System.out.println("Database to connect to:."+"  URL:  "+ url);

    this.connection = new ServerConnection(this.url,this);
    this.connection.connect(this.clientInfo);
  }
  
   
  
  @Override
  public Statement createStatement(int resultSetType,int resultSetConcurrency,int resultSetHoldability) throws SQLException    
  {
		  // Scroll-sensitive result sets and updatable concurrency are rejected before any
		  // statement is created; holdability is ignored.
		  if(resultSetType==ResultSet.TYPE_SCROLL_SENSITIVE)
      {
          throw new SQLException(resources.getString("nosupportScrollSensitive"));
      }
		  if(resultSetConcurrency==ResultSet.CONCUR_UPDATABLE)
      {
          throw new SQLException(resources.getString("nosupportConcurUpdatable"));
      }
      // Creating a new statement closes the previous one first.
      if(this.currentStatement!=null)
      {
          this.currentStatement.close();
      }
      
      this.currentStatement=new SNowStatement(this,this.connection,resultSetType,resultSetConcurrency);
      return currentStatement;
  }
  @Override
  public DatabaseMetaData getMetaData() throws SQLException
  {
    return new SNowDatabaseMetaData(this,this.connection);
  }

  @Override
  public PreparedStatement prepareStatement(String sql,int resultSetType,int resultSetConcurrency) throws SQLException
  {
    return new SNowPreparedStatement(this,this.connection,resultSetType,resultSetConcurrency,sql);
  }

  /**
   * Holdability is dropped here too, and prepared statements are not recorded as currentStatement.
   */
  @Override
  public PreparedStatement prepareStatement(String sql,int resultSetType,int resultSetConcurrency,int resultSetHoldability) throws SQLException
  {
    return new SNowPreparedStatement(this,this.connection,resultSetType,resultSetConcurrency,sql);
  }
  
}
