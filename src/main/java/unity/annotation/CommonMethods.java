/*
 * Reads and writes the text of XML nodes for the xspec and mapping code: node text comes back
 * trimmed or as an int, and text meant for XML is escaped, with extractXMLParserSafe reversing
 * makeXMLParserSafe.
 */
package unity.annotation;

import org.w3c.dom.Node;

/**
 * Helpers for reading and writing the XML of xspecs and mappings.
 */
public class CommonMethods {

	/**
	 * The text of an element, trimmed.
	 */
	public static String getName(Node n) {
		return n.getTextContent().trim();
	}

	/**
	 * The text of an element as an int; 0 when it is not a number.
	 */
	public static int getIntName(Node n) {
		try {
			return Integer.parseInt(getName(n));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Escapes the characters that XML text cannot hold as written. Text that needs it is put in
	 * CDATA, so that a parser hands the escaped text to extractXMLParserSafe.
	 */
	static String makeXMLParserSafe(String s) {
		// Because "&" is replaced first, the "&" of each new "&lt;" or "&gt;" is not escaped
		// again. For example, "a<b" becomes "a&lt;b", which differs from the input and is returned
		// as "<![CDATA[a&lt;b]]>". Text with none of the three characters comes back unchanged.
		String t = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return t.equals(s) ? s : "<![CDATA[" + t + "]]>";
	}

	/**
	 * Undoes makeXMLParserSafe.
	 */
	public static String extractXMLParserSafe(String s) {
		// "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<", which keeps the
		// round trip exact.
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}
}
