/*
 * Keeps every product's Database entry and every global function in static maps that all instances
 * share, filled by load from XML and read by the static lookups. Lookups for a source try its own
 * entry first and fall back to the entry with id COMMON_ID. The maps keep load order, which
 * decides which entry wins a product-name match.
 */
package unity.mapping;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import unity.annotation.SourceDatabase;
import unity.query.GQDatabaseRef;

// The mappings of the global SQL to each database product, shared by all connections
public class DatabaseMapping {
    private static final int COMMON_ID = 1000; // the common SQL dialect

    private static LinkedHashMap<Integer, Database> databases = new LinkedHashMap<Integer, Database>();
    private static LinkedHashMap<String, GlobalFunction> functions = new LinkedHashMap<String, GlobalFunction>();

    // Reads a mapping file: Function and Database elements under the root. A later entry with
    // the same id or name replaces an earlier one.
    public void load(BufferedReader in) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this parser feature a mapping containing a DOCTYPE declaration fails to parse.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = factory.newDocumentBuilder().parse(new InputSource(in));
        } catch (Exception e) {
            // Any parser or configuration failure reaches the caller as an IOException with the
            // cause kept.
            throw new IOException("Invalid mapping: " + e.getMessage(), e);
        }
        synchronized (DatabaseMapping.class) {
            for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeName().equals("Function")) {
                    GlobalFunction f = new GlobalFunction();
                    f.importXML(n);
                    // Stored upper-case to match the upper-cased lookup in getFunction.
                    functions.put(f.getName().toUpperCase(), f);
                } else if (n.getNodeName().equals("Database")) {
                    Database db = new Database();
                    db.importXML(n);
                    databases.put(db.getDatabaseId(), db);
                }
            }
        }
    }

    // The entry of a source: by its database id when set, else by its product name
    public static Database getDatabase(SourceDatabase db) {
        if (db == null)
            return null;
        Database d = databases.get(db.getDatabaseId());
        // An entry found for id 0 is not used: id 0 falls through to matching the product name,
        // and the first entry in load order that matches wins.
        if (d != null && db.getDatabaseId() != 0)
            return d;
        for (Database m : databases.values()) {
            if (m.matchesProduct(db.getDatabaseProductName()))
                return m;
        }
        return null;
    }

    public static Database getDatabase(int id) {
        return databases.get(id);
    }

    // A global function by name, ignoring case; with db given, only one that db has a template for
    public static GlobalFunction getFunction(String name, Database db) {
        if (name == null)
            return null;
        GlobalFunction f = functions.get(name.toUpperCase());
        // A known function is hidden from a db that has no template for its id, so the caller sees
        // it as absent for that source.
        if (f != null && db != null && db.getFunction(f.getId()) == null)
            return null;
        return f;
    }

    // The template of a function for a source, falling back to the common dialect
    public static DatabaseFunction getDatabaseFunction(GlobalFunction f, GQDatabaseRef dbRef) {
        Database db = getEntry(dbRef);
        DatabaseFunction df = (db == null) ? null : db.getFunction(f.getId());
        // Example: when the source's entry has no template for function 12 but entry 1000 has one,
        // that one is returned; null when neither has it.
        if (df == null && databases.get(COMMON_ID) != null)
            df = databases.get(COMMON_ID).getFunction(f.getId());
        return df;
    }

    // A mapping text such as #AS#: from mapping if given, else the source's entry, else the
    // common dialect; "" when none has it
    public static String getMappingText(String key, GQDatabaseRef dbRef, Database mapping) {
        String text = null;
        // A given mapping is asked alone, with no fallback to the common entry.
        if (mapping != null)
            text = mapping.getMappingText(key);
        else {
            Database db = getEntry(dbRef);
            if (db != null)
                text = db.getMappingText(key);
            if (text == null && databases.get(COMMON_ID) != null)
                text = databases.get(COMMON_ID).getMappingText(key);
        }
        return text == null ? "" : text;
    }

    // 1 when the source can run the operation, else 0; the engine itself runs all
    public static int isSupported(String operation, GQDatabaseRef dbRef, Database mapping) {
        if (mapping != null)
            return mapping.isSupported(operation);
        // With no source or with PELVELIN_DBREF the answer is 1 without consulting any entry. A
        // source with no entry uses the common one, and with neither the answer is also 1.
        if (dbRef == null || dbRef == GQDatabaseRef.PELVELIN_DBREF)
            return 1;
        Database db = getEntry(dbRef);
        if (db == null)
            db = databases.get(COMMON_ID);
        return db == null ? 1 : db.isSupported(operation);
    }

    private static Database getEntry(GQDatabaseRef dbRef) {
        // Null when the ref or its source database is missing, so callers fall back to the common
        // entry.
        if (dbRef == null || dbRef.getDatabase() == null)
            return null;
        return getDatabase(dbRef.getDatabase());
    }
}
