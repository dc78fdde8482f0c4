/*
 * Contract through which the generic JDBC classes reach one server: open it with connection
 * properties, fetch rows by statement or executor id into a tuple the caller supplies, and read
 * the user, source database and global schema.
 */
package unity.engine;

import java.sql.SQLException;
import java.util.Properties;

import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;

/**
 * A driver's connection to its server, which the generic JDBC classes read rows and schema from.
 */
public interface IServerConnection {
    void connect(Properties properties) throws SQLException;

    boolean next(int executorId, Tuple tuple) throws SQLException;

    boolean get(int eid, int pos, Tuple tuple) throws SQLException;

    int getLast(int eid) throws SQLException;

    void close() throws SQLException;

    String getUserName() throws SQLException;

    SourceDatabase getDatabase();

    GlobalSchema getSchema() throws SQLException;

    void setFetchSize(int size, int eid);
}
