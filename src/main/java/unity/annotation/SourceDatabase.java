/*
 * Holds a source database's connection settings, product details and tables, which are kept in
 * insertion order and linked back to this database. Subclasses decide how it is written as an
 * xspec, while the base class opens the file for exportXML.
 */
package unity.annotation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A source database: how to connect to it, its product and its tables.
 */
public abstract class SourceDatabase {
	protected String databaseName;
	protected String systemDatabaseName;
	protected String productName;
	protected String productVersion;
	protected String url;
	protected String driverName;
	protected String javaDriverClassName;
	protected String userId;
	protected String password;
	protected String schema;
	/**
	 * Defaults to a double quote. SourceTable and SourceField use this character to re-delimit
	 * names that are stored in double quotes.
	 */
	protected char delimitChar = '"';
	protected int databaseId;
	protected HashMap<String, String> properties = new HashMap<String, String>();
	protected LinkedHashMap<String, SourceTable> sourceTables = new LinkedHashMap<String, SourceTable>();

	public SourceDatabase() {
	}

	/**
	 * The user id, password, schema, Java driver class and properties are not set here.
	 */
	public SourceDatabase(String databaseName, String systemDatabaseName, String productName, String productVersion,
			String url, String driverName, char delimitChar) {
		this.databaseName = databaseName;
		this.systemDatabaseName = systemDatabaseName;
		this.productName = productName;
		this.productVersion = productVersion;
		this.url = url;
		this.driverName = driverName;
		this.delimitChar = delimitChar;
	}

	public String getDatabaseName() { return databaseName; }

	public void setDatabaseName(String name) { databaseName = name; }

	public void setSystemDatabaseName(String name) { systemDatabaseName = name; }

	public String getDatabaseProductName() { return productName; }

	public void setDatabaseProductName(String name) { productName = name; }

	public void setDatabaseProductVersion(String version) { productVersion = version; }

	public String getURL() { return url; }

	public void setURL(String url) { this.url = url; }

	public void setDriverName(String name) { driverName = name; }

	public String getJavaDriverClassName() { return javaDriverClassName; }

	public void setJavaDriverClassName(String name) { javaDriverClassName = name; }

	public String getUserId() { return userId; }

	public void setUserId(String userId) { this.userId = userId; }

	public String getPassword() { return password; }

	public void setPassword(String password) { this.password = password; }

	public void setSchema(String schema) { this.schema = schema; }

	public char getDelimitChar() { return delimitChar; }

	public void setDelimitChar(char c) { delimitChar = c; }

	public int getDatabaseId() { return databaseId; }

	public void setDatabaseId(int id) { databaseId = id; }

	public void setProperties(HashMap<String, String> properties) {
		// A copy is stored, so later changes to the caller's map do not show here. A null map
		// becomes empty.
		this.properties = (properties == null) ? new HashMap<String, String>() : new HashMap<String, String>(properties);
	}

	public String getProperty(String key) { return properties.get(key); }

	/**
	 * The tables, in the order they were added.
	 */
	public HashMap<String, SourceTable> getSourceTables() { return sourceTables; }

	public void setSourceTables(Map<String, SourceTable> tables) {
		// The map is copied. Tables that already have a parent database keep it.
		sourceTables = new LinkedHashMap<String, SourceTable>(tables);
		for (SourceTable t : sourceTables.values()) {
			if (t.getParentDatabase() == null)
				t.setParentDatabase(this);
		}
	}

	/**
	 * Writes this database as an xspec file.
	 */
	public void exportXML(File file) throws IOException {
		// The file is overwritten as UTF-8, and the writer is closed even when a subclass throws.
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			exportXML(out);
		}
	}

	public abstract void exportXML(PrintWriter out);
}
