/*
 * Represents a named key of a source table, with its type code and ordered fields.
 * SourceForeignKey extends it with the key it refers to.
 */
package unity.annotation;

import java.util.ArrayList;

/**
 * A key of a source table: its name, type (1 primary, 2 foreign) and fields in order.
 */
public class SourceKey {
	protected String name;
	protected int keyType;
	protected ArrayList<SourceField> fields = new ArrayList<SourceField>();
	/**
	 * Set by SourceForeignKey's constructor or by GlobalSchema's linking pass. A plain key stays
	 * unowned until setTable is called.
	 */
	protected SourceTable table;

	public SourceKey() {
	}

	public SourceKey(ArrayList<SourceField> fields, int keyType, String name) {
		// A null list becomes empty, so getFields never returns null from this constructor. The
		// given list is kept as is, not copied.
		this.fields = (fields == null) ? new ArrayList<SourceField>() : fields;
		this.keyType = keyType;
		this.name = name;
	}

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public int getKeyType() { return keyType; }

	public void setKeyType(int type) { keyType = type; }

	public ArrayList<SourceField> getFields() { return fields; }

	public void addField(SourceField field) { fields.add(field); }

	public SourceTable getTable() { return table; }

	public void setTable(SourceTable table) { this.table = table; }
}
