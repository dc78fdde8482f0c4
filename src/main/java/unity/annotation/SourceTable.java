/*
 * Represents a source table: its names, parent database, keyed fields, primary and foreign keys,
 * and properties. Field lookup and the SQL and full-name forms of the table name all depend on
 * parentDatabase, so the table must be attached to a database for them to work as intended.
 * GlobalSchema registers tables by their names and resolves foreign-key targets by comparing
 * against getFullName.
 */
package unity.annotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import unity.util.StringFunc;

/**
 * A table of a source database. Its fields are keyed by the identifier key of their column name.
 */
public class SourceTable {
	protected String catalogName;
	protected String schemaName;
	protected String tableName;
	protected String remarks;
	protected int numTuples;
	protected SourceDatabase parentDatabase;
	/**
	 * Keyed by whatever keys the caller supplies in setSourceFields. Iteration order is insertion
	 * order.
	 */
	protected LinkedHashMap<String, SourceField> sourceFields = new LinkedHashMap<String, SourceField>();
	protected SourceKey primaryKey;
	protected ArrayList<SourceForeignKey> foreignKeys = new ArrayList<SourceForeignKey>();
	protected HashMap<String, String> properties = new HashMap<String, String>();

	public SourceTable() {
	}

	public SourceTable(String catalogName, String schemaName, String tableName, String remarks,
			HashMap<String, SourceField> fields, SourceKey primaryKey) {
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.remarks = remarks;
		// The primary key is stored as given. Its table reference is not set here.
		this.primaryKey = primaryKey;
		if (fields != null)
			setSourceFields(fields);
	}

	public String getCatalogName() { return catalogName; }

	public void setCatalogName(String name) { catalogName = name; }

	public String getSchemaName() { return schemaName; }

	public void setSchemaName(String name) { schemaName = name; }

	public String getTableName() { return tableName; }

	public void setTableName(String name) { tableName = name; }

	public int getNumTuples() { return numTuples; }

	public void setNumTuples(int n) { numTuples = n; }

	public SourceDatabase getParentDatabase() { return parentDatabase; }

	public void setParentDatabase(SourceDatabase db) { parentDatabase = db; }

	/**
	 * Takes the fields as keyed by the caller, and becomes their table.
	 */
	public void setSourceFields(Map<String, SourceField> fields) {
		// The map is copied, and every field's parent is replaced with this table.
		sourceFields = new LinkedHashMap<String, SourceField>(fields);
		for (SourceField f : sourceFields.values())
			f.setParentTable(this);
	}

	/**
	 * The field of an identifier key. A plain key that needs no delimiting also finds the field
	 * whose delimited name it is in lower case, as the global schema registers it.
	 */
	public SourceField getField(String key) {
		SourceField f = sourceFields.get(key);
		// The fallback scan runs only after an exact miss, and only for a key that needs no
		// delimiting. For example, "name" finds the column "\"Name\"" if no field is stored under
		// "name".
		if (f == null && key != null && !StringFunc.delimitedIdentifier(key)) {
			for (SourceField s : sourceFields.values()) {
				if (StringFunc.isDelimited(s.getColumnName(), '"')
						&& key.equals(StringFunc.undelimitName(s.getColumnName(), '"').toLowerCase()))
					return s;
			}
		}
		return f;
	}

	/**
	 * The fields in ordinal order.
	 */
	public Iterator<SourceField> fieldIterator() {
		// A sorted copy is returned, so removing through the iterator leaves the table unchanged.
		// The sort is stable, so fields with equal ordinals keep their insertion order.
		ArrayList<SourceField> list = new ArrayList<SourceField>(sourceFields.values());
		Collections.sort(list, Comparator.comparingInt(SourceField::getOrdinalPosition));
		return list.iterator();
	}

	public SourceKey getPrimaryKey() { return primaryKey; }

	public void setPrimaryKey(SourceKey key) { primaryKey = key; }

	public ArrayList<SourceForeignKey> getForeignKeys() { return foreignKeys; }

	public void setForeignKeys(ArrayList<SourceForeignKey> keys) {
		// A null list becomes empty. Any other list is kept as is, not copied.
		foreignKeys = (keys == null) ? new ArrayList<SourceForeignKey>() : keys;
	}

	public HashMap<String, String> getProperties() { return properties; }

	public void setProperties(HashMap<String, String> properties) { this.properties = properties; }

	/**
	 * The table name as the source writes it: a name delimited with double quotes is
	 * re-delimited with the database's delimit character.
	 */
	public String getSQLTableName() {
		return sourceName(tableName);
	}

	public String getSQLTableNameWithSchema() {
		// An empty schema is treated as none, so only the table name is returned.
		if (schemaName == null || schemaName.equals(""))
			return getSQLTableName();
		return sourceName(schemaName) + '.' + getSQLTableName();
	}

	private String sourceName(String name) {
		// Without a parent database, or when the name is not delimited with double quotes, the
		// name is returned as stored.
		if (parentDatabase == null || !StringFunc.isDelimited(name, '"'))
			return name;
		return StringFunc.delimitName(name, parentDatabase.getDelimitChar());
	}

	/**
	 * The name a user writes: db.schema.table, or db.table without a schema.
	 */
	public String getFullSQLTableName() {
		// For database D, schema S and table T this gives "D.S.T". With no schema it gives "D.T",
		// and with no database name just the table part.
		String name = tableName;
		if (schemaName != null && !schemaName.equals(""))
			name = schemaName + '.' + name;
		if (parentDatabase != null && parentDatabase.getDatabaseName() != null)
			name = parentDatabase.getDatabaseName() + '.' + name;
		return name;
	}

	/**
	 * The table's unique name in its database, db_catalog.schema.table (the form foreign keys
	 * name their target in).
	 */
	public String getFullName() {
		String db = parentDatabase == null ? null : parentDatabase.getDatabaseName();
		// For database D, catalog C, schema S and table T this gives "D_C.S.T". Catalog and schema
		// are undelimited, but the table name is kept as stored.
		return db + "_" + StringFunc.undelimitName(catalogName, '"') + '.' + StringFunc.undelimitName(schemaName, '"')
				+ '.' + tableName;
	}
}
