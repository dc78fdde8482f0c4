/*
 * Pairs a subtree with the source that runs it and holds one statement and result set at a time on
 * that source's connection; execute must precede getResultSet, and each execute or close drops the
 * earlier result.
 */
package unity.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unity.jdbc.UnityConnection;

/**
 * The part of a global query that one source runs: the SQL of a subtree in the source's dialect.
 * The SQL is generated when the query runs, so bound parameters take their current values.
 */
public class LocalQuery
{
    private LQNode root;
    private GQDatabaseRef database;
    private Statement stmt;
    private ResultSet rs;
    private String errorMessage;

    public LocalQuery(LQNode root, GQDatabaseRef database)
    {
        this.root = root;
        this.database = database;
    }

    public String getSQLQueryString()
    {
        return root.generateSQL();
    }

    /**
     * Runs the SQL on the source's connection; the result stays open for getResultSet.
     */
    public void execute(UnityConnection con) throws SQLException
    {
        // Closing first releases a statement left from an earlier run before a new one is made.
        close();
        errorMessage = null;
        // The connection is chosen by the source database's name.
        stmt = con.getConnection(database.getDatabase().getDatabaseName()).createStatement();
        rs = stmt.executeQuery(getSQLQueryString());
    }

    public ResultSet getResultSet()
    {
        return rs;
    }

    public void setErrorMessage(String message)
    {
        errorMessage = message;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void close() throws SQLException
    {
        if (stmt != null) {
            stmt.close();
        }
        // Fields are cleared even when no statement was open, so getResultSet returns null after
        // close.
        stmt = null;
        rs = null;
    }
}
