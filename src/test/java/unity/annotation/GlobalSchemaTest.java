/*
 * Tests loading xspec files into a GlobalSchema and finding tables and fields by identifier. load
 * imports a schema, adds the database it returns, and links foreign keys and joins. The tests
 * check that quoted names match their case exactly while lookups by name parts find them in any
 * case, that qualified field names narrow the match, and that a view's fields point back at their
 * view.
 */
package unity.annotation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * Xspec import, and the identifier keys that queries find tables and fields by.
 */
public class GlobalSchemaTest {

    private static GlobalSchema load(GlobalSchema gs, InputStream in) throws Exception {
        // The imported database is added before linking, so the links can see its tables.
        gs.addDatabase(gs.importSchema(in));
        gs.linkForeignKeysAndJoinsAll();
        return gs;
    }

    @Test
    public void identifiersFindDelimitedNames() throws Exception {
        GlobalSchema gs = load(new GlobalSchema(), getClass().getResourceAsStream("/unity/sales.xml"));
        // Looking up by database and table parts finds the table stored as "ORDERS" even though
        // the parts differ in case.
        AnnotatedSourceTable orders = gs.findTable(new String[] { "SALES", "Orders" }).get(0);
        assertEquals("sales.\"ORDERS\"", orders.getFullSQLTableName());
        assertSame(orders, gs.findTable("\"ORDERS\"").get(0));
        // A quoted lowercase name does not match "ORDERS", and the miss gives null rather than an
        // empty list.
        assertNull(gs.findTable("\"orders\""));
        ArrayList<AnnotatedSourceField> id = gs.findField("id");
        // The bare name id matches a field in two tables; the qualified forms that follow narrow
        // it to orders.
        assertEquals(2, id.size());
        assertSame(orders, gs.findField("orders.id").get(0).getParentTable());
        assertSame(orders, gs.findField("sales.\"ORDERS\".ID").get(0).getParentTable());
        assertTrue(gs.tableExists("sales", "customers"));
    }

    @Test
    public void viewFieldsBelongToTheirView() throws Exception {
        GlobalSchema gs = new GlobalSchema();
        // Only importSchema is called here, and findTable still sees the view v.
        gs.importSchema(new ByteArrayInputStream(("<xspec><databaseName>d</databaseName><view><tableName>v</tableName>"
                + "<query>SELECT 1</query><field><fieldName>a</fieldName></field></view></xspec>").getBytes("UTF-8")));
        assertSame(gs.findTable("v").get(0), gs.findField("v.a").get(0).getParentTable());
    }
}
