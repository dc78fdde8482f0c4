/*
 * Supplies the MongoDB product and driver names to the shared metadata implementation, which
 * answers everything else from the server connection it is given.
 */
package mongodb.jdbc;

import java.sql.SQLException;

import unity.engine.IServerConnection;
import unity.generic.jdbc.DatabaseMetaDataImpl;

/**
 * Database metadata of a MongoDB connection: its collections and their sampled fields.
 */
public class MongoDatabaseMetaData extends DatabaseMetaDataImpl {

  public MongoDatabaseMetaData(MongoConnection connection, IServerConnection iConn) {
    super(connection, iConn, new MongoDriver());
  }

  public String getDatabaseProductName() throws SQLException {
    return "MongoDB";
  }

  public String getDriverName() throws SQLException {
    return "MongoDB JDBC";
  }

  public String getURL() throws SQLException {
    // Reads the URL stored when the schema was built, so it needs a connected server connection.
    return serverConnection.getDatabase().getURL();
  }
}
