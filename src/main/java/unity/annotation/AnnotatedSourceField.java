/*
 * Adds the semantic name and distinct-value count that an xspec keeps to SourceField, and uses
 * isBlob to sort the field's JDBC type into large-object or not.
 */
package unity.annotation;

import java.sql.Types;

/**
 * A source field with its annotations: a semantic name and its number of distinct values.
 */
public class AnnotatedSourceField extends SourceField {
	private String semanticFieldName;
	/**
	 * Stays 0 until set, in which case exportXML writes 0.
	 */
	private int numDistinctValues;

	public AnnotatedSourceField() {
	}

	public AnnotatedSourceField(String catalogName, String tableSchema, String tableName, String columnName,
			int dataType, String dataTypeName, int columnSize, int decimalDigits, int numberPrecisionRadix,
			int nullable, String remarks, String defaultValue, int characterOctetLength, int ordinalPosition,
			String isNullable) {
		super(catalogName, tableSchema, tableName, columnName, dataType, dataTypeName, columnSize, decimalDigits,
				numberPrecisionRadix, nullable, remarks, defaultValue, characterOctetLength, ordinalPosition,
				isNullable);
	}

	public String getSemanticFieldName() { return semanticFieldName; }

	public void setSemanticFieldName(String name) { semanticFieldName = name; }

	public int getNumDistinctValues() { return numDistinctValues; }

	public void setNumDistinctValues(int n) { numDistinctValues = n; }

	/**
	 * Whether the field holds large objects, which statistics leave out.
	 */
	public boolean isBlob() {
		// Binary and object types count as large: BLOB, CLOB, NCLOB, the three binary types and
		// JAVA_OBJECT. Everything else, VARCHAR and LONGVARCHAR included, does not.
		switch (dataType) {
			case Types.BLOB: case Types.CLOB: case Types.NCLOB: case Types.LONGVARBINARY:
			case Types.VARBINARY: case Types.BINARY: case Types.JAVA_OBJECT:
				return true;
			default:
				return false;
		}
	}
}
