/*
 * Collects a table's column definitions from a WSDL document as SAX events arrive: collection
 * starts at the xsd:element named getResponse, and each later xsd:element becomes a SourceField
 * whose type is mapped from its XSD type. Collection stops at the first closing xsd:complexType.
 * Fields keep document order in a map keyed by column name, which getFields returns once parsing
 * is done.
 */
package snow.conn;

import java.util.LinkedHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.SourceField;
import unity.engine.Attribute;

public class WSDLParser extends DefaultHandler {
	/**
	 * 0 before getResponse is seen, 1 while collecting columns, 2 after collection ends.
	 */
	private int status;
	private String tableName;

	private LinkedHashMap<String, SourceField> fields;
	
	public WSDLParser(String tableName) {
	  this.tableName = tableName;
	  
	  this.fields = new LinkedHashMap<String, SourceField>();
	}
	
	public LinkedHashMap<String, SourceField> getFields()
	{
	  return this.fields;
	}
	
	public void startElement(String uri, String localName, String qName, 
							 Attributes attributes) throws SAXException {

	    if (qName.equals("xsd:element") && 
	    		((attributes.getValue("name")).equals("getResponse"))) {
	    	this.status = 1;
	        return;
	     }
	    else if (this.status == 1 && qName.equals("xsd:element")) {
	     // we have an attribute name and type
		  SourceField attr = new AnnotatedSourceField();
		  attr.setColumnName(attributes.getValue("name"));
		  int type = Attribute.getTypeByXSDType(attributes.getValue("type"));
		  attr.setDataTypeName(Attribute.getTypeName(type));
		  attr.setDataType(type);
		  attr.setTableName(this.tableName);
		  // The position comes from the map size, so the third distinct column gets 3; a repeated
		  // name replaces its entry and the map does not grow.
		  attr.setOrdinalPosition(this.fields.size() + 1);
		  attr.setColumnSize(0);
		  attr.setCharacterOctetLength(255);
	     
		  this.fields.put(attr.getColumnName(), attr);
	     return;
	  }
  }
	
  public void endElement(String uri, String localName, String qName) 
						throws SAXException {

	// The first closing complexType ends collection, so later xsd:element tags are ignored.
	if (this.status == 1 && qName.equals("xsd:complexType")) {
		this.status = 2;
	    return;
	}
  }
}
