/*
 * Extends SourceTable with what an xspec adds: a semantic name, a case-sensitivity flag and the
 * list of joins that start at the table. Fields are stored under StringFunc.idHashKey of their
 * column name and linked back to this table. Keys and joins are appended in call order.
 */
package unity.annotation;

import java.util.ArrayList;
import java.util.HashMap;

import unity.util.StringFunc;

/**
 * A source table with its annotations: a semantic name, case sensitivity and the joins that
 * start from it.
 */
public class AnnotatedSourceTable extends SourceTable {
	private String semanticTableName;
	private boolean caseSensitive;
	private ArrayList<AnnotatedSourceJoin> joins = new ArrayList<AnnotatedSourceJoin>();

	public AnnotatedSourceTable() {
	}

	public AnnotatedSourceTable(String catalogName, String schemaName, String tableName, String remarks,
			HashMap<String, SourceField> fields, SourceKey primaryKey) {
		super(catalogName, schemaName, tableName, remarks, fields, primaryKey);
	}

	@Override
	public AnnotatedSourceDatabase getParentDatabase() {
		// The parent is cast, so the table must belong to an AnnotatedSourceDatabase; any other
		// parent throws ClassCastException.
		return (AnnotatedSourceDatabase) parentDatabase;
	}

	public String getSemanticTableName() { return semanticTableName; }

	public void setSemanticTableName(String name) { semanticTableName = name; }

	public boolean isCaseSensitive() { return caseSensitive; }

	public void setCaseSensitive(boolean b) { caseSensitive = b; }

	/**
	 * The table name in the driver's own SQL, which its fields carry as their table name.
	 */
	public String getUnitySQLTableName() {
		return tableName;
	}

	public void addField(AnnotatedSourceField field) {
		// The back link is set before the field is stored; a second field with the same column key
		// replaces the first.
		field.setParentTable(this);
		sourceFields.put(StringFunc.idHashKey(new String[] { field.getColumnName() }), field);
	}

	/**
	 * Adds a field that is placed by its ordinal position.
	 */
	public void addFieldWithIndex(AnnotatedSourceField field) {
		addField(field);
	}

	public void addForeignKey(AnnotatedSourceForeignKey key) {
		foreignKeys.add(key);
	}

	/**
	 * The live list is returned, so callers can change the table's joins through it.
	 */
	public ArrayList<AnnotatedSourceJoin> getJoins() { return joins; }

	public void addJoin(AnnotatedSourceJoin join) {
		joins.add(join);
	}
}
