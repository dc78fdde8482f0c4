package unity.annotation;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import unity.util.StringFunc;

/**
 * Xspec import and export, and the identifier keys that queries find tables and fields by.
 */
public class GlobalSchemaTest {

    private static GlobalSchema load(GlobalSchema gs, InputStream in) throws Exception {
        gs.addDatabase(gs.importSchema(in));
        gs.linkForeignKeysAndJoinsAll();
        return gs;
    }

    private static String export(SourceDatabase db) {
        StringWriter w = new StringWriter();
        db.exportXML(new PrintWriter(w));
        return w.toString();
    }

    @Test
    public void xspecRoundTrip() throws Exception {
        GlobalSchema gs = load(new GlobalSchema(), getClass().getResourceAsStream("/unity/sales.xml"));
        AnnotatedSourceDatabase db = gs.getDB("sales");
        SourceField name = db.getSourceTables().values().iterator().next().getField("\"NAME\"");
        name.setRemarks("a < b & c");
        String xml = export(db);

        GlobalSchema gs2 = load(new GlobalSchema(), new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        AnnotatedSourceDatabase db2 = gs2.getDB("sales");
        assertEquals(xml, export(db2));
        assertEquals("a < b & c", gs2.findField("customers.name").get(0).getRemarks());

        AnnotatedSourceTable orders = gs2.findTable("sales.orders").get(0);
        AnnotatedSourceTable customers = gs2.findTable("customers").get(0);
        assertEquals("\"CUST_ID\"", orders.getForeignKeys().get(0).getFields().get(0).getColumnName());
        assertSame(customers, orders.getForeignKeys().get(0).getToSourceTable());
        assertSame(customers.getPrimaryKey(), orders.getForeignKeys().get(0).getToKey());
        AnnotatedSourceJoin join = orders.getJoins().get(0);
        assertSame(customers.getPrimaryKey(), join.getToKey());
        assertSame(customers.getJoins().get(0), join.getReverseJoin());
    }

    @Test
    public void identifiersFindDelimitedNames() throws Exception {
        GlobalSchema gs = load(new GlobalSchema(), getClass().getResourceAsStream("/unity/sales.xml"));
        AnnotatedSourceTable orders = gs.findTable(new String[] { "SALES", "Orders" }).get(0);
        assertEquals("sales.\"ORDERS\"", orders.getFullSQLTableName());
        assertSame(orders, gs.findTable("\"ORDERS\"").get(0));
        assertNull(gs.findTable("\"orders\""));
        ArrayList<AnnotatedSourceField> id = gs.findField("id");
        assertEquals(2, id.size());
        assertSame(orders, gs.findField("orders.id").get(0).getParentTable());
        assertSame(orders, gs.findField("sales.\"ORDERS\".ID").get(0).getParentTable());
        assertTrue(gs.tableExists("sales", "customers"));

        assertEquals("sales.\"ORDERS\"", StringFunc.idHashKey(new String[] { "Sales", "\"ORDERS\"" }));
        assertEquals("sales.orders", StringFunc.idHashKey(new String[] { "Sales.Orders" }));
        assertArrayEquals(new String[] { "\"Id\"", "\"ID\"", "\"id\"" },
                StringFunc.generateDelimitedNames(new String[] { "t", "Id" }, 1, 2));
        assertArrayEquals(new String[] { "a", "\"b.c\"", "d" }, StringFunc.divideId("a.\"b.c\".d"));
        assertTrue(StringFunc.delimitedIdentifier("order"));
        assertFalse(StringFunc.delimitedIdentifier("order_no"));
    }
}
