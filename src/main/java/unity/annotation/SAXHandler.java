/*
 * Builds an AnnotatedSourceDatabase from a streamed XML schema description and registers its table
 * and field identifiers in a GlobalSchema. startElement resets the text buffer and, for structural
 * elements, creates the table, field, key, foreign key, join or view being filled. It also sets
 * two state values: elementType picks which group of leaf names endElement recognizes, and
 * parentType decides where a finished field is attached. characters accumulates text, and
 * endElement applies it to the current object for the last started element. Results depend on
 * document order, because fields, keys and joins attach to the most recently started table or
 * view.
 */
package unity.annotation;

import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import unity.jdbc.UnityDriver;
import unity.util.StringFunc;

public class SAXHandler extends DefaultHandler {

	// the database
	private AnnotatedSourceDatabase db;
	/**
	 * Name of the element whose text is pending; it is cleared after use so that closing tags of
	 * container elements find nothing to apply.
	 */
	private String lastElement;
	/**
	 * Set by startElement as 0 database, 1 table, 2 field, 3 primary key, 4 foreign key, 5 join, 6
	 * view.
	 */
	private int elementType;
	/**
	 * Owner a new field is attached to: 1 table, 3 primary key, 6 view. A field element changes
	 * elementType but not this value, so a field inside a primary key is added to the key.
	 */
	private int parentType;
	private AnnotatedSourceTable ast;
	private AnnotatedSourceField asf;
	private AnnotatedSourceKey key;
	private AnnotatedSourceForeignKey fkey;
	private AnnotatedSourceJoin join;
	private SourceView view;
	/**
	 * SQL table name of the latest table or view, copied into each field that follows it.
	 */
	private String tableName;
	private GlobalSchema schema;
	/**
	 * Text of the current element, gathered across characters calls; it starts at 1000 chars and
	 * grows as needed.
	 */
	private char[] buffer;
	private int bufferLength;
	/**
	 * Identifiers returned when the latest table or view was registered, passed along when its
	 * fields are registered.
	 */
	private HashSet<String> ids;

	public SAXHandler(GlobalSchema schema) {
		this.db = new AnnotatedSourceDatabase();
		this.schema = schema;
		buffer = new char[1000];
		bufferLength = 0;
	}

	public AnnotatedSourceDatabase getDatabase() { return db; }

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// Text collected before this element, such as whitespace between tags, is discarded.
		bufferLength = 0;
		this.lastElement = name;

		if (lastElement.equalsIgnoreCase("xspec")) {
			elementType = 0;

		} else if (lastElement.equalsIgnoreCase("table")) {
			elementType = 1;
			parentType = 1;
			ast = new AnnotatedSourceTable();

		} else if (lastElement.equalsIgnoreCase("field")) {
			elementType = 2;
			asf = new AnnotatedSourceField();
			// Takes tableName and its owner from the most recent table, or from the view it is in,
			// so fields must follow their owner's tableName element.
			AnnotatedSourceTable owner = parentType == 6 ? view : ast;
			asf.setTableName(tableName);
			asf.setTableSchema(owner.getSchemaName());
			asf.setParentTable(owner);

		} else if (lastElement.equalsIgnoreCase("primarykey")) {
			elementType = 3;
			parentType = 3;
			// Keys, foreign keys and joins attach to ast, so they require a table element to have
			// been started earlier.
			key = new AnnotatedSourceKey(ast);
			key.setTable(ast);
			ast.setPrimaryKey(key);

		} else if (lastElement.equalsIgnoreCase("foreignkey")) {
			elementType = 4;
			fkey = new AnnotatedSourceForeignKey(ast);
			fkey.setTable(ast);
			ast.addForeignKey(fkey);

		} else if (lastElement.equalsIgnoreCase("join")) {
			elementType = 5;
			join = new AnnotatedSourceJoin();
			ast.addJoin(join);

		} else if (lastElement.equalsIgnoreCase("view")) {
			elementType = 6;
			parentType = 6;
			view = new SourceView();
			view.setParentDatabase(db);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// Returns without change when no element is pending, when no text was collected, or when
		// the text is only whitespace, as at a container's closing tag after its last child.
		if (lastElement == null) return;
		if (bufferLength == 0) return;
		String value = new String(buffer,0,bufferLength).trim();
		if (value.equals("")) return;
		value = CommonMethods.extractXMLParserSafe(value);

		if (elementType == 0) {
			// Unrecognized names in any group are ignored without error.
			if (lastElement.equalsIgnoreCase("semanticDatabaseName"))
				db.setSemanticDatabaseName(value);
			else if (lastElement.equalsIgnoreCase("databaseName"))
				db.setDatabaseName(value);
			else if (lastElement.equalsIgnoreCase("databaseSystemName"))
				db.setSystemDatabaseName(value);
			else if (lastElement.equalsIgnoreCase("databaseSchemaName"))
				db.setSchema(value);
			else if (lastElement.equalsIgnoreCase("databaseId"))
				db.setDatabaseId(getInt(value));
			else if (lastElement.equalsIgnoreCase("databaseProductName"))
				db.setDatabaseProductName(value);
			else if (lastElement.equalsIgnoreCase("databaseProductVersion"))
				db.setDatabaseProductVersion(value);
			else if (lastElement.equalsIgnoreCase("urlJDBC"))
				db.setURL(value);
			else if (lastElement.equalsIgnoreCase("driverName"))
				db.setDriverName(value);
			else if (lastElement.equalsIgnoreCase("driverClass"))
				db.setJavaDriverClassName(value);
			else if (lastElement.equalsIgnoreCase("userid"))
				db.setUserId(value);
			else if (lastElement.equalsIgnoreCase("password"))
				db.setPassword(value);
			else if (lastElement.equalsIgnoreCase("delimitId"))
				db.setDelimitChar(value.charAt(0));
			else if (lastElement.equalsIgnoreCase("tablesIncluded"))
				db.setTableInclude(value);
			else if (lastElement.equalsIgnoreCase("tablesExcluded"))
				db.setTableExclude(value);
			else if (lastElement.equalsIgnoreCase("catalogsIncluded"))
				db.setCatalogInclude(value);
			else if (lastElement.equalsIgnoreCase("properties"))
				db.setProperties(StringFunc.decodeProperties(value));

		} else if (elementType == 1) {
			if (lastElement.equalsIgnoreCase("semanticTableName"))
				ast.setSemanticTableName(value);
			else if (lastElement.equalsIgnoreCase("tableName")) {
				// The table is added to the database and registered in the schema only when its
				// tableName arrives; the returned identifiers and SQL table name are kept for the
				// fields that follow.
				ast.setTableName(value);
				tableName = ast.getUnitySQLTableName();
				ast.setParentDatabase(db);
				db.addTable(ast);
				ids = schema.addTableIdentifier(ast);
			}
			else if (lastElement.equalsIgnoreCase("schemaName"))
				ast.setSchemaName(value);
			else if (lastElement.equalsIgnoreCase("catalogName"))
				ast.setCatalogName(value);
			else if (lastElement.equalsIgnoreCase("caseSensitive"))
				ast.setCaseSensitive(value.equals("true"));
			else if (lastElement.equalsIgnoreCase("numTuples"))
				ast.setNumTuples(getInt(value));
			else if (lastElement.equalsIgnoreCase("properties"))
				ast.setProperties(StringFunc.decodeProperties(value));

		} else if (elementType == 2) {
			if (lastElement.equalsIgnoreCase("semanticFieldName"))
				asf.setSemanticFieldName(value);
			else if (lastElement.equalsIgnoreCase("fieldName")) {
				asf.setColumnName(value);
				// A fieldName completes a field: in a table or view it is registered in the schema
				// and added to that owner, while inside a primary key it is added to the key only.
				if (parentType == 1 || parentType == 6) {
					schema.addFieldIdentifier(asf,ids);
					if (parentType == 1)
						ast.addField(asf);
					else if (parentType == 6)
						view.addField(asf);
				} else if (parentType == 3) {
					key.addField(asf);
				}
			} else if (lastElement.equalsIgnoreCase("dataType"))
				asf.setDataType(getInt(value));
			else if (lastElement.equalsIgnoreCase("dataTypeName"))
				asf.setDataTypeName(value);
			else if (lastElement.equalsIgnoreCase("fieldSize"))
				asf.setColumnSize(getInt(value));
			else if (lastElement.equalsIgnoreCase("decimalDigits"))
				asf.setDecimalDigits(getInt(value));
			else if (lastElement.equalsIgnoreCase("numberRadixPrecision"))
				asf.setNumberPrecisionRadix(getInt(value));
			else if (lastElement.equalsIgnoreCase("remarks"))
				asf.setRemarks(value);
			else if (lastElement.equalsIgnoreCase("defaultValue"))
				asf.setDefaultValue(value);
			else if (lastElement.equalsIgnoreCase("characterOctetLength"))
				asf.setCharacterOctetLength(getInt(value));
			else if (lastElement.equalsIgnoreCase("ordinalPosition"))
				asf.setOrdinalPosition(getInt(value));
			else if (lastElement.equalsIgnoreCase("isNullable"))
				asf.setIsNullable(value);
			else if (lastElement.equalsIgnoreCase("numDistinctValues"))
				asf.setNumDistinctValues(getInt(value));
			else if (lastElement.equalsIgnoreCase("properties"))
				asf.setProperties(StringFunc.decodeProperties(value));

		} else if (elementType == 3) {
			if (lastElement.equalsIgnoreCase("keyName"))
				key.setName((value));
			else if (lastElement.equalsIgnoreCase("keyType"))
				key.setKeyType(getInt(value));
			else if (lastElement.equalsIgnoreCase("fields"))
				parentType = 3;
				//there will be more fields
			else if (lastElement.equalsIgnoreCase("fieldName")) {
				//TODO: do we need to do error checking on this, glue the column in, or is it already by this point?
				SourceField field = ast.getField(StringFunc.idHashKey(new String[]{value}));
				// A bare fieldName in a primary key refers to an existing column of the table;
				// unknown names are skipped without error.
				if (field != null) {
					key.addField(field);
				}
			}

		} else if (elementType == 4) {
			if (lastElement.equalsIgnoreCase("keyName"))
				fkey.setName(value);
			else if (lastElement.equalsIgnoreCase("keyType"))
				fkey.setKeyType(getInt(value));
			else if (lastElement.equalsIgnoreCase("toTableName"))
				fkey.setToTableName(value);
			else if (lastElement.equalsIgnoreCase("fields"))
				parentType = 4;
			else if (lastElement.equalsIgnoreCase("fieldName")) {
				SourceField field = ast.getField(StringFunc.idHashKey(new String[]{value}));

				// Unlike in primary keys, an unknown foreign key column stops parsing with a
				// localized message naming the key and the column.
				if (field == null) {
					throw new SAXException(UnityDriver.i18n.getString("SAXHandler.fkError") + fkey.getName() +
							UnityDriver.i18n.getString("SAXHandler.errorField") + value);
				}
				fkey.addField(field);
			}

		} else if (elementType == 5) {
			if (lastElement.equalsIgnoreCase("joinName"))
				join.setJoinName(value);
			else if (lastElement.equalsIgnoreCase("fromKeyName"))
				join.setFromKeyName(value);
			else if (lastElement.equalsIgnoreCase("joinType"))
				join.setType(getInt(value));
			else if (lastElement.equalsIgnoreCase("toTableName"))
				join.setToTableName(value);
			else if (lastElement.equalsIgnoreCase("fromTableName"))
				join.setFromTableName(value);
			else if (lastElement.equalsIgnoreCase("toKeyName"))
				join.setToKeyName(value);

		} else if (elementType == 6) {
			if (lastElement.equalsIgnoreCase("semanticTableName"))
				view.setSemanticTableName(value);
			else if (lastElement.equalsIgnoreCase("tableName")) {
				// A view's tableName registers its identifiers and keeps its SQL name for the
				// fields inside it.
				view.setTableName(value);
				tableName = view.getUnitySQLTableName();
				ids = schema.addTableIdentifier(view);
			}
			else if (lastElement.equalsIgnoreCase("schemaName"))
				view.setSchemaName(value);
			else if (lastElement.equalsIgnoreCase("catalogName"))
				view.setCatalogName(value);
			else if (lastElement.equalsIgnoreCase("numTuples"))
				view.setNumTuples(getInt(value));
			else if (lastElement.equalsIgnoreCase("query"))
				view.setQuery(value);

		}

		// Cleared so that later text or closing tags do not reapply the value to the same element.
		lastElement = null;

	}

	/**
	 * Missing, empty or non-numeric text gives 0, so '12a' is read as 0 rather than failing.
	 */
	public int getInt(String str) {
		if (str == null || str.equals("")) return 0;
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public void characters(char[] c, int start, int length) throws SAXException {
		// Grows to the needed size plus 100 spare chars, keeping the existing text: with 990 chars
		// held and 20 arriving, a 1000-char buffer becomes 1110.
		if (buffer.length < bufferLength + length) {
			//note: this could get very long characters where characters appear in groups of small characters and groups
			//of large characters (based on how the file is read)
			char[] newBuffer = new char[bufferLength + length + 100];
			System.arraycopy(buffer,0,newBuffer,0,bufferLength);
			buffer = newBuffer;
		}
		// SAX may deliver one element's text in several pieces, and each piece is appended after
		// the previous one.
		System.arraycopy(c,start,buffer,bufferLength,length);
		bufferLength += length;
	}

}
