/*
 * Describes one column of a source table using the attributes that JDBC's getColumns reports, plus
 * its parent table and free-form properties. A table sets itself as the parent when it takes the
 * field, and that link is what getSQLColumnName needs to find the database's delimit character.
 */
package unity.annotation;

import java.util.HashMap;

import unity.util.StringFunc;

/**
 * A column of a source table, as JDBC's getColumns describes it.
 */
public class SourceField {
	protected String catalogName;
	protected String tableSchema;
	protected String tableName;
	protected String columnName;
	/**
	 * A java.sql.Types code.
	 */
	protected int dataType;
	protected String dataTypeName;
	protected int columnSize;
	protected int decimalDigits;
	protected int numberPrecisionRadix;
	/**
	 * The int nullability code from getColumns, kept alongside the isNullable text.
	 */
	protected int nullable;
	protected String remarks;
	protected String defaultValue;
	protected int characterOctetLength;
	protected int ordinalPosition;
	/**
	 * The IS_NULLABLE text from getColumns, kept alongside the int code in nullable.
	 */
	protected String isNullable;
	/**
	 * Set by SourceTable.setSourceFields. GlobalSchema.removeView matches fields to a view by this
	 * reference.
	 */
	protected SourceTable parentTable;
	protected HashMap<String, String> properties = new HashMap<String, String>();

	public SourceField() {
	}

	/**
	 * The parameters follow the getColumns column order. The parent table and properties are not
	 * set here.
	 */
	public SourceField(String catalogName, String tableSchema, String tableName, String columnName, int dataType,
			String dataTypeName, int columnSize, int decimalDigits, int numberPrecisionRadix, int nullable,
			String remarks, String defaultValue, int characterOctetLength, int ordinalPosition, String isNullable) {
		this.catalogName = catalogName;
		this.tableSchema = tableSchema;
		this.tableName = tableName;
		this.columnName = columnName;
		this.dataType = dataType;
		this.dataTypeName = dataTypeName;
		this.columnSize = columnSize;
		this.decimalDigits = decimalDigits;
		this.numberPrecisionRadix = numberPrecisionRadix;
		this.nullable = nullable;
		this.remarks = remarks;
		this.defaultValue = defaultValue;
		this.characterOctetLength = characterOctetLength;
		this.ordinalPosition = ordinalPosition;
		this.isNullable = isNullable;
	}

	public void setTableSchema(String schema) { tableSchema = schema; }

	public void setTableName(String name) { tableName = name; }

	public String getColumnName() { return columnName; }

	public void setColumnName(String name) { columnName = name; }

	/**
	 * The column name as the source writes it, re-delimited with its database's delimit
	 * character.
	 */
	public String getSQLColumnName() {
		// Without a parent table and database, or when the name is not delimited with double
		// quotes, the stored name is returned unchanged. A delimited name such as "\"Order Id\""
		// in a database whose delimit character is '`' is re-delimited with '`'.
		SourceDatabase db = parentTable == null ? null : parentTable.getParentDatabase();
		if (db == null || !StringFunc.isDelimited(columnName, '"'))
			return columnName;
		return StringFunc.delimitName(columnName, db.getDelimitChar());
	}

	public int getDataType() { return dataType; }

	public void setDataType(int type) { dataType = type; }

	public String getDataTypeName() { return dataTypeName; }

	public void setDataTypeName(String name) { dataTypeName = name; }

	public int getColumnSize() { return columnSize; }

	public void setColumnSize(int size) { columnSize = size; }

	public int getDecimalDigits() { return decimalDigits; }

	public void setDecimalDigits(int digits) { decimalDigits = digits; }

	public int getNumberPrecisionRadix() { return numberPrecisionRadix; }

	public void setNumberPrecisionRadix(int radix) { numberPrecisionRadix = radix; }

	public String getRemarks() { return remarks; }

	public void setRemarks(String remarks) { this.remarks = remarks; }

	public String getDefaultValue() { return defaultValue; }

	public void setDefaultValue(String value) { defaultValue = value; }

	public int getCharacterOctetLength() { return characterOctetLength; }

	public void setCharacterOctetLength(int length) { characterOctetLength = length; }

	public int getOrdinalPosition() { return ordinalPosition; }

	public void setOrdinalPosition(int position) { ordinalPosition = position; }

	public String getIsNullable() { return isNullable; }

	public void setIsNullable(String s) { isNullable = s; }

	public SourceTable getParentTable() { return parentTable; }

	public void setParentTable(SourceTable table) { parentTable = table; }

	public HashMap<String, String> getProperties() { return properties; }

	/**
	 * The map itself is stored, not a copy, so later changes the caller makes to it show here.
	 */
	public void setProperties(HashMap<String, String> properties) { this.properties = properties; }

	public String getProperty(String key) { return properties.get(key); }
}
