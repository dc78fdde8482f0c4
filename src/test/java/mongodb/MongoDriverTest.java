/*
 * Runs the MongoDB JDBC driver end to end against an in-memory MongoServer, bound once for the
 * whole class. Each test uses its own database, so the inserted items do not collide. The tests
 * cover SELECT with WHERE, ORDER BY and LIMIT, UPSERT, unique indexes, metadata after a schema
 * rebuild, and arrays through prepared statements. Results are compared as comma-joined rows, and
 * stored documents are read directly through the connection's DB to see what the driver wrote.
 */
package mongodb;

import static org.junit.jupiter.api.Assertions.*;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import mongodb.jdbc.MongoConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The MongoDB driver against the in-memory server: each test uses a database of its own.
 */
class MongoDriverTest {
    private static MongoServer server;
    private static int port;

    @BeforeAll
    static void start() {
        server = new MongoServer(new MemoryBackend());
        // Every connection URL uses the port that the server actually bound.
        port = server.bind().getPort();
    }

    @AfterAll
    static void stop() {
        // The server stays up across all tests and stops once after the last one.
        server.shutdown();
    }

    private static MongoConnection connect(String db) throws SQLException {
        // The cast relies on the driver returning its own MongoConnection for a jdbc:mongo URL.
        return (MongoConnection) DriverManager.getConnection("jdbc:mongo://localhost:" + port + "/" + db);
    }

    private static void insertItems(Statement st) throws SQLException {
        // Each INSERT reports one row. The three items are priced 5, 20 and 35.
        assertEquals(1, st.executeUpdate("INSERT INTO items (_id, name, price) VALUES (1, 'pen', 5)"));
        assertEquals(1, st.executeUpdate("INSERT INTO items (_id, name, price) VALUES (2, 'book', 20)"));
        assertEquals(1, st.executeUpdate("INSERT INTO items (_id, name, price) VALUES (3, 'lamp', 35)"));
    }

    private static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= n; i++)
                sb.append(i > 1 ? "," : "").append(rs.getString(i));
            rows.add(sb.toString());
        }
        return rows;
    }

    @Test
    void insertThenSelect() throws SQLException {
        try (Connection con = connect("sel")) {
            Statement st = con.createStatement();
            insertItems(st);
            // price > 5 keeps book and lamp. Descending order with LIMIT 2 gives lamp, then book.
            assertEquals(List.of("lamp,35", "book,20"),
                    rows(st.executeQuery("SELECT name, price FROM items WHERE price > 5 ORDER BY price DESC LIMIT 2")));
            // Both bounds are exclusive, so only book at 20 remains.
            assertEquals(List.of("book"),
                    rows(st.executeQuery("SELECT name FROM items WHERE price > 5 AND price < 30")));
            assertEquals(List.of("pen"), rows(st.executeQuery("SELECT name FROM items WHERE name = 'pen'")));
            // a constant first turns the operator round
            assertEquals(List.of("lamp"), rows(st.executeQuery("SELECT name FROM items WHERE 30 < price")));
            ResultSet rs = st.executeQuery("SELECT * FROM items ORDER BY name");
            assertEquals(3, rs.getMetaData().getColumnCount());
            // SELECT * gives the columns _id, name and price as inserted, with rows ordered by
            // name.
            assertEquals(List.of("2,book,20", "3,lamp,35", "1,pen,5"), rows(rs));
            // A collection that does not exist makes the query fail rather than return no rows.
            assertThrows(SQLException.class, () -> st.executeQuery("SELECT name FROM nothing"));
            // Aggregates are refused with a message saying they are not supported.
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT COUNT(*) FROM items"));
            assertTrue(e.getMessage().contains("not supported"), e.getMessage());
            // LIMIT 0 returns no rows, not all rows.
            assertEquals(List.of(), rows(st.executeQuery("SELECT name FROM items LIMIT 0")));
        }
    }

    @Test
    void upsertReplacesOrAdds() throws SQLException {
        try (MongoConnection con = connect("ups")) {
            Statement st = con.createStatement();
            insertItems(st);
            // An existing _id makes UPSERT replace the whole document: price is gone afterwards,
            // the doubled single quote is stored as one, and the TIMESTAMP literal is stored as a
            // Date.
            assertEquals(1, st.executeUpdate("UPSERT INTO items (_id, name, at) VALUES (2, 'O''Brien', TIMESTAMP '2024-06-01 10:00:00')"));
            // A new _id adds a document, bringing the count to 4.
            assertEquals(1, st.executeUpdate("UPSERT INTO items (_id, name, price) VALUES (4, 'desk', 90)"));
            DBCollection items = con.getDB().getCollection("items");
            assertEquals(4, items.count());
            DBObject replaced = items.findOne(new BasicDBObject("_id", 2));
            assertEquals("O'Brien", replaced.get("name"));
            assertInstanceOf(java.util.Date.class, replaced.get("at"));
            // The TIMESTAMP comparison works against the stored Date.
            assertEquals(List.of("O'Brien"), rows(st.executeQuery("SELECT name FROM items WHERE name = 'O''Brien' AND at > TIMESTAMP '2024-01-01 00:00:00'")));
            assertFalse(replaced.containsField("price"));
            assertEquals(List.of("desk"), rows(st.executeQuery("SELECT name FROM items WHERE _id = 4")));
        }
    }

    @Test
    void uniqueIndexRefusesDuplicates() throws SQLException {
        try (MongoConnection con = connect("idx")) {
            Statement st = con.createStatement();
            insertItems(st);
            // CREATE INDEX reports no rows changed.
            assertEquals(0, st.executeUpdate("CREATE UNIQUE INDEX i ON items (name)"));
            DBObject index = con.getDB().getCollection("items").getIndexInfo().stream()
                    .filter(o -> "i".equals(o.get("name"))).findFirst().orElseThrow();
            // The index is ascending on name and marked unique.
            assertEquals(new BasicDBObject("name", 1), index.get("key"));
            assertEquals(Boolean.TRUE, index.get("unique"));
            // The duplicate name pen is refused, and the count staying at 3 shows nothing was
            // written.
            assertThrows(SQLException.class,
                    () -> st.executeUpdate("INSERT INTO items (_id, name) VALUES (9, 'pen')"));
            assertEquals(3, con.getDB().getCollection("items").count());
        }
    }

    @Test
    void metadataArraysAndDB() throws Exception {
        try (MongoConnection con = connect("meta")) {
            assertEquals("meta", con.getDB().getName());
            Class.forName("snow.jdbc.SNowDriver");  // all drivers loaded: each keeps its own messages
            // A non-numeric port is refused with the driver's own message, even with another
            // driver registered.
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:mongo://localhost:notaport/x"));
            assertTrue(e.getMessage().startsWith("Invalid port in URL"), e.getMessage());
            // This document is inserted directly, bypassing the driver, so rebuildSchema is needed
            // before the metadata sees the collection.
            con.getDB().getCollection("people").insert(new BasicDBObject("_id", 1).append("name", "ann").append("age", 30));
            con.rebuildSchema();
            DatabaseMetaData md = con.getMetaData();
            List<String> tables = new ArrayList<>();
            ResultSet rs = md.getTables(null, null, "%", null);
            while (rs.next())
                tables.add(rs.getString("TABLE_NAME"));
            // The meta database is used by no other test, so people is its only table.
            assertEquals(List.of("people"), tables);
            List<String> columns = new ArrayList<>();
            rs = md.getColumns(null, null, "people", "%");
            while (rs.next())
                columns.add(rs.getString("COLUMN_NAME"));
            // The columns follow the document's field order.
            assertEquals(List.of("_id", "name", "age"), columns);

            // The array goes in through setArray and comes back as an Object[] in the same order.
            Array tags = con.createArrayOf("VARCHAR", new Object[] {"red", "blue"});
            PreparedStatement ps = con.prepareStatement("INSERT INTO people (_id, name, tags) VALUES (?, ?, ?)");
            ps.setInt(1, 2);
            ps.setString(2, "bob");
            ps.setArray(3, tags);
            assertEquals(1, ps.executeUpdate());
            ps = con.prepareStatement("SELECT tags FROM people WHERE name = ?");
            ps.setString(1, "bob");
            rs = ps.executeQuery();
            assertTrue(rs.next());
            assertArrayEquals(new Object[] {"red", "blue"}, (Object[]) rs.getArray(1).getArray());
        }
    }
}
