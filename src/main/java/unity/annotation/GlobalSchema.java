/*
 * Builds the global schema of a connection. A sources file or a semicolon list gives xspec paths,
 * importAll opens each one, importSchema parses it, addDatabase stores it, and once every file is
 * read linkForeignKeysAndJoinsAll connects keys and joins. Lookups go through tableIds and
 * fieldIds, which map each identifier key to every table or field registered under it, so a list
 * longer than one means the name is ambiguous. Views go into a separate database named unity that
 * is created on first use.
 */
package unity.annotation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import unity.io.FileManager;
import unity.jdbc.UnityDriver;
import unity.util.StringFunc;

/**
 * The global schema: the source databases of a connection, their tables and fields registered
 * under every identifier key a query may name them by, and the views of the database unity.
 * <p>
 * A table is registered under table, schema.table, db.table and db.schema.table, each component
 * in its identifier-key form and, when it is delimited and its lower-case plain form needs no
 * delimiting, in that form too; a field under its column name and each table key with it.
 */
public class GlobalSchema {
	/**
	 * Keyed by the first identifier-key form of each database name, in the order the databases
	 * were added.
	 */
	private LinkedHashMap<String, AnnotatedSourceDatabase> databases = new LinkedHashMap<String, AnnotatedSourceDatabase>();
	/**
	 * Holds every key form of each database name, so getDB finds a delimited name by its plain
	 * lower-case form too.
	 */
	private HashMap<String, AnnotatedSourceDatabase> dbKeys = new HashMap<String, AnnotatedSourceDatabase>();
	private HashMap<String, ArrayList<AnnotatedSourceTable>> tableIds = new HashMap<String, ArrayList<AnnotatedSourceTable>>();
	private HashMap<String, ArrayList<AnnotatedSourceField>> fieldIds = new HashMap<String, ArrayList<AnnotatedSourceField>>();
	/**
	 * Stays null until the first addView. It is never put in databases, so getDatabases and the
	 * linking pass do not see it.
	 */
	private AnnotatedSourceDatabase viewDatabase;

	/**
	 * Reads a sources file, {@code <SOURCES><DATABASE><XSPEC>path</XSPEC></DATABASE>...</SOURCES>},
	 * and imports each xspec; a relative path is taken from the sources file's folder.
	 */
	public void parseSourcesFile(BufferedReader in, String url, Properties info) throws SQLException {
		// For a Unity JDBC URL, the file path is taken from the URL; any other string is used as
		// the path itself.
		String base = url.toLowerCase().contains(UnityDriver.JDBC_URL) ? UnityDriver.getURLFilePath(url) : url;
		// Takes the last of either separator, so both "dir/s.xml" and "C:\dir\s.xml" yield their
		// folder. With no separator, the folder is "" and relative paths stay as written.
		int sep = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
		String folder = sep >= 0 ? base.substring(0, sep + 1) : "";
		ArrayList<String> xspecs = new ArrayList<String>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Makes the parser reject any document that has a DOCTYPE declaration, so no DTD or
			// external entity is processed.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(in));
			// "*" lists every element in document order, so XSPEC tags are found at any depth and
			// in any letter case.
			NodeList list = doc.getElementsByTagName("*");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				if (e.getTagName().equalsIgnoreCase("xspec")) {
					String path = CommonMethods.getName(e);
					// A path that is neither absolute nor URL-like is read relative to the sources
					// file, so "a.xml" next to "C:\dir\s.xml" becomes "C:\dir\a.xml".
					if (!new File(path).isAbsolute() && !path.contains("://"))
						path = folder + path;
					xspecs.add(path);
				}
			}
		} catch (Exception e) {
			// Every read or parse failure becomes an SQLException, and no xspec is imported.
			throw new SQLException("Unable to read sources file " + base + ": " + e.getMessage());
		}
		importAll(xspecs);
	}

	/**
	 * Imports the xspecs of a semicolon-separated list of paths (the sources of
	 * jdbc:unity://virtual); none when the list is null.
	 */
	public void parseSources(String sources, Properties info) throws SQLException {
		ArrayList<String> xspecs = new ArrayList<String>();
		if (sources != null) {
			for (String s : sources.split(";")) {
				// Blank entries are skipped, so "a.xml;;b.xml;" gives two paths. A null list still
				// reaches importAll, which runs the linking pass.
				if (s.trim().length() > 0)
					xspecs.add(s.trim());
			}
		}
		importAll(xspecs);
	}

	/**
	 * Each file is opened, parsed and added in turn, and the finally block closes its stream even
	 * when parsing throws. Linking runs only after every database is added.
	 */
	private void importAll(ArrayList<String> xspecs) throws SQLException {
		for (String path : xspecs) {
			InputStream in = null;
			try {
				in = FileManager.openInputFile(path);
				addDatabase(importSchema(in));
			} catch (IOException e) {
				throw new SQLException("Unable to read xspec " + path + ": " + e);
			} finally {
				FileManager.closeStream(in);
			}
		}
		linkForeignKeysAndJoinsAll();
	}

	/**
	 * Writes an empty sources file.
	 */
	public void exportSources(String fileName) throws IOException {
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
			out.println("<SOURCES>");
			out.println("</SOURCES>");
		}
	}

	/**
	 * Reads an xspec. Its tables and fields are registered as they are read; the database is
	 * not added.
	 */
	public AnnotatedSourceDatabase importSchema(InputStream in) throws SQLException {
		// The SAXHandler receives this schema, which lets it register tables and fields while the
		// document is read.
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXHandler handler = new SAXHandler(this);
			factory.newSAXParser().parse(in, handler);
			return handler.getDatabase();
		} catch (Exception e) {
			throw new SQLException("Invalid xspec: " + e.getMessage());
		}
	}

	/**
	 * Adds a database and registers its tables and fields.
	 */
	public void addDatabase(SourceDatabase sdb) {
		// The cast throws ClassCastException for any other SourceDatabase subclass. The
		// LinkedHashSet returns the identifier-key form first, and that form becomes the databases
		// key. Adding a second database under the same name replaces the first one in its original
		// position.
		AnnotatedSourceDatabase db = (AnnotatedSourceDatabase) sdb;
		LinkedHashSet<String> keys = forms(db.getDatabaseName());
		databases.put(keys.iterator().next(), db);
		for (String k : keys)
			dbKeys.put(k, db);
		// Tables that are not AnnotatedSourceTable are stored in the database but cannot be looked
		// up.
		for (SourceTable t : db.getSourceTables().values()) {
			if (t instanceof AnnotatedSourceTable)
				register((AnnotatedSourceTable) t);
		}
	}

	/**
	 * Every field of the table is keyed under each of the table's keys. Fields are taken in
	 * ordinal order.
	 */
	private void register(AnnotatedSourceTable t) {
		HashSet<String> ids = addTableIdentifier(t);
		for (Iterator<SourceField> it = t.fieldIterator(); it.hasNext();) {
			SourceField f = it.next();
			if (f instanceof AnnotatedSourceField)
				addFieldIdentifier((AnnotatedSourceField) f, ids);
		}
	}

	public AnnotatedSourceDatabase getDB(String key) {
		// The key is turned into one identifier-key component before the lookup, the same way
		// forms stored it.
		return key == null ? null : dbKeys.get(StringFunc.idHashKey(new String[] { key }));
	}

	/**
	 * The source databases in the order they were added.
	 */
	public Collection<AnnotatedSourceDatabase> getDatabases() {
		return databases.values();
	}

	/**
	 * Registers a table and returns the keys it is registered under.
	 */
	public HashSet<String> addTableIdentifier(AnnotatedSourceTable t) {
		// The catalog plays no part in the keys. An empty schema is treated as no schema, so a
		// table gets no "schema.table" keys.
		String db = t.getParentDatabase() == null ? null : t.getParentDatabase().getDatabaseName();
		String schema = t.getSchemaName();
		if (schema != null && schema.equals(""))
			schema = null;
		HashSet<String> ids = new HashSet<String>();
		// For table T in schema S of database D this adds keys for T, S.T, D.T and D.S.T. A
		// component with two forms doubles the keys of every combination it is part of.
		ids.addAll(combine(new String[] { t.getTableName() }));
		if (schema != null)
			ids.addAll(combine(new String[] { schema, t.getTableName() }));
		if (db != null)
			ids.addAll(combine(new String[] { db, t.getTableName() }));
		if (db != null && schema != null)
			ids.addAll(combine(new String[] { db, schema, t.getTableName() }));
		for (String k : ids)
			put(tableIds, k, t);
		return ids;
	}

	/**
	 * Registers a field under its column name and under each key of its table with it.
	 */
	public void addFieldIdentifier(AnnotatedSourceField f, HashSet<String> tableKeys) {
		// With table keys {t, s.t} and column c, the field is stored under c, t.c and s.t.c. With
		// null tableKeys it is stored under c alone.
		for (String c : forms(f.getColumnName())) {
			put(fieldIds, c, f);
			if (tableKeys != null) {
				for (String t : tableKeys)
					put(fieldIds, t + '.' + c, f);
			}
		}
	}

	/**
	 * The list for a key holds each object once, compared by identity. This matters because a
	 * table can be registered both while its xspec is read and again by addDatabase.
	 */
	private static <T> void put(HashMap<String, ArrayList<T>> map, String key, T value) {
		ArrayList<T> list = map.get(key);
		if (list == null) {
			list = new ArrayList<T>(1);
			map.put(key, list);
		}
		for (T v : list) {
			if (v == value)
				return;
		}
		list.add(value);
	}

	// The key forms of one identifier component
	private static LinkedHashSet<String> forms(String component) {
		// The identifier-key form is always first, and addDatabase relies on this. The lower-case
		// undelimited form is added only for a name delimited with double quotes whose lower-case
		// text needs no delimiting.
		LinkedHashSet<String> forms = new LinkedHashSet<String>();
		forms.add(StringFunc.idHashKey(new String[] { component }));
		if (StringFunc.isDelimited(component, '"')) {
			String lower = StringFunc.undelimitName(component, '"').toLowerCase();
			if (!StringFunc.delimitedIdentifier(lower))
				forms.add(lower);
		}
		return forms;
	}

	// The keys of every combination of the components' forms
	private static ArrayList<String> combine(String[] components) {
		// The list is seeded with "", and the empty check keeps a leading dot off the first
		// component. Each component multiplies the keys by its number of forms: for ["S","T"],
		// where S has 2 forms and T has 1, the result is 2 keys.
		ArrayList<String> keys = new ArrayList<String>();
		keys.add("");
		for (String c : components) {
			ArrayList<String> next = new ArrayList<String>();
			for (String k : keys) {
				for (String f : forms(c))
					next.add(k.length() == 0 ? f : k + '.' + f);
			}
			keys = next;
		}
		return keys;
	}

	/**
	 * The tables registered under an identifier, or null.
	 */
	public ArrayList<AnnotatedSourceTable> findTable(String key) {
		if (key == null)
			return null;
		return tableIds.get(StringFunc.idHashKey(new String[] { key }));
	}

	/**
	 * Each component is keyed separately here, unlike the single-string version, which treats the
	 * whole string as one component.
	 */
	public ArrayList<AnnotatedSourceTable> findTable(String[] components) {
		return findTable(StringFunc.idHashKey(components));
	}

	/**
	 * The fields registered under an identifier, or null.
	 */
	public ArrayList<AnnotatedSourceField> findField(String name) {
		if (name == null)
			return null;
		return fieldIds.get(StringFunc.idHashKey(new String[] { name }));
	}

	public boolean tableExists(String db, String table) {
		return findTable(new String[] { db, table }) != null;
	}

	/**
	 * Links each foreign key to the table and key it names, and each join read from an xspec to
	 * its keys and its reverse join.
	 */
	public void linkForeignKeysAndJoinsAll() {
		// Only references that are still null are filled, so running this again after more imports
		// leaves earlier links in place. Targets are looked up only within the same database.
		for (AnnotatedSourceDatabase db : databases.values()) {
			for (SourceTable t : db.getSourceTables().values()) {
				for (SourceForeignKey fk : t.getForeignKeys()) {
					if (fk.getTable() == null)
						fk.setTable(t);
					if (fk.getToSourceTable() == null)
						fk.setToSourceTable(tableOf(db, fk.getToTableName()));
					if (fk.getToKey() == null && fk.getToSourceTable() != null)
						fk.setToKey(fk.getToSourceTable().getPrimaryKey());
				}
			}
			for (SourceTable t : db.getSourceTables().values()) {
				if (!(t instanceof AnnotatedSourceTable))
					continue;
				for (AnnotatedSourceJoin j : ((AnnotatedSourceTable) t).getJoins()) {
					if (j.getFromKey() == null)
						j.setFromKey(findKey(tableOf(db, j.getFromTableName()), j.getFromKeyName()));
					SourceTable to = tableOf(db, j.getToTableName());
					if (j.getToKey() == null)
						j.setToKey(findKey(to, j.getToKeyName()));
					// A reverse join is a join of the target table whose from and to keys are this
					// join's keys swapped.
					if (j.getReverseJoin() == null && to instanceof AnnotatedSourceTable) {
						for (AnnotatedSourceJoin r : ((AnnotatedSourceTable) to).getJoins()) {
							// Since && binds tighter than ||, two cases match. In the first, r is
							// already linked and its keys are compared by identity. In the second,
							// r is still unlinked (it comes later in the loop) and is compared by
							// key names. The loop does not stop, so the last match is kept, and
							// setting both sides means r skips this search when its own turn
							// comes.
							if (r.getFromKey() != null && r.getFromKey() == j.getToKey() && r.getToKey() == j.getFromKey()
									|| r.getFromKey() == null && same(r.getFromKeyName(), j.getToKeyName())
											&& same(r.getToKeyName(), j.getFromKeyName())) {
								j.setReverseJoin(r);
								r.setReverseJoin(j);
							}
						}
					}
				}
			}
		}
	}

	private static boolean same(String a, String b) {
		// A null name never matches, not even another null.
		return a != null && a.equals(b);
	}

	// A table of db by its full name, else by its table name
	private static SourceTable tableOf(SourceDatabase db, String name) {
		// The first pass matches the db_catalog.schema.table form from getFullName. The second
		// matches the table name exactly or by identifier key. Both passes return the first hit in
		// insertion order.
		if (name == null)
			return null;
		for (SourceTable t : db.getSourceTables().values()) {
			if (name.equals(t.getFullName()))
				return t;
		}
		String key = StringFunc.idHashKey(new String[] { name });
		for (SourceTable t : db.getSourceTables().values()) {
			if (name.equals(t.getTableName()) || key.equals(StringFunc.idHashKey(new String[] { t.getTableName() })))
				return t;
		}
		return null;
	}

	private static SourceKey findKey(SourceTable t, String name) {
		if (t == null || name == null)
			return null;
		// The primary key is checked before foreign keys, and names must match exactly.
		if (t.getPrimaryKey() != null && name.equals(t.getPrimaryKey().getName()))
			return t.getPrimaryKey();
		for (SourceForeignKey fk : t.getForeignKeys()) {
			if (name.equals(fk.getName()))
				return fk;
		}
		return null;
	}

	/**
	 * Adds a view to the database unity.
	 */
	public void addView(SourceView view) {
		if (viewDatabase == null)
			viewDatabase = new AnnotatedSourceDatabase("unity", "unity", UnityDriver.DRIVER_NAME, "", "", "", '"');
		view.setParentDatabase(viewDatabase);
		viewDatabase.addTable(view);
		// The view is registered under keys that include "unity", which is the name removeView
		// looks it up by.
		register(view);
	}

	/**
	 * Removes a view of the database unity; false when there is none of that name.
	 */
	public boolean removeView(String name) {
		ArrayList<AnnotatedSourceTable> found = findTable(new String[] { "unity", name });
		if (found == null)
			return false;
		// Only the first table registered under unity.name is removed.
		AnnotatedSourceTable view = found.get(0);
		// The view is removed from every key list, and lists left empty are dropped so that
		// findTable returns null for them.
		for (Iterator<ArrayList<AnnotatedSourceTable>> it = tableIds.values().iterator(); it.hasNext();) {
			ArrayList<AnnotatedSourceTable> list = it.next();
			list.remove(view);
			if (list.isEmpty())
				it.remove();
		}
		for (Iterator<ArrayList<AnnotatedSourceField>> it = fieldIds.values().iterator(); it.hasNext();) {
			ArrayList<AnnotatedSourceField> list = it.next();
			// Fields are matched by their parent table's identity.
			list.removeIf(f -> f.getParentTable() == view);
			if (list.isEmpty())
				it.remove();
		}
		// Removes the map entry whose value is the view, keeping the table map in step with the
		// keys.
		viewDatabase.getSourceTables().values().remove(view);
		return true;
	}
}
