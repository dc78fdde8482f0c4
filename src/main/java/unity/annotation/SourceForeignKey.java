/*
 * Represents a foreign key whose own fields are inherited from SourceKey. The referenced side
 * starts out as names only (toTableName and fieldNames). GlobalSchema's linking pass fills
 * toSourceTable and toKey, falling back to the target's primary key when toKey is unset.
 */
package unity.annotation;

import java.util.ArrayList;

/**
 * A foreign key: its fields refer to the key of the table named toTableName.
 */
public class SourceForeignKey extends SourceKey {
	protected String toTableName;
	protected SourceTable toSourceTable;
	protected SourceKey toKey;
	protected ArrayList<String> fieldNames = new ArrayList<String>();

	public SourceForeignKey() {
	}

	public SourceForeignKey(SourceTable table, ArrayList<SourceField> fields, ArrayList<String> toFieldNames,
			String name, String toTableName) {
		// A foreign key always has key type 2.
		super(fields, 2, name);
		this.table = table;
		if (toFieldNames != null)
			this.fieldNames = toFieldNames;
		this.toTableName = toTableName;
	}

	public String getToTableName() { return toTableName; }

	public void setToTableName(String name) { toTableName = name; }

	public SourceTable getToSourceTable() { return toSourceTable; }

	public void setToSourceTable(SourceTable table) { toSourceTable = table; }

	public SourceKey getToKey() { return toKey; }

	public void setToKey(SourceKey key) { toKey = key; }

	/**
	 * The names of the referenced columns.
	 */
	public ArrayList<String> getFieldNames() { return fieldNames; }
}
