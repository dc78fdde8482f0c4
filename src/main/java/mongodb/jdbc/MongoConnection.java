/*
 * Adapts a MongoDB server connection to the JDBC Connection API. The constructor picks the
 * database name, builds a ServerConnection and connects it at once. Statements, prepared
 * statements, metadata and arrays are then created on demand and share that inherited connection
 * field. createStatement keeps at most one current statement per connection by closing the
 * previous one.
 */
package mongodb.jdbc;

import com.mongodb.DB;

import java.sql.Array;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.ResourceBundle;

import mongodb.conn.ServerConnection;

import unity.engine.Attribute;
import unity.generic.jdbc.ConnectionImpl;
import unity.jdbc.UnityDriver;

/**
 * This class implements JDBC Connection.
 */
public class MongoConnection extends ConnectionImpl {

  /** Resource bundle for error messages. */
  protected static ResourceBundle resources =
                ResourceBundle.getBundle("resources/mongo/MongoConnection",
                locale);

  /**
   * Creates a connection to the given server and database.
   * A "dbname" entry in clientInfo overrides the database name.
   */
  public MongoConnection(String url, String host, int port, String dbName_, Properties clientInfo)
      throws SQLException {
    this.url = url;
    this.clientInfo = clientInfo;
    // A null clientInfo becomes an empty Properties, so the containsKey lookup and connect below
    // always receive a non-null object.
    if (this.clientInfo == null)
      this.clientInfo = new Properties();
    
    String dbname = dbName_;
    // A "dbname" property wins over the argument; for example, dbName_ "test" with clientInfo
    // dbname=sales connects to "sales".
    if (this.clientInfo.containsKey("dbname"))
    	{
    	dbname = this.clientInfo.getProperty("dbname");
    	}
    
    if (UnityDriver.DEBUG)
   	{
   	System.out.println("Database to connect to:.  URL:  " + host + " Port: " + port +" Database name: " + dbName_ );
   	}
    
    connection = new ServerConnection(host, port, dbname, this.url, this);

    // connect runs only after the ServerConnection exists, and it gets the same clientInfo, so any
    // failure there is thrown out of the constructor.
    connection.connect(this.clientInfo);
  }


  // Interface methods to implement -------------------------------

  /**
   * @see java.sql.Connection#createStatement(int, int, int)
   */
  public Statement createStatement(int resultSetType,
                                   int resultSetConcurrency,
                                   int resultSetHoldability)
                            throws SQLException {
    // Both checks run before the previous statement is touched, so a rejected request leaves the
    // current statement open.
    if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE)
      throw new SQLException(resources.getString("nosupportScrollSensitive"));
    if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE)
      throw new SQLException(resources.getString("nosupportConcurUpdatable"));
    // Creating a new statement closes the one returned by the last call, so callers cannot hold
    // two live statements from this method.
    if (currentStatement != null)
      currentStatement.close();

    currentStatement = new MongoStatement(this,
                                              connection,
                                              resultSetType,
                                              resultSetConcurrency);
    return currentStatement;
  }

  /**
   * @see java.sql.Connection#getMetaData()
   */
  public DatabaseMetaData getMetaData() throws SQLException {
    return new MongoDatabaseMetaData(this, connection);
  }

  /**
   * @see java.sql.Connection#prepareStatement(String, int, int)
   */
  public PreparedStatement prepareStatement(String sql,
                                            int resultSetType,
                                            int resultSetConcurrency)
                                     throws SQLException {
      // Prepared statements are not stored in currentStatement, so they stay open when other
      // statements are made, and no type or concurrency check is applied.
      return new MongoPreparedStatement(this, connection, resultSetType, resultSetConcurrency, sql);
  }

  /**
   * @see java.sql.Connection#prepareStatement(String, int, int, int)
   */
  public PreparedStatement prepareStatement(String sql,
                                            int resultSetType,
                                            int resultSetConcurrency,
                                            int resultSetHoldability)
                                     throws SQLException {
    // Holdability is accepted but not passed on; creation matches the three-argument form.
    return new MongoPreparedStatement(this, connection, resultSetType, resultSetConcurrency, sql);
  }

  /**
   * Each type branch wraps the same elements in a new MongoArray, so the result is that wrapped
   * array whatever typeName resolves to.
   */
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    MongoArray array = null;
    int type = Attribute.getType(typeName);
    if (type == Types.ARRAY) {
    	array = new MongoArray<Object>(elements);
    } else if (Attribute.getType(typeName) == Types.LONGVARCHAR) {
    	array = new MongoArray<Object>(elements);
    } else if (Attribute.getType(typeName) == Types.VARCHAR) {
    	array = new MongoArray<Object>(elements);
    } else {
    	array = new MongoArray<Object>(elements);
    }
    return array;
  }
  
  /**
   * Rebuilds the schema of the underlying server connection.
   */
  public void rebuildSchema() throws SQLException
  	{
	  ((ServerConnection)connection).buildSchema();
  	}
  
  /**
   * Returns the MongoDB database handle, or null if not connected.
   */
  public DB getDB()
  	{
	  // The null check comes before the cast, so an unset connection yields null instead of an
	  // exception.
	  if (connection == null) return null;
	  return ((ServerConnection)connection).getDB();
  	}
}
