package pig.jdbc;

import java.sql.SQLException;

import unity.engine.IServerConnection;
import unity.generic.jdbc.DatabaseMetaDataImpl;

/*
 * Pig Database Meta Data
 */
public class PigDatabaseMetaData extends DatabaseMetaDataImpl 
{

  /**
   * CATALOG is a field of the base class, set for each metadata object, so other drivers'
   * metadata keep their own.
   */
  {
    CATALOG = "pig";
  }

	public PigDatabaseMetaData(PigConnection connection, IServerConnection iConn) 
  {
		super(connection,iConn,new PigDriver());
	}

	/** Get the name of drivers database product name.
   *
	*/
	public String getDatabaseProductName() throws SQLException 
  {
		return "PigDB";
	}

	/** Get the name of drivers jdbc implementation.
   *
	*/
	public String getDriverName() throws SQLException 
  {
		return "Pig JDBC";
	}
}
