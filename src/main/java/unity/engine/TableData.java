/*
 * Binds one statement id to a server connection, so reading a row is a single forwarded next call
 * that fills the caller's tuple and passes back the connection's result.
 */
package unity.engine;

import java.sql.SQLException;

/**
 * The rows of one statement of a server connection, read one tuple at a time.
 */
public class TableData {
    private IServerConnection conn;
    private int statementId;
    private Relation relation;

    public TableData(IServerConnection conn, boolean scrollable, int statementId) {
        this.conn = conn;
        this.statementId = statementId;
    }

    public void setRelation(Relation relation) { this.relation = relation; }

    public boolean next(Tuple t) throws SQLException {
        return conn.next(statementId, t);
    }
}
