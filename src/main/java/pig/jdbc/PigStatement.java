/*
 * Runs the queries of a PigConnection by handing the SQL straight to its ServerConnection, which
 * returns the full result set; updates are refused.
 */
package pig.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import pig.conn.ServerConnection;

import unity.engine.IServerConnection;
import unity.generic.jdbc.StatementImpl;

/**
 * A statement that runs a SELECT on one table of the data folder through Pig.
 */
public class PigStatement extends StatementImpl {

    public PigStatement(PigConnection connection, IServerConnection iConnection, int resultSetType, int resultSetConcurrency) {
        super(connection, iConnection, resultSetType, resultSetConcurrency);
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        // The previous result set is closed and queryActive cleared first, so if the new query
        // throws, the statement is left with no result and no active query.
        if (_results != null)
            _results.close();
        _results = null;
        queryActive = false;
        // The cast relies on the connection passed in being the Pig ServerConnection, which
        // PigConnection supplies.
        _results = ((ServerConnection) con).executeQuery(sql);
        queryActive = true;
        return _results;
    }

    public int executeUpdate(String sql) throws SQLException {
        throw new SQLException("The Pig driver is read-only: " + sql);
    }
}
