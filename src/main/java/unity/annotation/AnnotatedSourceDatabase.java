/*
 * Extends SourceDatabase with the semantic name and table filters of an xspec, and writes the
 * whole database back out as xspec XML. exportXML goes through the database's own values, then
 * every table or view with its fields, keys and joins. It passes each element to write, which
 * indents by level and drops empty values; writeField and writeKey emit the nested blocks.
 */
package unity.annotation;

import java.io.PrintWriter;
import java.util.Iterator;

import unity.util.StringFunc;

/**
 * A source database with its annotations, which reads from and writes to an xspec file.
 */
public class AnnotatedSourceDatabase extends SourceDatabase {
	private String semanticDatabaseName;
	private String tableInclude;
	private String tableExclude;
	private String catalogInclude;

	public AnnotatedSourceDatabase() {
	}

	public AnnotatedSourceDatabase(String databaseName, String systemDatabaseName, String productName,
			String productVersion, String url, String driverName, char delimitChar) {
		super(databaseName, systemDatabaseName, productName, productVersion, url, driverName, delimitChar);
	}

	public void setSemanticDatabaseName(String name) { semanticDatabaseName = name; }

	public void setTableInclude(String s) { tableInclude = s; }

	public void setTableExclude(String s) { tableExclude = s; }

	public void setCatalogInclude(String s) { catalogInclude = s; }

	/**
	 * Adds a table under its full name.
	 */
	public void addTable(AnnotatedSourceTable table) {
		// Tables are keyed by full name, so adding a second table with the same full name replaces
		// the first.
		sourceTables.put(table.getFullName(), table);
	}

	/**
	 * Writes the xspec in the order that SAXHandler reads it back: the database's elements,
	 * then each table with its own elements, tableName last, then its fields, keys and joins.
	 */
	@Override
	public void exportXML(PrintWriter out) {
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<xspec>");
		write(out, 1, "semanticDatabaseName", semanticDatabaseName);
		write(out, 1, "databaseName", databaseName);
		write(out, 1, "databaseSystemName", systemDatabaseName);
		write(out, 1, "databaseSchemaName", schema);
		// Numbers are turned into strings by concatenation, so they are never empty and are always
		// written, 0 included.
		write(out, 1, "databaseId", "" + databaseId);
		write(out, 1, "databaseProductName", productName);
		write(out, 1, "databaseProductVersion", productVersion);
		write(out, 1, "urlJDBC", url);
		write(out, 1, "driverName", driverName);
		write(out, 1, "driverClass", javaDriverClassName);
		write(out, 1, "userid", userId);
		write(out, 1, "password", password);
		write(out, 1, "delimitId", "" + delimitChar);
		write(out, 1, "tablesIncluded", tableInclude);
		write(out, 1, "tablesExcluded", tableExclude);
		write(out, 1, "catalogsIncluded", catalogInclude);
		// Properties are encoded into one string by StringFunc.encodeProperties; if that string is
		// empty, the element is left out like any other empty value.
		write(out, 1, "properties", StringFunc.encodeProperties(properties));
		for (SourceTable t : sourceTables.values()) {
			// A SourceView is written as a view element, with its query instead of properties, and
			// without caseSensitive, keys or joins.
			boolean view = t instanceof SourceView;
			out.println(view ? "\t<view>" : "\t<table>");
			// Plain SourceTables have no semantic name or case flag, so those elements appear only
			// for annotated tables.
			if (t instanceof AnnotatedSourceTable) {
				AnnotatedSourceTable at = (AnnotatedSourceTable) t;
				write(out, 2, "semanticTableName", at.getSemanticTableName());
				if (!view)
					write(out, 2, "caseSensitive", "" + at.isCaseSensitive());
			}
			write(out, 2, "schemaName", t.getSchemaName());
			write(out, 2, "catalogName", t.getCatalogName());
			write(out, 2, "numTuples", "" + t.getNumTuples());
			if (view)
				write(out, 2, "query", ((SourceView) t).getQuery());
			else
				write(out, 2, "properties", StringFunc.encodeProperties(t.getProperties()));
			write(out, 2, "tableName", t.getTableName());
			// Fields come in the order of the table's field iterator, each written as its own
			// field block.
			for (Iterator<SourceField> it = t.fieldIterator(); it.hasNext();)
				writeField(out, it.next());
			if (!view) {
				writeKey(out, "primaryKey", t.getPrimaryKey());
				for (SourceForeignKey fk : t.getForeignKeys())
					writeKey(out, "foreignKey", fk);
			}
			// Joins are written only by their table and key names, not by the key objects.
			if (t instanceof AnnotatedSourceTable && !view) {
				for (AnnotatedSourceJoin j : ((AnnotatedSourceTable) t).getJoins()) {
					out.println("\t\t<join>");
					write(out, 3, "joinName", j.getJoinName());
					write(out, 3, "joinType", "" + j.getType());
					write(out, 3, "fromTableName", j.getFromTableName());
					write(out, 3, "fromKeyName", j.getFromKeyName());
					write(out, 3, "toTableName", j.getToTableName());
					write(out, 3, "toKeyName", j.getToKeyName());
					out.println("\t\t</join>");
				}
			}
			out.println(view ? "\t</view>" : "\t</table>");
		}
		out.println("</xspec>");
		// Flushing writes out the buffered output but leaves the writer open.
		out.flush();
	}

	private static void writeField(PrintWriter out, SourceField f) {
		out.println("\t\t<field>");
		write(out, 3, "fieldName", f.getColumnName());
		if (f instanceof AnnotatedSourceField) {
			write(out, 3, "semanticFieldName", ((AnnotatedSourceField) f).getSemanticFieldName());
			write(out, 3, "numDistinctValues", "" + ((AnnotatedSourceField) f).getNumDistinctValues());
		}
		write(out, 3, "dataType", "" + f.getDataType());
		write(out, 3, "dataTypeName", f.getDataTypeName());
		write(out, 3, "fieldSize", "" + f.getColumnSize());
		write(out, 3, "decimalDigits", "" + f.getDecimalDigits());
		write(out, 3, "numberRadixPrecision", "" + f.getNumberPrecisionRadix());
		write(out, 3, "remarks", f.getRemarks());
		write(out, 3, "defaultValue", f.getDefaultValue());
		write(out, 3, "characterOctetLength", "" + f.getCharacterOctetLength());
		write(out, 3, "ordinalPosition", "" + f.getOrdinalPosition());
		write(out, 3, "isNullable", f.getIsNullable());
		write(out, 3, "properties", StringFunc.encodeProperties(f.getProperties()));
		out.println("\t\t</field>");
	}

	private static void writeKey(PrintWriter out, String element, SourceKey key) {
		// A table without a primary key writes no element.
		if (key == null)
			return;
		out.println("\t\t<" + element + ">");
		write(out, 3, "keyName", key.getName());
		write(out, 3, "keyType", "" + key.getKeyType());
		if (key instanceof SourceForeignKey)
			write(out, 3, "toTableName", ((SourceForeignKey) key).getToTableName());
		out.println("\t\t\t<fields>");
		for (SourceField f : key.getFields()) {
			// Null entries in the key's field list are skipped rather than written.
			if (f != null)
				write(out, 4, "fieldName", f.getColumnName());
		}
		out.println("\t\t\t</fields>");
		out.println("\t\t</" + element + ">");
	}

	// Writes one element; a null or empty value is left out, as SAXHandler ignores it.
	private static void write(PrintWriter out, int indent, String element, String value) {
		if (value == null || value.equals(""))
			return;
		// The indent is a prefix of a four-tab string, so level 3 gives three tabs and the level
		// must lie between 0 and 4. The value passes through CommonMethods.makeXMLParserSafe
		// before it is placed between the tags.
		out.println("\t\t\t\t".substring(0, indent) + '<' + element + '>'
				+ CommonMethods.makeXMLParserSafe(value) + "</" + element + '>');
	}
}
