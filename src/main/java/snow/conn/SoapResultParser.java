/*
 * Turns a SOAP getRecords response into tuples of a given relation, parsing all of them eagerly in
 * the constructor; getRows returns the list. convert turns each column's text into the attribute's
 * JDBC type.
 */
package snow.conn;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.w3c.dom.Node;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Reads the rows of a getRecords response: each element child of the response element is one
 * record, and each of its children a column, matched by name to the relation's attributes. Columns
 * that the relation does not hold are skipped; missing or empty ones stay null.
 */
public class SoapResultParser
{
	private ArrayList<Tuple> rows = new ArrayList<Tuple>();

	public SoapResultParser(Node resultNode, Relation relation)
	{
		for (Node rec = resultNode.getFirstChild(); rec != null; rec = rec.getNextSibling()) {
			// Whitespace text and other non-element nodes between records are skipped; every
			// element still yields a tuple, even one with no matching columns.
			if (rec.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Tuple tuple = new Tuple(relation);
			for (Node col = rec.getFirstChild(); col != null; col = col.getNextSibling()) {
				if (col.getNodeType() != Node.ELEMENT_NODE)
					continue;
				// The local name drops any namespace prefix; it is null when the DOM was built
				// without namespace support, so the node name is used instead.
				String name = col.getLocalName() != null ? col.getLocalName() : col.getNodeName();
				int index = relation.getAttributeIndexByName(name);
				String text = col.getTextContent();
				// A negative index means the relation has no such column.
				if (index >= 0 && text != null && !text.isEmpty())
					tuple.setObject(index, convert(text, relation.getAttribute(index).getType()));
			}
			rows.add(tuple);
		}
	}

	public ArrayList<Tuple> getRows()
	{
		return rows;
	}

	/** Converts a value's text to the Java type of its column; a value that does not parse stays text. */
	private static Object convert(String text, int type)
	{
		try {
			// Examples: "42" as INTEGER gives 42; "4.2" as INTEGER throws NumberFormatException
			// and stays "4.2"; "yes" as BOOLEAN gives false, since Boolean.valueOf does not throw.
			switch (type) {
				case Types.INTEGER:
				case Types.SMALLINT:
					return Integer.valueOf(text);
				case Types.BIGINT:
					return Long.valueOf(text);
				case Types.BOOLEAN:
				case Types.BIT:
					return Boolean.valueOf(text);
				case Types.DECIMAL:
				case Types.NUMERIC:
					return new BigDecimal(text);
				case Types.DOUBLE:
				case Types.FLOAT:
				case Types.REAL:
					return Double.valueOf(text);
				case Types.TIMESTAMP:
					return Timestamp.valueOf(text);
				default:
					return text;
			}
		} catch (IllegalArgumentException e) {
			return text;
		}
	}
}
