/*
 * Turns SQL into MongoDB operations. Queries are parsed against the connection's schema,
 * translated by MongoBuilder, and run through the server connection, which returns a cursor-backed
 * result set. Updates go through a separate validating parser and run directly on the database.
 * Error texts come from the resources/mongo/MongoStatement bundle.
 */
package mongodb.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;

import mongodb.conn.ServerConnection;
import mongodb.query.MongoBuilder;
import mongodb.query.MongoQuery;

import unity.annotation.AnnotatedSourceDatabase;
import unity.engine.IServerConnection;
import unity.generic.jdbc.StatementImpl;
import unity.jdbc.UnityDriver;
import unity.parser.GlobalParser;
import unity.parser.PTreeBuilderValidater;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;

/**
 * Implements the JDBC Statement interface for MongoDB. A SELECT is checked against the sampled
 * schema and runs as a find; INSERT, UPSERT and CREATE INDEX name any collection and field, as
 * MongoDB keeps no schema, and the schema is sampled again after them.
 */
public class MongoStatement extends StatementImpl {
  protected static ResourceBundle resources = ResourceBundle.getBundle("resources/mongo/MongoStatement", locale);

  public MongoStatement(MongoConnection connection, IServerConnection iConnection, int resultSetType, int resultSetConcurrency) {
    super(connection, iConnection, resultSetType, resultSetConcurrency);
  }

  public ResultSet executeQuery(String sql) throws SQLException {
    return executeQuery(parseQuery(sql));
  }

  protected GlobalQuery parseQuery(String sql) throws SQLException {
    // Parsing uses the schema as it is at this call, so fields added through an earlier update's
    // rebuild are visible.
    return new GlobalParser(false, true).parse(sql, con.getSchema());
  }

  protected ResultSet executeQuery(GlobalQuery gq) throws SQLException {
    // Any earlier result set of this statement is closed first.
    if (_results != null)
      _results.close();
    _results = null;
    // queryActive stays false if translation or execution below throws.
    queryActive = false;

    if (UnityDriver.DEBUG)
      gq.printTree();
    MongoQuery query = new MongoBuilder(gq.getLogicalQueryTree().getRoot()).toQuery();
    // A max rows of 0 means no cap; otherwise it can only lower the query's limit.
    if (_maxRows > 0)
      query.setMaxRows(_maxRows);
    if (UnityDriver.DEBUG)
      System.out.println("MongoDB query: " + query.toMongoString());

    // con must be a ServerConnection. The find runs there, and its cursor is registered under a
    // new statement id.
    _results = ((ServerConnection) con).executeQuery(query, _resultSetType, this);
    queryActive = true;
    return _results;
  }

  public int executeUpdate(String sql) throws SQLException {
    return executeUpdate(parseUpdate(sql));
  }

  protected GlobalUpdate parseUpdate(String sql) throws SQLException {
    PTreeBuilderValidater validater = new PTreeBuilderValidater(con.getSchema(), false,
        (AnnotatedSourceDatabase) con.getDatabase());
    return validater.validateUpdate(validater.buildPTree(sql));
  }

  protected int executeUpdate(GlobalUpdate gu) throws SQLException {
    // Updates use the plan's logical tree, whose root is the insert, upsert or index node that
    // MongoBuilder checks for.
    MongoQuery query = new MongoBuilder(gu.getPlan().getLogicalQueryTree().getRoot()).toQuery();
    if (UnityDriver.DEBUG)
      System.out.println("MongoDB statement: " + query.toMongoString());

    Object result;
    try {
      result = query.run(((ServerConnection) con).getDB());
    } catch (SQLException e) {
      // SQLExceptions pass through unchanged; other driver errors are wrapped with the errorUpdate
      // text.
      throw e;
    } catch (Exception e) {
      throw new SQLException(resources.getString("errorUpdate") + e.getMessage(), e);
    }
    // Collections and fields may be new, so the schema is sampled again.
    ((ServerConnection) con).buildSchema();
    // An insert returns 1. Any run result that is not an Integer is reported as 0 rows.
    return result instanceof Integer ? (Integer) result : 0;
  }
}
