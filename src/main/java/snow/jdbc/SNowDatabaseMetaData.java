package snow.jdbc;

import java.sql.SQLException;

import unity.engine.IServerConnection;
import unity.generic.jdbc.DatabaseMetaDataImpl;

/*
 * SNow Database Meta Data
 */
public class SNowDatabaseMetaData extends DatabaseMetaDataImpl 
{

  {
    // No catalog of its own: each table reports its database's name.
    CATALOG = null; 
  }

	public SNowDatabaseMetaData(SNowConnection connection, IServerConnection iConn) 
  {
		super(connection,iConn,new SNowDriver());
	}

	/** Get the name of drivers database product name.
   *
	*/
	public String getDatabaseProductName() throws SQLException 
  {
		return "ServiceNow";
	}

	/** Get the name of drivers jdbc implementation.
   *
	*/
	public String getDriverName() throws SQLException 
  {
		return "ServiceNow JDBC";
	}

  public String getURL() throws SQLException
  {
    // Reports the URL held by the server connection's database.
    return serverConnection.getDatabase().getURL();
  }
}
