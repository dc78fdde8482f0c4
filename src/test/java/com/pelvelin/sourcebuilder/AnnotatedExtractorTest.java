/*
 * Tests schema extraction over JDBC from the H2 test databases. It checks tables, primary and
 * foreign keys, joins built from foreign keys, and row and distinct-value statistics at each
 * extraction level. It also checks that an exported XML spec imports, links and exports back
 * unchanged, that exclude and catalog patterns filter tables, that
 * createAnnotatedSourceTablesAccess turns a unique index named PrimaryKey into the primary key,
 * and that an unknown driver class is refused. The helpers run an extraction and find tables by
 * their double-quoted names.
 */
package com.pelvelin.sourcebuilder;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import unity.TestDatabases;
import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceJoin;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceField;
import unity.annotation.SourceForeignKey;
import unity.annotation.SourceKey;
import unity.annotation.SourceTable;
import unity.mapping.DatabaseMapping;

class AnnotatedExtractorTest {

    private static AnnotatedSourceDatabase extract(AnnotatedExtractor ex, String db, int level,
            String exclude, String catalog) throws SQLException {
        TestDatabases.sourcesFile();
        // Extracts every table (the "%" pattern) of the named H2 database as user sa with an empty
        // password. The exclude pattern, catalog pattern and level come from the caller.
        return ex.extract("org.h2.Driver", TestDatabases.url(db), "sa", "", null, db, null, "%",
                exclude, catalog, level);
    }

    private static AnnotatedSourceTable table(AnnotatedSourceDatabase db, String name) {
        // Extracted table names carry double quotes, so the plain name is wrapped before
        // comparing.
        for (SourceTable t : db.getSourceTables().values())
            if (t.getTableName().equals('"' + name + '"'))
                return (AnnotatedSourceTable) t;
        // fail always throws. Its generic return type only lets the call stand as the method's
        // result.
        return fail("no table " + name);
    }

    private static TreeSet<String> tableNames(AnnotatedSourceDatabase db) {
        // The TreeSet sorts the names, so the asserted text does not depend on extraction order.
        TreeSet<String> names = new TreeSet<>();
        for (SourceTable t : db.getSourceTables().values())
            names.add(t.getTableName());
        return names;
    }

    private static String xspec(AnnotatedSourceDatabase db) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        java.io.PrintWriter pw = new java.io.PrintWriter(out);
        db.exportXML(pw);
        // Closing flushes the writer before the buffer is read.
        pw.close();
        return out.toString();
    }

    @Test
    void extractsTablesKeysJoinsAndStatisticsAtEachLevel() throws Exception {
        // A fresh extractor runs for each level. The structure is the same at every level, while
        // statistics grow: none at 0, row counts from 1, distinct values at 2.
        for (int level = 0; level <= 2; level++) {
            AnnotatedExtractor ex = new AnnotatedExtractor();
            AnnotatedSourceDatabase sales = extract(ex, "sales", level, null, null);
            assertEquals("[\"CUSTOMER\", \"ORDERLINE\", \"ORDERS\", \"PRODUCT\"]", tableNames(sales).toString());
            assertEquals(4, ex.getStatus().getTotalTables());
            assertEquals(4, ex.getStatus().getProcessedTables());

            AnnotatedSourceTable line = table(sales, "ORDERLINE");
            TreeSet<String> pk = new TreeSet<>();
            for (SourceField f : line.getPrimaryKey().getFields())
                pk.add(f.getColumnName());
            // The two-column key is compared as a sorted set, so its field order is not asserted.
            assertEquals("[\"LINENUM\", \"ORDERID\"]", pk.toString());
            assertEquals(2, line.getForeignKeys().size());

            AnnotatedSourceTable orders = table(sales, "ORDERS");
            SourceField date = orders.getField("\"ORDERDATE\"");
            assertEquals(java.sql.Types.DATE, date.getDataType());
            assertEquals(4, date.getOrdinalPosition());
            SourceForeignKey fk = orders.getForeignKeys().get(0);
            assertSame(table(sales, "CUSTOMER"), fk.getToSourceTable());
            assertEquals("\"CUSTID\"", fk.getFields().get(0).getColumnName());
            // the join from the foreign key and its reverse on the referenced table
            AnnotatedSourceJoin join = null;
            for (AnnotatedSourceJoin j : orders.getJoins())
                if (j.getJoinName().equals("\"ORDERS\"->\"CUSTOMER\""))
                    join = j;
            // ORDERS holds two joins in all; only the one to CUSTOMER is checked by name.
            assertEquals(2, orders.getJoins().size());
            // The reverse of the reverse is the same object, so the pair links both ways.
            assertSame(join, join.getReverseJoin().getReverseJoin());
            assertTrue(table(sales, "CUSTOMER").getJoins().contains(join.getReverseJoin()));

            AnnotatedSourceField cust = (AnnotatedSourceField) orders.getField("\"CUSTID\"");
            // ORDERS has 6 rows and 4 distinct customer ids, and each count appears only at the
            // levels that collect it.
            assertEquals(level >= 1 ? 6 : 0, orders.getNumTuples());
            assertEquals(level == 2 ? 4 : 0, cust.getNumDistinctValues());

            AnnotatedSourceDatabase hr = extract(new AnnotatedExtractor(), "hr", level, null, null);
            assertEquals("[\"DEPT\", \"EMPLOYEE\"]", tableNames(hr).toString());
            AnnotatedSourceTable emp = table(hr, "EMPLOYEE");
            assertSame(table(hr, "DEPT"), emp.getForeignKeys().get(0).getToSourceTable());
            assertEquals(level >= 1 ? 5 : 0, emp.getNumTuples());
        }
    }

    @Test
    void exportedXspecReadsBack() throws Exception {
        AnnotatedSourceDatabase sales = extract(new AnnotatedExtractor(), "sales", 2, null, null);
        // The remark contains < and &, so the round trip also checks XML escaping.
        table(sales, "CUSTOMER").getField("\"NAME\"").setRemarks("a < b & c");
        String text = xspec(sales);
        GlobalSchema gs = new GlobalSchema();
        AnnotatedSourceDatabase back = gs.importSchema(new ByteArrayInputStream(text.getBytes("UTF-8")));
        gs.addDatabase(back);
        // Linking has to run after the import so that foreign keys point at table objects; the
        // assertSame below depends on it.
        gs.linkForeignKeysAndJoinsAll();
        // The second export must equal the first exactly, so nothing may be lost on import.
        assertEquals(text, xspec(back));
        assertEquals("org.h2.Driver", back.getJavaDriverClassName());
        assertEquals(TestDatabases.url("sales"), back.getURL());
        assertSame(table(back, "CUSTOMER"), table(back, "ORDERS").getForeignKeys().get(0).getToSourceTable());
        // The lower-case, undelimited name sales.orders still finds the table.
        assertNotNull(gs.findTable("sales.orders"));
    }

    @Test
    void excludeAndCatalogPatternsFilterTables() throws Exception {
        // The regex ORDER.* drops both ORDERLINE and ORDERS.
        assertEquals("[\"CUSTOMER\", \"PRODUCT\"]",
                tableNames(extract(new AnnotatedExtractor(), "sales", 0, "ORDER.*", null)).toString());
        // A catalog pattern that matches keeps all four tables, and one that does not match leaves
        // none.
        assertEquals(4, extract(new AnnotatedExtractor(), "sales", 0, null, "SAL.*").getSourceTables().size());
        assertEquals(0, extract(new AnnotatedExtractor(), "sales", 0, null, "HR").getSourceTables().size());
    }

    @Test
    void accessPathKeysTheIndexNamedPrimaryKey() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database for as long as the JVM runs, not only
        // while a connection is open.
        String url = "jdbc:h2:mem:access;DB_CLOSE_DELAY=-1";
        try (Connection con = DriverManager.getConnection(url, "sa", "")) {
            // The table has no primary key constraint, only a unique index named PrimaryKey, and a
            // table name in mixed case.
            con.createStatement().execute("CREATE TABLE \"Orders\"(id INT, name VARCHAR(20)); CREATE UNIQUE INDEX \"PrimaryKey\" ON \"Orders\"(id)");
            AnnotatedExtractor ex = new AnnotatedExtractor();
            AnnotatedSourceDatabase db = ex.extract("org.h2.Driver", url, "sa", "", null, "access", null, "%", null, 0, con, null, null);
            SourceKey pk = ex.createAnnotatedSourceTablesAccess(db, DatabaseMapping.getDatabase(db), con, null, "%", null, 0, con)
                    .get("\"Orders\"").getPrimaryKey();
            // The key is named PK_ plus the table name, and its column is ID because H2 stores the
            // unquoted id in upper case.
            assertEquals("PK_Orders", pk.getName());
            assertEquals("\"ID\"", pk.getFields().get(0).getColumnName());
        }
    }

    @Test
    void unknownDriverClassIsRefused() {
        // A driver class that cannot be loaded surfaces as SQLException, and its message must name
        // the class.
        SQLException e = assertThrows(SQLException.class, () -> new AnnotatedExtractor().extract(
                "no.such.Driver", "jdbc:none:x", null, null, null, "x", null, "%", null, null, 0));
        assertTrue(e.getMessage().contains("no.such.Driver"), e.getMessage());
    }
}
