/*
 * Connects to a ServiceNow instance: connect registers the credentials and then loads a saved
 * schema or builds one from sys_dictionary rows plus a WSDL request per table. executeQuery runs
 * each query through a new SNowExecutor registered under an increasing id, and next(id, tuple)
 * pulls that executor's rows until they run out. When ServiceNow execution throws an SQLException,
 * the query is retried once through a PelveLin connection that is created on first use and
 * released in close. The schema, database, executor map and id counter are shared state changed by
 * these calls.
 */
package snow.conn;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.w3c.dom.Node;

import snow.jdbc.SNowStatement;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceForeignKey;
import unity.annotation.AnnotatedSourceKey;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.io.FileManager;
import unity.jdbc.LocalResultSet;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;
import unity.query.GlobalQuery;
import unity.query.Optimizer;
import unity.util.SecureAuthenticator;

@SuppressWarnings("unchecked")
public class ServerConnection implements IServerConnection 
{
	/**
	 * Executors keyed by statement id; an entry is removed when next reports its end, and all
	 * entries are removed by close.
	 */
	private HashMap<Integer, SNowExecutor> executors;
	
	private String url;
	
	private String userName;
	
	private Properties properties;
	
	private SourceDatabase database;
	
	private GlobalSchema schema;
	
	private String schemaLocation;
	
	private Connection connection;
	
	/**
	 * Created on the first fallback and set back to null by close.
	 */
	private UnityConnection uconn;
	
	/**
	 * Pre-incremented before use, so the first query gets id 1.
	 */
	private int lastStatementId = 0;
	
	/** Set while the federating engine runs a fallback; a query failing then is not sent back to it. */
	private boolean fallback;
	
	public ServerConnection(String url, Connection conn)
	{
		this.url = url;
		this.uconn = null;
		this.connection = conn;
		executors = new HashMap<Integer, SNowExecutor>();
	}
	
	public void connect(Properties properties) throws SQLException
	{
		try 
		{
			this.properties = properties;
			
			// A missing user or password defaults to "admin".
			String user = properties.getProperty("user");
			if (user == null) {
				user = "admin";
			}
			this.userName = user;
			String password = properties.getProperty("password");
			if (password == null) {
				password = "admin";
			}
			
			SecureAuthenticator authenticator = SecureAuthenticator.getInstance();
			try {
				// The credentials are bound to the instance's https address on port 443, and the
				// authenticator becomes the process-wide default.
				authenticator.register(new URL("https://" + this.url + ":443"), 
						new PasswordAuthentication(user, password.toCharArray()));
				Authenticator.setDefault(authenticator);
			} catch (Exception e) {
				throw new SQLException("Error authenticating with ServiceNow.  " +
						"Check user id and password.\n" + e);
			}
			
			Object rebuild = this.properties.get("rebuildschema");
			this.schemaLocation = (String)this.properties.get("schema");
			
			// A rebuildschema value of "TRUE" or "true" forces a rebuild even when a schema file
			// is given; otherwise a schema file is loaded when one is named.
			if (rebuild != null && rebuild.toString().equalsIgnoreCase("true")) {
				buildSchema();
			} else if (this.schemaLocation != null) {
				this.schema = new GlobalSchema();
				if (!loadSchema(schemaLocation)) {
					// A failed load clears the schema, so the check below rebuilds it from
					// ServiceNow.
					this.schema = null;
				}
			}
			
			if (this.schema == null) {
				buildSchema();
			}
		} 
		catch (Exception e)
		{
			// Every failure, including an SQLException from the steps above, reaches the caller
			// wrapped in a new SQLException.
			throw new SQLException(e);
		}      
		
	}
	
	public ResultSet getMoreResults(int type, SNowStatement jst) throws SQLException
	{
		return null;
	}
	
	private ResultSet processQueryWithUnity(String query, GlobalSchema schema, 
			GlobalQuery gq) throws SQLException
	{
		if (UnityDriver.DEBUG) {
			System.out.println("Processing query in PelveLin not handled by ServiceNow.");
		}
		
		// see if we need to initialize the pelvelin connection
		if (this.uconn == null) {
			try {
				Class.forName("unity.jdbc.UnityDriver");
			} catch (ClassNotFoundException e) {
				throw new SQLException(e);
			}
			// The driver class is loaded first so DriverManager can resolve the virtual unity URL.
			uconn = (UnityConnection) DriverManager.getConnection("jdbc:unity://virtual", 
					new Properties());
		}
		
		// now set the global schema
		uconn.setGlobalSchema(schema);
		// now set the connection
		uconn.setConnection("servicenow", this.connection);
		
		UnityStatement ust = (UnityStatement) uconn.createStatement();
		
		// gq is null when parsing failed in SNowExecutor, so PelveLin parses the text itself.
		// Otherwise the already parsed query is only optimized.
		if (gq == null) {
			gq = ust.parseQuery(query, true);
		} else {
			Optimizer opt = new Optimizer(gq, false, ust);
			gq = opt.optimize();
			gq.setQueryString(query);
		}
		
		return ust.executeQuery(gq);
	}
	
	public ResultSet executeQuery(String query, int type, SNowStatement st) throws SQLException
	{
		try {
			// The query "SELECT 1" alone gets a one-row result holding 1 without contacting ServiceNow.
			if(query.trim().matches("SELECT 1;?")) {
				// return a dummy one-row result set
				ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
				ArrayList<Object> row = new ArrayList<Object>(1);
				row.add(1);
				rows.add(row);
				ArrayList<SourceField> headers = new ArrayList<SourceField>(1);
				headers.add(new SourceField(null, null, null, "Field1", Types.INTEGER, "INT", 4, 0,
						0, 0, "", null, 0, 1, "YES"));
				return new LocalResultSet(rows, new String [] {"Field1"}, headers);
			}
	    
			// The executor is registered before it runs, so a result set reading ids such as 1
			// finds it through next.
			SNowExecutor exec = new SNowExecutor(this.url, ++lastStatementId);
			executors.put(lastStatementId, exec);
			try {
				return exec.execute(query, type, st, this.schema, this);
			} catch (SQLException e) {
				// fall back to processing the query with PelveLin, once
				if (fallback)
					throw e;
				// A second failure while the flag is set is rethrown, so the fallback never
				// recurses.
				fallback = true;
				try {
					return processQueryWithUnity(query, this.schema, exec.getGlobalQuery());
				} finally {
					// The flag is cleared in finally, so the next query may fall back again even
					// when this fallback threw.
					fallback = false;
				}
			}
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	public boolean next(int executorId, Tuple tuple) throws SQLException
	{
		SNowExecutor exec = executors.get(executorId);
		
		// An unknown id, including one already dropped after its last row, reports no more rows.
		if (exec == null) {
			return false;
		}
		
		// An executor whose rows are all read is dropped.
		if (!exec.next(tuple)) {
			executors.remove(executorId);
			return false;
		}
		return true;
	}
	
	public boolean get(int eid, int pos, Tuple tuple) throws SQLException
	{
		return false;
	}
	
	public int getLast(int eid) throws SQLException
	{
		return 0;
	}
	
	public void close() throws SQLException
	{
		executors.clear();
		if (uconn != null) {
			// Nulling the PelveLin connection lets a later fallback create a new one.
			uconn.close();
			uconn = null;
		}
	}
	
	public String getUserName()
	{
		return this.userName;
	}
	
	public SourceDatabase getDatabase()
  {
    // The schema is built on demand; a failed build yields null rather than an exception.
    if (database == null) {
    	try {
    		this.buildSchema();
    	} catch (Exception e) {
    		return null;
    	}
    }
    return database;
  }
  
  public GlobalSchema getSchema() throws SQLException
  {
    // A loaded schema also sets database, so this only rebuilds when neither a load nor a build
    // has succeeded.
    if (this.database == null) {
      buildSchema();
    }
    return this.schema;
  }
  
  
  public void buildSchema() throws SQLException
  {      
    if (UnityDriver.DEBUG) {
      System.out.println("Building schema");
    }
    
    database = buildSourceDatabase();
    
	// An existing schema object is reused, and the new database is added to it.
	if(this.schema==null)
      {
      	this.schema = new GlobalSchema();
      }
    schema.addDatabase(database);    
    schema.linkForeignKeysAndJoinsAll();
        
    // With a schema location set, every build overwrites that file.
    if (this.schemaLocation != null) {
      this.saveSchema(this.schemaLocation);
    }
  }
  
  /**
   * Reads up to 50000 sys_dictionary rows ordered by name, with the listed columns excluded, into
   * a four-column relation. Rows of one table arrive together, so when the name changes, the
   * finished table's fields and keys are handed to a RequestThread that fetches that table's WSDL.
   * The source tables are set on the database only after the thread count falls to zero.
   */
  public SourceDatabase buildSourceDatabase() throws SQLException
  {
	long start = System.currentTimeMillis();
    String name = "servicenow";
    SourceDatabase db = new AnnotatedSourceDatabase(name, name, "ServiceNow", 
    		"Calgary", "jdbc:snow://" + url,
            "snow.jdbc.SNowDriver", '"');
    db.setJavaDriverClassName("snow.jdbc.SNowDriver");
    db.setDatabaseId(82030000);
    
    Attribute[] attributes = new Attribute[] { 
    		new Attribute("element", Types.VARCHAR, 0),
    		new Attribute("name", Types.VARCHAR, 0),
    		new Attribute("internal_type", Types.VARCHAR, 0),
    		new Attribute("reference", Types.VARCHAR, 0) 
    };
    Relation relation = new Relation(attributes);
    
    String exclude_str = "active,array,attributes,audit,calculation,choice," + 
		 "choice_field,choice_table,comments,create_roles,default_value," +
		 "defaultsort,delete_roles,dependent,display,dynamic_creation," + 
		 "dynamic_creation_script,element_reference,foreign_database,mandatory," + 
		 "read_only,read_roles,reference_cascade_rule,reference_floats," + 
		 "reference_qual,reference_type,sizeclass,spell_check,sys_class_name," +
		 "sys_created_by,sys_created_on,sys_mod_count,sys_updated_by," + 
		 "sys_updated_on,table_reference,text_index,u_relationship_type," + 
		 "unique,virtual,widget,write_roles,xml_view,sys_id";
	
    String url_str = "https://" + this.url + "/" + "sys_dictionary.do?SOAP";
    
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("__limit", "50000");
    params.put("__exclude_columns", exclude_str);
    params.put("__order_by", "name");
    ArrayList<Tuple> tuples = getRecords(url_str, "sys_dictionary", 
	     params, relation);
    // getRecords returns null on any exception, which is reported here as a login failure.
    if (tuples == null)
      throw new SQLException("ServiceNow login failed.  Check user id and password.");
    
    if(UnityDriver.DEBUG)
    	System.out.println("Time to retrieve/process sys_dictionary: " + (System.currentTimeMillis() - start));
    
    int elementIndex = relation.getAttributeIndexByName("element");
    int nameIndex = relation.getAttributeIndexByName("name");
    int internalTypeIndex = relation.getAttributeIndexByName("internal_type");
    int referenceIndex = relation.getAttributeIndexByName("reference");
    
    // for each column, get the table and column name and create
    // an attribute.  add the attribute to its corresponding table.
    
    int counter = 1;
    int rowIndex = 0;
    
    String saveTableName = "";
    HashMap<String, SourceField> saveFields = null;
    LinkedHashMap<String, SourceTable> tables =
      new LinkedHashMap<String, SourceTable>();
    
    AnnotatedSourceKey primaryKey = null;
    ArrayList<AnnotatedSourceForeignKey> foreignKeys =
    	new ArrayList<AnnotatedSourceForeignKey>();
    Tuple tuple;
    tuples.add(new Tuple(relation)); // an empty last row ends the last table
    
    while (rowIndex < tuples.size()) 
    {
      tuple = tuples.get(rowIndex);
      
      String tableName = tuple.getString(nameIndex);

      
      if (!saveTableName.equals(tableName)) {
    	  // On the first row saveTableName is still empty, so there is no finished table to hand
    	  // off.
    	  if (!saveTableName.equals("")) {
    		  // fetch the WSDL of the finished table in a separate request thread
    		  String requestStr = "https://" + this.url + "/" + saveTableName +
      ".do?WSDL";
    		  // Before starting another request, the loop yields until RequestThread.addThread
    		  // returns true.
    		  while (!RequestThread.addThread()) {
    			  Thread.yield();
    		  }
    		  RequestThread request = new RequestThread(db, saveTableName, requestStr,
    				  saveFields, tables, primaryKey, (ArrayList) foreignKeys);
    		  request.start();
    	  }

        
        // different table name, need to build a new table object
        saveFields = new HashMap<String, SourceField>();
        // Ordinal positions restart at 1 for each table, and the key state is reset so nothing
        // leaks into the next table.
        counter = 1;
          
        primaryKey = null;
        foreignKeys = new ArrayList<AnnotatedSourceForeignKey>();
	
        saveTableName = tableName;
      }
      
      String element = tuple.getString(elementIndex);
      String type = tuple.getString(internalTypeIndex);

      // Rows with a null element or type create no field and use no ordinal position.
      if (element != null && type != null)
      {
		  SourceField attr = new AnnotatedSourceField();
		  attr.setColumnName(element);
	  
		  int dataType;
		  // The checks run in order, so the first match wins: "Integer" gives INTEGER,
		  // "True/False" gives BOOLEAN, "Date/Time" contains "time" and gives TIMESTAMP, "GUID"
		  // gives VARCHAR plus a primary key, and "Reference" gives VARCHAR plus a foreign key.
		  String lowerType = type.toLowerCase();
		  if (lowerType.equals("integer")) {
			  dataType = Types.INTEGER;
		  } else if (lowerType.equals("boolean") || lowerType.equals("true/false")) {
	    	dataType = Types.BOOLEAN;
	      }
	      else if (lowerType.contains("time")) {
	    	dataType = Types.TIMESTAMP;  
	      }
	      else if (lowerType.contains("guid") || lowerType.contains("sys id")) {
	    	// This is a primary key
	    	dataType = Types.VARCHAR;
	    	ArrayList<SourceField> pkFields = 
			new ArrayList<SourceField>();
	    	pkFields.add(attr);
	    	// key type 1 marks a primary key
	    	primaryKey = new AnnotatedSourceKey(pkFields, 1, "PK_" + tableName);
	      } else {
	    	  if (lowerType.contains("reference")) {
	    		  // This is a foreign key
	    		  dataType = Types.VARCHAR;
	    		  ArrayList<String> fkColumns = new ArrayList<String>();
	    		  fkColumns.add(element);
	    		  ArrayList<SourceField> pkFields = 
			  			new ArrayList<SourceField>();
	    		  pkFields.add(attr);
	    		  String referencedTable = tuple.getString(referenceIndex); 
	    		  // For example, element caller_id referencing sys_user is named
	    		  // FK_sys_user_caller_id.
	    		  String fkName = "FK_" + referencedTable + "_" + element;
	    		  AnnotatedSourceForeignKey fk = new 
	    		  	AnnotatedSourceForeignKey(null, pkFields, 
	    				  fkColumns, fkName, referencedTable);
	    		  foreignKeys.add(fk);
	    	  } else {
	    		  dataType = Types.VARCHAR;
	    	  }
	      }
      
	  attr.setDataTypeName(Attribute.getTypeName(dataType));
	  attr.setDataType(dataType);
	  attr.setTableName(tableName);
	  attr.setOrdinalPosition(counter++);
	  attr.setColumnSize(0);
	  // Every sys_dictionary field gets an octet length of 50, while WSDLParser uses 255.
	  attr.setCharacterOctetLength(50);
	  
	  // A repeated element name in one table replaces the earlier field, although the counter has
	  // already advanced.
	  saveFields.put(element, attr);
      }
      rowIndex++;
    }
    
    // The yield loop ensures no request is still running when the tables are attached below.
    while (RequestThread.getThreadCount() > 0) {
    	Thread.yield();
    }
    
    db.setSourceTables(tables);
    
    if (UnityDriver.DEBUG) {
    	long end = System.currentTimeMillis() - start;
    	System.out.println("Schema extraction time: " + end);
    }
    return db;
  }
  
  public void setFetchSize(int size, int eid) {
	  
  }
  
  public void saveSchema(String location) throws SQLException {
	  try {
		  File file = new File(location);
		  // Writes the current source database as XML, so database must already be set, as
		  // buildSchema does before calling this.
		  this.database.exportXML(file);
	  } catch (IOException e) {
		  throw new SQLException("Error while saving schema to file: " + e);
	  }
  }
  
  /**
   * The imported database is added to this.schema, which connect creates fresh just before
   * calling.
   */
  public boolean loadSchema(String location) throws SQLException {
	  try {
		  try (BufferedInputStream input = FileManager.openInputFile(location)) {
			  this.database = this.schema.importSchema(input);
		  }
		  this.schema.addDatabase(this.database);
		  schema.linkForeignKeysAndJoinsAll();
		  return true;
	} catch (Exception e) {
		// do nothing, if error. just return false
	}
	return false;
  }
  
  public static ArrayList<Tuple> getRecords(String urlStr, String tableName, 
				HashMap<String, String> params, 
	     			Relation relation) 
  {
    try {
      MessageFactory msgFactory = MessageFactory.newInstance();
      SOAPMessage soapMsg = msgFactory.createMessage();
	  SOAPPart soapPart = soapMsg.getSOAPPart();

	  SOAPEnvelope envelope = soapPart.getEnvelope();

	  // Prefix x is bound to a namespace built from the service host and the table name, and
	  // getRecords is placed in that namespace.
	  String namespace_uri = "http://www.service-now.com/" + tableName;
	  envelope.addNamespaceDeclaration("x", namespace_uri);

	  SOAPBody body = envelope.getBody();

	  // Create query XML node.
	  SOAPElement getRecords = 
		body.addChildElement("getRecords", "x");

	  // Each parameter becomes a child element, e.g. __limit with the text 50000.
	  for (Map.Entry<String, String> param : params.entrySet()) {
		  SOAPElement el = getRecords.addChildElement(param.getKey());
		  el.addTextNode(param.getValue());
	  }

      SOAPConnectionFactory soapConnFactory = 
	    SOAPConnectionFactory.newInstance();
      SOAPConnection conn = soapConnFactory.createConnection();

      URL url = new URL(urlStr);

      SOAPMessage reply;
      try {
        reply = conn.call(soapMsg, url);
      } finally {
        // The connection is closed in finally, even when the call throws.
        conn.close();
      }
      SOAPBody replyBody = reply.getSOAPBody();	    
      // Only the body's first child is parsed, giving one tuple per returned record shaped by the
      // given relation.
      Node resultNode = replyBody.getFirstChild();

      SoapResultParser parser = new SoapResultParser(resultNode, relation);
 
	  return parser.getRows();
    } catch (Exception e) {
      // After printing the stack trace, the method returns null, so callers must check for null.
      e.printStackTrace();
    }
    
    return null;
  }
}
