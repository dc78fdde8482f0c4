/*
 * Wraps a Pig ServerConnection in the generic JDBC connection. The constructor connects at once
 * with the client properties, so a bad folder or schema fails when the connection is made.
 * Statements and metadata share that one server connection.
 */
package pig.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;

import pig.conn.ServerConnection;

import unity.generic.jdbc.ConnectionImpl;

/**
 * A connection to a data folder that Pig reads in local mode.
 */
public class PigConnection extends ConnectionImpl {

    public PigConnection(String folder, Properties clientInfo) throws SQLException {
        this.url = folder;
        this.clientInfo = clientInfo;
        connection = new ServerConnection(folder);
        connection.connect(clientInfo);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // Only one statement is kept: creating another closes the previous one first.
        if (currentStatement != null)
            currentStatement.close();
        currentStatement = new PigStatement(this, connection, resultSetType, resultSetConcurrency);
        return currentStatement;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return new PigDatabaseMetaData(this, connection);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
