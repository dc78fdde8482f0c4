/*
 * Opens a Pig local-mode server over a data folder and answers single-table SELECTs by translating
 * them to Pig Latin. connect must run first: it reads the xspec named by the schema property into
 * a GlobalSchema and starts the PigServer that executeQuery later uses. executeQuery parses the
 * SQL against that schema and has the logical tree generate a script. It then registers the script
 * line by line, reads the alias R back and copies its tuples into a LocalResultSet. close shuts
 * the server down.
 */
package pig.conn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.io.FileManager;
import unity.jdbc.LocalResultSet;
import unity.jdbc.UnityDriver;
import unity.parser.GlobalParser;
import unity.query.GQDatabaseRef;
import unity.query.LQNode;
import unity.query.LQTree;

/**
 * Runs single-table SELECTs on the text files of a data folder: each is translated to Pig Latin
 * and run by Apache Pig in local mode. The tables are those of the xspec named by the schema
 * property; table t is the comma-separated file t.csv of the folder.
 */
public class ServerConnection implements IServerConnection {
    private String folder;
    private String userName;
    private GlobalSchema schema;
    private AnnotatedSourceDatabase database;
    private PigServer server;

    public ServerConnection(String folder) {
        // Stored absolute, so the folder that the Pig script receives through the relation's
        // folder property, and that error messages quote, does not depend on the working
        // directory.
        this.folder = new File(folder).getAbsolutePath();
    }

    public void connect(Properties properties) throws SQLException {
        userName = properties.getProperty("user");
        String schemaLoc = properties.getProperty("schema");
        // Both checks run before anything is opened, so a missing schema property or data folder
        // fails without starting Pig.
        if (schemaLoc == null)
            throw new SQLException("The schema property must name the xspec of the tables in " + folder);
        if (!new File(folder).isDirectory())
            throw new SQLException("No data folder: " + folder);
        // The try-with-resources closes the xspec stream once the schema is read, also when the
        // import fails.
        try (InputStream in = FileManager.openInputFile(schemaLoc)) {
            // the driver loads the mappings that the parser and the Pig functions read
            Class.forName("unity.jdbc.UnityDriver");
            schema = new GlobalSchema();
            // importSchema builds the annotated database from the xspec; executeQuery later uses
            // both it and the schema, so connect must come before any query.
            database = schema.importSchema(in);
            schema.addDatabase(database);
            Properties props = new Properties();
            // Pig fails after the job while collecting task statistics without this
            props.setProperty("pig.stats.notaskreport", "true");
            // LIMIT after ORDER BY fails to deserialize on Java 17 when LIMIT is pushed into the sort
            props.setProperty("pig.optimizer.rules.disabled", "LimitOptimizer");
            // The server lives until close and serves every query of this connection.
            server = new PigServer(ExecType.LOCAL, props);
        } catch (IOException | ClassNotFoundException e) {
            throw new SQLException("Cannot open the Pig connection: " + e.getMessage(), e);
        }
    }

    /**
     * Runs a SELECT on one table; a query of another shape is refused.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        LQTree tree = new GlobalParser(false, true).parse(sql, schema).getLogicalQueryTree();
        LQNode root = tree.getRoot();
        // functions take the Pig entry's templates, also under nodes that its operations omit
        root.setDatabase(new GQDatabaseRef(database, database.getDatabaseName()), false);
        Relation r = new Relation();
        // The script generator gets the data folder through this property.
        r.setProperty("folder", folder);
        String script;
        try {
            // Operations the Pig generator cannot express throw UnsupportedOperationException,
            // which is turned into an SQLException that names the query shape allowed.
            script = root.generatePig(r);
        } catch (UnsupportedOperationException e) {
            throw new SQLException("Pig runs only a SELECT on one table with WHERE, ORDER BY, DISTINCT and LIMIT; not supported: "
                    + e.getMessage());
        }
        if (UnityDriver.DEBUG)
            System.out.println("Logical query tree:\n" + tree + "Pig Latin:\n" + script);

        ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
        try {
            // Each statement is registered from its own line; the script must define the alias R,
            // which openIterator then runs and returns.
            for (String line : script.split("\n"))
                server.registerQuery(line);
            Iterator<org.apache.pig.data.Tuple> it = server.openIterator("R");
            while (it.hasNext()) {
                org.apache.pig.data.Tuple t = it.next();
                // Fields are copied by position, so column i of the result is field i of R,
                // matched to root.getOutputRelation() in the result set.
                ArrayList<Object> row = new ArrayList<Object>(t.size());
                for (int i = 0; i < t.size(); i++)
                    row.add(t.get(i));
                rows.add(row);
            }
        } catch (IOException e) {
            // Pig's own reason is the innermost cause
            Throwable c = e;
            // Example: an IOException wrapping a parse error that wraps a further cause yields
            // that last cause's message, appended after the script text.
            while (c.getCause() != null)
                c = c.getCause();
            throw new SQLException("Pig failed to run:\n" + script + c.getMessage(), e);
        }
        return new LocalResultSet(rows, root.getOutputRelation());
    }

    public boolean next(int executorId, Tuple tuple) throws SQLException {
        return false;
    }

    public boolean get(int eid, int pos, Tuple tuple) throws SQLException {
        return false;
    }

    public int getLast(int eid) throws SQLException {
        return 0;
    }

    public void close() throws SQLException {
        // Closing twice is harmless: the server is nulled after shutdown, and the null check skips
        // the second call.
        if (server != null)
            server.shutdown();
        server = null;
    }

    public String getUserName() {
        return userName;
    }

    public SourceDatabase getDatabase() {
        return database;
    }

    public GlobalSchema getSchema() throws SQLException {
        return schema;
    }

    public void setFetchSize(int size, int eid) {
    }
}
