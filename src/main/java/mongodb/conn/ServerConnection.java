/*
 * Makes one MongoDB database look like a relational source. connect opens the client and then
 * calls buildSchema, which samples each collection into a table description that the SQL layer
 * checks statements against. executeQuery runs a translated find and files its cursor under a new
 * statement id; the TableData in the returned result set carries that id, and next copies one
 * document per call into the given tuple. MongoStatement calls buildSchema again after every
 * update, and it uses getDB to run writes directly.
 */
package mongodb.conn;

import com.mongodb.BasicDBList;
import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import mongodb.jdbc.MongoArray;
import mongodb.jdbc.MongoResultSet;
import mongodb.jdbc.MongoStatement;
import mongodb.query.MongoQuery;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.TableData;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;

/**
 * The connection to one MongoDB database through the com.mongodb 2.x API. Its schema is built from
 * sampled documents: each collection is a table whose fields are the keys of its first documents.
 * Query cursors are kept by statement id so that next(id, tuple) reads the rows of that statement.
 */
public class ServerConnection implements IServerConnection {
    /** Documents read from each collection to find its fields. */
    private static final int SAMPLE_SIZE = 100;

    private String host;
    private int port;
    private String dbName;
    private String url;
    private String userName;
    /**
     * Null before connect and after close.
     */
    private MongoClient client;
    private DB db;
    private SourceDatabase database;
    private GlobalSchema schema;
    /**
     * Open cursors by statement id. An entry leaves the map when its cursor runs dry or when close
     * is called.
     */
    private HashMap<Integer, DBCursor> cursors = new HashMap<Integer, DBCursor>();
    /**
     * Last id handed out. Ids start at 1 and are not reused within this connection.
     */
    private int lastStatementId = 0;

    /**
     * Only stores the address; nothing reaches the server until connect.
     */
    public ServerConnection(String host, int port, String dbName, String url, Connection conn) {
        this.host = host;
        this.port = port;
        this.dbName = dbName;
        this.url = url;
    }

    public void connect(Properties properties) throws SQLException {
        // A URL without a database part leaves dbName null, and a database is needed both for the
        // credential and for getDB.
        if (dbName == null || dbName.equals(""))
            throw new SQLException("No database given in the URL: " + url);
        userName = properties.getProperty("user");
        String password = properties.getProperty("password");
        try {
            ServerAddress address = new ServerAddress(host, port);
            // Credentials are sent only when a user is given.
            if (userName != null && !userName.equals("")) {
                // A missing password becomes an empty one, so a user name alone still builds a
                // credential.
                MongoCredential credential = MongoCredential.createCredential(userName, dbName,
                        (password == null ? "" : password).toCharArray());
                client = new MongoClient(address, Arrays.asList(credential));
            } else {
                client = new MongoClient(address);
            }
            // The schema is built inside connect, so a connection that opens always has a schema,
            // and a sampling failure fails the connect.
            db = client.getDB(dbName);
            buildSchema();
        } catch (SQLException e) {
            // Rethrown as is, so an error from buildSchema keeps its own message instead of being
            // wrapped as a connection failure.
            throw e;
        } catch (Exception e) {
            throw new SQLException("Unable to connect to MongoDB at " + host + ":" + port + ". " + e, e);
        }
    }

    /**
     * Builds the schema again from sampled documents of each collection.
     */
    public void buildSchema() throws SQLException {
        if (UnityDriver.DEBUG)
            System.out.println("Building schema of MongoDB database " + dbName);
        try {
            AnnotatedSourceDatabase sdb = new AnnotatedSourceDatabase(dbName, dbName, "MongoDB",
                    "", url, "mongodb.jdbc.MongoDriver", '"');
            sdb.setJavaDriverClassName("mongodb.jdbc.MongoDriver");
            LinkedHashMap<String, SourceTable> tables = new LinkedHashMap<String, SourceTable>();
            for (String name : db.getCollectionNames()) {
                // System collections are left out of the schema.
                if (name.startsWith("system."))
                    continue;
                // Each key gets the type of its first non-null value; _id comes first.
                LinkedHashMap<String, Integer> types = new LinkedHashMap<String, Integer>();
                // Putting _id in first with no type fixes its position at 1, whatever key order
                // the documents use.
                types.put("_id", null);
                // Only the first SAMPLE_SIZE documents that find returns are read. A key that
                // first appears in a later document gets no column until a rebuild happens to
                // sample it.
                DBCursor cursor = db.getCollection(name).find().limit(SAMPLE_SIZE);
                while (cursor.hasNext()) {
                    DBObject doc = cursor.next();
                    for (String key : doc.keySet()) {
                        Object value = doc.get(key);
                        // A key seen so far only with null values is typed by its next non-null
                        // value. A key already typed keeps its first type, so a field holding 1 in
                        // one document and a string in a later one stays INTEGER.
                        if (types.get(key) == null)
                            types.put(key, value == null ? null : getType(value));
                    }
                }
                cursor.close();

                HashMap<String, SourceField> fields = new HashMap<String, SourceField>();
                int position = 1;
                for (Map.Entry<String, Integer> e : types.entrySet()) {
                    // Keys that were only ever null, or never present, are typed VARCHAR.
                    int type = e.getValue() == null ? Types.VARCHAR : e.getValue();
                    // Positions follow the first-seen order of the keys, starting at 1 for _id.
                    // The HashMap keeps no order, so this number is what carries the order.
                    fields.put(e.getKey(), new AnnotatedSourceField(null, null, name, e.getKey(), type,
                            Attribute.getTypeName(type), 0, 0, 0, 1, null, null, 0, position++, "YES"));
                }
                AnnotatedSourceTable table = new AnnotatedSourceTable(null, null, name, null, fields, null);
                table.setParentDatabase(sdb);
                tables.put(name, table);
            }
            // The new database and schema replace the old ones only after every collection was
            // read, so a failure part-way leaves the previous schema in place.
            sdb.setSourceTables(tables);
            database = sdb;
            schema = new GlobalSchema();
            schema.addDatabase(sdb);
            schema.linkForeignKeysAndJoinsAll();
        } catch (Exception e) {
            throw new SQLException("Unable to build the schema of MongoDB database " + dbName + ". " + e, e);
        }
    }

    /** The SQL type of a document value. */
    private static int getType(Object value) {
        // Values of any other class, such as strings and nested documents, fall through to
        // VARCHAR. For example, a document {qty: 3L, tags: [...]} gives qty BIGINT and tags ARRAY.
        if (value instanceof Integer)
            return Types.INTEGER;
        if (value instanceof Long)
            return Types.BIGINT;
        if (value instanceof Double)
            return Types.DOUBLE;
        if (value instanceof Boolean)
            return Types.BOOLEAN;
        if (value instanceof Date)
            return Types.TIMESTAMP;
        if (value instanceof List)
            return Types.ARRAY;
        return Types.VARCHAR;
    }

    /**
     * Runs a find and returns a result set that reads its cursor through next.
     */
    public ResultSet executeQuery(MongoQuery query, int type, MongoStatement st) throws SQLException {
        DBCursor cursor;
        try {
            // Only a plain find returns a DBCursor, so this path expects the query built for a
            // SELECT.
            cursor = (DBCursor) query.run(db);
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
        // The id is incremented before use, so the first query gets 1. The TableData below carries
        // the same id so that next can find this cursor.
        cursors.put(++lastStatementId, cursor);
        TableData td = new TableData(this, type != ResultSet.TYPE_FORWARD_ONLY, lastStatementId);
        td.setRelation(query.getRelation());
        return new MongoResultSet(td, query.getRelation(), type, st);
    }

    public boolean next(int executorId, Tuple tuple) throws SQLException {
        DBCursor cursor = cursors.get(executorId);
        if (cursor == null)
            return false;
        if (!cursor.hasNext()) {
            // The cursor is closed and dropped as soon as it runs dry, so any later call with the
            // same id also returns false.
            cursors.remove(executorId).close();
            return false;
        }
        // The tuple is filled in the order of its relation's attributes.
        DBObject doc = cursor.next();
        Relation r = tuple.getRelation();
        for (int i = 0; i < r.getNumAttributes(); i++) {
            // A column is read by its field's name; its own name may be an alias.
            Attribute a = r.getAttribute(i);
            // A document that lacks the key yields null for that column, so sparse documents still
            // fill every column.
            Object value = doc.get(a.getReference() == null ? a.getName() : a.getReference().getField().getColumnName());
            // Arrays are read as java.sql.Array, dates as Timestamp.
            if (value instanceof BasicDBList)
                value = new MongoArray<Object>(((BasicDBList) value).toArray());
            else if (value instanceof Date)
                value = new Timestamp(((Date) value).getTime());
            tuple.setObject(i, value);
        }
        return true;
    }

    public boolean get(int eid, int pos, Tuple tuple) throws SQLException {
        return false;
    }

    public int getLast(int eid) throws SQLException {
        return 0;
    }

    /**
     * Closes every cursor still open, then the client. A second call finds no cursors and a null
     * client.
     */
    public void close() throws SQLException {
        for (DBCursor cursor : cursors.values())
            cursor.close();
        cursors.clear();
        if (client != null)
            client.close();
        client = null;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Null until connect has built the schema.
     */
    public SourceDatabase getDatabase() {
        return database;
    }

    /**
     * Null until connect has built the schema; it is replaced on every rebuild.
     */
    public GlobalSchema getSchema() throws SQLException {
        return schema;
    }

    public void setFetchSize(int size, int eid) {
    }

    /**
     * MongoStatement runs writes against this database directly.
     */
    public DB getDB() {
        return db;
    }
}
