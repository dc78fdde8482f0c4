package com.pelvelin.sourcebuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JTextArea;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceForeignKey;
import unity.annotation.AnnotatedSourceJoin;
import unity.annotation.AnnotatedSourceKey;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceField;
import unity.annotation.SourceForeignKey;
import unity.annotation.SourceTable;
import unity.jdbc.UnityDriver;
import unity.mapping.Database;
import unity.mapping.DatabaseMapping;
import unity.util.StringFunc;

/**
 * Holds the metadata, names and database of the most recent extract in instance fields that each
 * call overwrites, so one instance must not run two extractions at once.
 */
public class AnnotatedExtractor {
  protected DatabaseMetaData dmd;
  protected String dbName;
  protected AnnotatedSourceDatabase db;
  protected Connection con;
  protected JTextArea outputBox = null;
  protected String dbProduct, dbVersion, driver, url;
  protected char dbdelimitChar;

  /**
   * All stored catalog, schema, table and column names are delimited with this character. The
   * source's own quote character is kept separately in dbdelimitChar.
   */
  public static final char unitydelimitChar = '\"';
  protected ExtractStatus status;

  public AnnotatedExtractor() {
    this.status = new ExtractStatus();
  }

  public AnnotatedExtractor(ExtractStatus status) {
    this.status = status;
  }

  /**
	 * Sets where feedback log messages are to be sent during extraction
	 * 
	 * @param out
	 *            JTextArea to receive messages
	 */
  public void setOutputArea(JTextArea out) {
    outputBox = out;
  }

  /**
	 * Extract Meta Data Information about the database to which the jdbc
	 * connection is made, creating an AnnotatedSourceDatabase that can be
	 * persisted to disk and edited later.
	 * 
	 * @param jdbcDriver
	 *            Name of the driver.
	 * @param url
	 *            JDBC URL
	 * @param userId
	 *            if null, tries to create connection without password
	 * @param password
	 *            if userId==null, ignored
	 * @param props
	 *            JDBC driver Properties
	 * @param dbName
	 *            if null, uses a sanitized version of the SQL catalog for a
	 *            database name
	 * @param schema
	 *            the SQL schema. May be null
	 * @param tableInclusion
	 *            a WildCard %String indicating subset of tables to use. ("%"
	 *            for default)
	 * @param tableExclude
	 *            a WildCard %string indicating subset of tables to ignore.
	 *            ("Tmp_%" for example). Can be null.
	 * @param catalogPattern
	 *            a regex string for allowed catalogs, or null for no check
	 * @return a freshly initialized AnnotatedSourceDatabase
	 */
  public AnnotatedSourceDatabase extract(String jdbcDriver,
      String url, String userId, String password, Properties props,
      String dbName, String schema, String tableInclusion, String tableExclude,
      String catalogPattern, int dbLevel) throws SQLException {
    // props take precedence over userId and password, and an empty userId counts as none.
    Connection con;

    outputMessage("Registering driver: " + jdbcDriver);
    try {
      Class.forName(jdbcDriver);
    } catch (ClassNotFoundException e) {
      throw new SQLException(UnityDriver.i18n
          .getString("AnnotatedExtractor.unableFindDriver") + jdbcDriver
          + UnityDriver.i18n.getString("Exception") + e);
    }

    /* Establish database connection */
    outputMessage("Connecting to database...");
    // try and make a connection with the properties
    if (props != null)
      con = DriverManager.getConnection(url, props);
    else if (userId != null && !userId.equals("")) // otherwise use the
      con = DriverManager.getConnection(url, userId, password); // username and
                                                                // password
    else
      con = DriverManager.getConnection(url);
    outputMessage("Connection successful.");

    // The connection opened here is closed after extraction, while the overload that takes a
    // connection leaves closing it to the caller.
    try {
      return extract(jdbcDriver, url, userId,
          password, props, dbName, schema, tableInclusion, tableExclude, dbLevel,
          con, null, catalogPattern);
    } finally {
      con.close();
    }
  }

  /**
	 * Extract Meta Data Information about the database to which the jdbc
	 * connection is made, creating an AnnotatedSourceDatabase that can be
	 * persisted to disk and edited later.
	 * 
	 * @param jdbcDriver
	 *            Name of the driver. May be null if the driver class is already
	 *            loaded into the classpath.
	 * @param url
	 *            JDBC URL
	 * @param userId
	 *            user id stored with the database
	 * @param password
	 *            password stored with the database
	 * @param props
	 *            JDBC driver Properties
	 * @param databaseName
	 *            if null, uses a sanitized version of the SQL catalog for a
	 *            database name
	 * @param schema
	 *            The SQL schema. May be null
	 * @param tableInclusion
	 *            a WildCard %String indicating subset of tables to use. ("%"
	 *            for default)
	 * @param tableExclude
	 *            a WildCard %string indicating subset of tables to ignore.
	 *            ("Tmp_%" for example). Can be null.
	 * @param con
	 *            an open JDBC connection
	 * @param cl
	 *            class loader (not used)
	 * @param catalogPattern
	 *            a regex string for allowed catalogs, or null for no check
	 * @return an initialized AnnotatedSourceDatabase
	 * @throws SQLException
	 */
  public AnnotatedSourceDatabase extract(String jdbcDriver,
      String url, String userId, String password, Properties props,
      String databaseName, String schema, String tableInclusion, String tableExclude,
      int dbLevel, Connection con, ClassLoader cl, String catalogPattern)
      throws SQLException {
    // Statistics queries run on the same connection as the metadata calls.
    Connection statsCon = con;

    try { // make sure the Unity driver is registered
      Class.forName("unity.jdbc.UnityDriver");
    } catch (ClassNotFoundException e) {
      throw new SQLException(UnityDriver.i18n
          .getString("AnnotatedExtractor.unableFindUnityDriver"));
    }

    dmd = con.getMetaData();
    // JDBC returns a space when identifier quoting is not supported, and only the first character
    // of the quote string is kept.
    dbdelimitChar = dmd.getIdentifierQuoteString().charAt(0);

    dbName = con.getCatalog();

    if (dbName != null) {
      // keep only the part after the last backslash of a Windows path name
      int lastSep = dbName.lastIndexOf("\\");
      // "C:\data\sales.mdb" becomes "sales.mdb". A backslash at index 0 is left in place.
      if (lastSep > 0)
        dbName = dbName.substring(lastSep + 1);
    }
    dbName = StringFunc.delimitName(dbName, AnnotatedExtractor.unitydelimitChar);

    // fall back to the catalog name
    if (databaseName == null)
      databaseName = dbName;

    dbProduct = dmd.getDatabaseProductName();
    dbVersion = dmd.getDatabaseProductVersion();
    driver = dmd.getDriverName();

    db = new AnnotatedSourceDatabase(databaseName, dbName, dbProduct, dbVersion, url, driver,
        dbdelimitChar);
    db.setTableInclude(tableInclusion);
    db.setTableExclude(tableExclude);
    db.setSchema(schema);
    db.setJavaDriverClassName(jdbcDriver);
    db.setUserId(userId);
    db.setPassword(password);

    // Look up the SQL dialect mapping for this database
    Database mapping = DatabaseMapping.getDatabase(db);
    int databaseId;
    String prodName;
    // An unknown product falls back to mapping id 1000 and that mapping's properties.
    if (mapping == null) {
      databaseId = 1000;
      prodName = "Unknown.  Using common SQL dialect.";
      mapping = DatabaseMapping.getDatabase(databaseId);
    } else {
      databaseId = mapping.getDatabaseId();
      prodName = mapping.getProductName();
    }

    outputMessage("\nAuto-generated database id: " + databaseId + " Database name: "
        + prodName + "\n");

    // The chosen id and the mapping's properties are copied into db.
    db.setDatabaseId(databaseId);
    db.setProperties(mapping.getProperties());

    // Check for Access, excel, text
    int isAccessOrExcelOrText = 0;
    // These checks are case-sensitive, so only product names containing "CCESS", "XCEL" or "TEXT"
    // in upper case take the Access path.
    if (dbProduct.indexOf("CCESS") > -1)
      isAccessOrExcelOrText = 1;
    if (dbProduct.indexOf("XCEL") > -1)
      isAccessOrExcelOrText = 1;
    if (dbProduct.indexOf("TEXT") > -1)
      isAccessOrExcelOrText = 1;

    HashMap tables;
    if (isAccessOrExcelOrText == 0)
      tables = createAnnotatedSourceTablesAll(db, mapping, con, schema,
          tableInclusion, tableExclude, dbLevel, statsCon, catalogPattern);
    else
      tables = createAnnotatedSourceTablesAccess(db, mapping, con, schema,
          tableInclusion, tableExclude, dbLevel, statsCon);

    db.setSourceTables(tables);
    return db;
  }

  /**
   * Every message is also recorded in status, and goes to standard output when no text area is
   * set.
   */
  private void outputMessage(String msg) {
    if (outputBox == null)
      System.out.println(msg);
    else
      outputBox.append(msg + '\n');
    status.addMessage(msg);
  }

  /**
	 * 
	 * <p>
	 * Creates a set of AnnotatedSourceTable objects for every table in the JDBC
	 * source. If catalogPattern is not null, the tables of every catalog whose
	 * name matches the pattern are collected.
	 * </p>
	 *
	 */
  public HashMap<String, SourceTable> createAnnotatedSourceTablesAll(
      AnnotatedSourceDatabase db, Database mapping, Connection con,
      String schemaPattern, String tablePattern, String tableExclude,
      int dbLevel, Connection statsCon, String catalogPattern)
      throws SQLException {
    // With no catalogPattern the catalog argument is null, which JDBC treats as not narrowing the
    // table search by catalog.
    if (catalogPattern == null)
      return createAnnotatedSourceTables(db, mapping, con, schemaPattern,
          tablePattern, tableExclude, dbLevel, statsCon, null);
    else {
      HashMap<String, SourceTable> allTables = new HashMap();
      ResultSet catalogs = con.getMetaData().getCatalogs();
      while (catalogs.next()) {
        String catalog = catalogs.getString(1);
        // The pattern is a Java regular expression that must match the whole catalog name. Each
        // catalog is processed on its own, so joins only link tables of the same catalog, and a
        // full name repeated in a later catalog replaces the earlier entry.
        if (catalog.matches(catalogPattern))
          allTables.putAll(createAnnotatedSourceTables(db, mapping, con,
              schemaPattern, tablePattern, tableExclude, dbLevel, statsCon,
              catalog));
      }
      catalogs.close();
      return allTables;
    }
  }

  /**
	 * <xmp>
	 * Algorithm: 
	 * if pattern=null or empty, pattern="%"
	 * FOR all the tables matching the pattern
	 *   table := new table with associated fields, primary-key and processed with
	 *            the minimum metadata necessary (includes table name, catalog, 
	 *            schema, description, remarks)
	 * END-FOR
	 * </xmp>
	 */
  public HashMap<String, SourceTable> createAnnotatedSourceTables(
      AnnotatedSourceDatabase database, Database mapping, Connection con,
      String schema, String tablePattern, String tableExclude, int dbLevel,
      Connection statsCon, String catalog) throws SQLException {
    HashMap<String, SourceTable> map = new HashMap<String, SourceTable>();
    ResultSet rs = null;
    String[] types = { "TABLE", "VIEW" };
    // nothing specified, or get them all
    if (tablePattern == null || tablePattern.equals(""))
      tablePattern = "%";
    // tableExclude is applied with String.matches, as a Java regular expression over the whole raw
    // table name. "%" has no wildcard meaning there.
    boolean hasExclude = (tableExclude != null && !tableExclude.equals(""));

    int tableCount;

    boolean isMongo = mapping.getProductName().contains("Mongo");
    // The first pass only counts tables for the progress total, and a failing getTables here
    // yields an empty map. Both passes must apply the same filters so processed never exceeds the
    // total.
    try {
      rs = dmd.getTables(catalog, schema, tablePattern, types);
      tableCount = 0;
    } catch (SQLException ex) {
      outputMessage(ex.toString());
      return map;
    }
    while (rs.next()) {
      // get values for _this_ Table
      String tableName = rs.getString(3);

      if (hasExclude && tableName.matches(tableExclude))
        continue;

      // determine if this table is a "system" table using "schema"
      String thisSchema = rs.getString(2);
      // The "public" schema is treated as no schema, so isSystemSchema must accept null, and the
      // table's columns and keys are looked up and stored with a null schema.
      if (thisSchema != null && thisSchema.equalsIgnoreCase("public"))
        thisSchema = null;
      if (mapping.isSystemSchema(thisSchema))
        continue;

      tableCount++;
    }

    status.setTotalTables(tableCount);
    int processed = 0;

    rs.close();
    rs = dmd.getTables(catalog, schema, tablePattern, types);
    while (rs.next()) {
      // get values for _this_ Table
      String tableName = rs.getString(3);

      if (hasExclude && tableName.matches(tableExclude))
        continue;

      // determine if this table is a "system" table using "schema"
      String thisSchema = rs.getString(2);
      if (thisSchema != null && thisSchema.equalsIgnoreCase("public"))
        thisSchema = null;
      if (mapping.isSystemSchema(thisSchema))
        continue;

      // Counted before the table is processed, so the status includes the table in progress.
      status.setProcessedTables(++processed);

      String thisCatalog = rs.getString(1);
      String remarks = rs.getString(5);

      outputMessage("Table: " + tableName + "  Schema: " + thisSchema
          + "  Catalog: " + thisCatalog);
      String sqlSchema;
      String sqlTableName;
      String sqlCatalog;
      if (!isMongo) {
        // Creating the table name
        sqlSchema = StringFunc.delimitName(thisSchema,
            AnnotatedExtractor.unitydelimitChar);
        sqlTableName = StringFunc.delimitName(tableName,
            AnnotatedExtractor.unitydelimitChar);
        sqlCatalog = StringFunc.delimitName(thisCatalog,
            AnnotatedExtractor.unitydelimitChar);
      } else {
        sqlSchema = StringFunc.delimitName(thisSchema);
        sqlTableName = StringFunc.delimitName(tableName);
        sqlCatalog = StringFunc.delimitName(thisCatalog);
      }

      // create the fields and primary key
      HashMap<String, SourceField> fields = createFields(thisCatalog, thisSchema, tableName);
      AnnotatedSourceKey pk = createPrimaryKey(thisCatalog, thisSchema, tableName, fields);

      // construct a new table, add it to hash
      AnnotatedSourceTable thisTable = new AnnotatedSourceTable(sqlCatalog, sqlSchema,
          sqlTableName, remarks, fields, pk);
      thisTable.setParentDatabase(db);
      // Uses the db field set by extract rather than the database argument, so extract must have
      // run before this method is called directly.
      dbName = db.getDatabaseName();
      thisTable.setSemanticTableName(thisTable.getFullName());
      if (pk != null)
        pk.setTable(thisTable);

      thisTable.setForeignKeys(createForeignKeys(dbName, thisCatalog,
          thisSchema, tableName, fields, thisTable));
      map.put(thisTable.getFullName(), thisTable);
      // Sized for every field, but only the first idx entries are filled.
      final AnnotatedSourceField[] countedFields = new AnnotatedSourceField[fields.size()];
      int idx = 0;
      // dbLevel: 0 no statistics, 1 row count, 2 also distinct value counts
      boolean rowValues = (dbLevel == 2);
      boolean doStats = (dbLevel >= 1);
      if (doStats) {
        StringBuffer sql = new StringBuffer(500);

        // dbLevel 2 with non-blob fields a and b gives "SELECT COUNT(*),count(distinct
        // a),count(distinct b)\nFROM t". Blob fields are left out and get no distinct count.
        sql.append("SELECT COUNT(*)");
        for (AnnotatedSourceField f : (Collection<AnnotatedSourceField>) (Collection<?>) fields.values()) {
          if (!f.isBlob()) {
            if (rowValues) {
              sql.append(",count(distinct " + f.getSQLColumnName() + ')');
              countedFields[idx++] = f;
            }
          }
        }
        // terminate list of columns and add table name
        sql.append("\nFROM " + thisTable.getSQLTableNameWithSchema());
        Statement st = null;
        try {
          st = statsCon.createStatement();
          outputMessage("   " + UnityDriver.i18n
              .getString("AnnotatedExtractor.computeStats"));
          outputMessage(sql.toString());
          ResultSet rsStats = st.executeQuery(sql.toString());
          if (rsStats.next()) {
            // first cell is number of tuples in table
            if (thisTable != null)
              thisTable.setNumTuples(rsStats.getInt(1));

            // the number of countedFields processed
            for (int i = 0; i < idx; i++) {
              // Column 1 is COUNT(*) and column i+2 is the distinct count of countedFields[i].
              // With dbLevel 1, idx stays 0 and only the row count is read.
              countedFields[i].setNumDistinctValues(rsStats.getInt(i + 2));
            }
          }
        } catch (SQLException sqle) {
          outputMessage("   "
              + UnityDriver.i18n.getString("AnnotatedExtractor.errorStats")
              + sqle);
        } finally {
          if (st != null)
            st.close();
        }
        outputMessage(UnityDriver.i18n
            .getString("AnnotatedExtractor.doneTable") + tableName + '\n');
      }
    }
    // Joins are resolved only after every table of this call is in map, so a foreign key can
    // reference a table read later.
    for (AnnotatedSourceTable aTable : (Collection<AnnotatedSourceTable>) (Collection<?>) map.values()) {
      fillForeignKeysAndCreateJoins(aTable, map);
    }
    if (rs != null)
      rs.close();
    return map;
  }

  public HashMap<String, SourceTable> createAnnotatedSourceTablesAccess(
      AnnotatedSourceDatabase database, Database mapping, Connection con,
      String schemaPattern, String tablePattern, String tableExclude,
      int dbLevel, Connection statsCon) throws SQLException {
    HashMap<String, SourceTable> map = new HashMap<String, SourceTable>();
    ResultSet rs = null;
    // A null types array lists tables of every type.
    String[] types = null;

    // nothing specified, or get them all
    if ((tablePattern == null) || tablePattern.equals(""))
      tablePattern = "%";

    boolean hasExclude = (tableExclude != null && !tableExclude.equals(""));

    // Every catalog and schema is listed. On this path only the exclude regex and system schemas
    // filter tables.
    rs = dmd.getTables(null, null, "%", types);
    while (rs.next()) {
      // get values for _this_ Table
      String rawTableName = rs.getString(3);
      // The exclude regex is matched against the delimited name here, unlike the other path, so it
      // must allow for what delimitName adds. The raw name is kept for the column and key lookups.
      String tableName = StringFunc.delimitName(rawTableName, AnnotatedExtractor.unitydelimitChar);

      if (hasExclude && tableName.matches(tableExclude))
        continue;

      // determine if this table is a "system" table using "schema"
      String schema = StringFunc.delimitName(rs.getString(2), AnnotatedExtractor.unitydelimitChar);
      if (schema != null && schema.equalsIgnoreCase("public"))
        schema = null;
      if (mapping.isSystemSchema(schema))
        continue;

      // Excel sources have no catalog
      String catalog = null;
      // This checks the mapping's product name for a lowercase "xcel", unlike the upper-case
      // dbProduct checks in extract.
      if (!mapping.getProductName().contains("xcel"))
        catalog = StringFunc.delimitName(rs.getString(1), AnnotatedExtractor.unitydelimitChar);

      String remarks = rs.getString(5);
      String displayName = StringFunc.delimitName(tableName, dbdelimitChar);
      outputMessage("Processing Table: " + displayName + "  Schema: " + schema
          + "  Catalog: " + catalog);

      // create fields, used in keys and table; the metadata calls take the names undelimited
      HashMap<String, SourceField> fields = createFields(StringFunc.undelimitName(catalog, AnnotatedExtractor.unitydelimitChar),
          StringFunc.undelimitName(schema, AnnotatedExtractor.unitydelimitChar), rawTableName);

      // create primary key
      AnnotatedSourceKey pk = createPrimaryKeyAccess(rawTableName, fields);

      // construct a new table fields and describe the source table
      AnnotatedSourceTable thisTable = new AnnotatedSourceTable(catalog, schema, tableName,
          remarks, fields, pk);

      thisTable.setParentDatabase(db);
      if ((schema != null) && !schema.equals(""))
        thisTable.setSemanticTableName((dbName + '.' + schema + '.' + tableName));
      else
        thisTable.setSemanticTableName((dbName + '.' + tableName));

      map.put(tableName, thisTable);

      // Statistics...
      StringBuffer sql = new StringBuffer(500);
      // Statistics are gathered for every table on this path, whatever dbLevel is.
      int idx = 0;
      final AnnotatedSourceField[] countedFields = new AnnotatedSourceField[fields.size()];

      // Only when the version string contains "3.50" is every column counted with count(*), so
      // each distinct-value count equals the row count. For fields a and b this builds "SELECT
      // count(*),count(*),count(*)\nFROM t".
      if (dbVersion.indexOf("3.50") >= 0) {

        sql.append("SELECT count(*)");
        for (AnnotatedSourceField field : (Collection<AnnotatedSourceField>) (Collection<?>) fields.values()) {
          if (!field.isBlob()) {
            sql.append(",count(*)");
            countedFields[idx++] = field;
          }
        }
        sql.append("\nFROM " + thisTable.getSQLTableNameWithSchema());
      } else {
        // Each count is a one-row derived table and they are joined by commas, so the query
        // returns exactly one row with the row count first and then one distinct count per
        // non-blob field, e.g. "SELECT * FROM (SELECT COUNT(*) FROM (SELECT * FROM t) AS C) AS
        // X0,(SELECT COUNT(*) FROM (SELECT DISTINCT a FROM t) AS T0) AS Z0". The T and Z aliases
        // take idx so they stay unique.
        sql.append("SELECT * FROM");
        String nameWithSchema = thisTable.getSQLTableNameWithSchema();
        sql.append(" (SELECT COUNT(*)" + " FROM (" + "SELECT * FROM "
            + nameWithSchema + ")" + " AS C) AS X0");

        for (AnnotatedSourceField field : (Collection<AnnotatedSourceField>) (Collection<?>) fields.values()) {
          if (!field.isBlob()) {
            sql.append(",(SELECT COUNT(*)" + " FROM (" + "SELECT DISTINCT "
                + field.getSQLColumnName() + " FROM " + nameWithSchema
                + ") AS T" + idx + ") AS Z" + idx);

            countedFields[idx++] = field;
          }
        }
      }
      Statement st = null;
      try {
        st = statsCon.createStatement();
        outputMessage("   " + UnityDriver.i18n
            .getString("AnnotatedExtractor.computeStats"));
        outputMessage(sql.toString());
        ResultSet rsStats = st.executeQuery(sql.toString());

        if (rsStats.next()) {
          // first cell is number of tuples in table
          if (thisTable != null)
            thisTable.setNumTuples(rsStats.getInt(1));

          // the number of countedFields processed
          for (int i = 0; i < idx; i++) {
            // Result column i+2 belongs to countedFields[i], because column 1 is the row count and fields were
            // appended in the same order they were stored in countedFields.
            countedFields[i].setNumDistinctValues(rsStats.getInt(i + 2));
          }
        }
      } catch (SQLException sqle) {
        outputMessage("   "
            + UnityDriver.i18n.getString("AnnotatedExtractor.errorStats")
            + sqle);
      } finally {
        if (st != null)
          st.close();
      }

      outputMessage(UnityDriver.i18n.getString("AnnotatedExtractor.doneTable")
          + tableName + '\n');
    }

    for (AnnotatedSourceTable aTable : (Collection<AnnotatedSourceTable>) (Collection<?>) map.values()) {
      fillForeignKeysAndCreateJoins(aTable, map);
    }
    if (rs != null)
      rs.close();
    return map;
  }

  /**
   * <p>
   * Creates a set of AnnotatedSourceField objects for every column in the JDBC
   * table
   * </p>
   * 
   * <xmp>
   * PROCEDURE createFields()
   *
   * Input:	String catalog, String schema, String tableName
   *
   * Output:	HashMap list of AnnotatedSourceField hashed on field name
   *
   * Algorithm:	For each column in the table described by the meta data, save the unique information
   *              needed to access and analyze the data
   * </xmp>
   * 
   * @return a HashMap of AnnotatedSourceField objects (to be assigned At a later
   *         date to a particular table);
   */
  public HashMap<String, SourceField> createFields(String catalog, String schema,
      String tableName) throws SQLException {
    HashMap<String, SourceField> fields;

    ResultSet rsc = null;
    fields = new HashMap<String, SourceField>();
    rsc = dmd.getColumns(catalog, schema, tableName, "%");
    while (rsc.next()) {
      // Columns read per JDBC getColumns: 1 catalog, 2 schema, 3 table, 4 column name, 5 SQL type,
      // 6 type name, 7 size, 9 decimal digits, 10 radix, 11 nullable, 12 remarks, 13 default, 16
      // octet length, 17 ordinal position, 18 IS_NULLABLE.
      String catalogCol = rsc.getString(1);
      catalogCol = StringFunc.delimitName(catalogCol, AnnotatedExtractor.unitydelimitChar);

      String schemaCol = rsc.getString(2);
      schemaCol = StringFunc.delimitName(schemaCol, AnnotatedExtractor.unitydelimitChar);

      String tableCol = rsc.getString(3);
      tableCol = StringFunc.delimitName(tableCol, AnnotatedExtractor.unitydelimitChar);

      String columnName = rsc.getString(4);
      columnName = StringFunc.delimitName(columnName, AnnotatedExtractor.unitydelimitChar);

      // getInt returns 0 for SQL NULL, so a missing size, scale or radix is stored as 0.
      int jdbcDataType = rsc.getInt(5);
      String jdbcDataTypeName = rsc.getString(6);
      int columnSize = rsc.getInt(7);
      int scale = rsc.getInt(9);
      int radix = rsc.getInt(10);
      int nullable = rsc.getInt(11);

      String remarks = rsc.getString(12);
      String defValue = rsc.getString(13);
      int octetLength = rsc.getInt(16);
      int ordinalPos = rsc.getInt(17);
      String isNullable = rsc.getString(18);

      AnnotatedSourceField field = new AnnotatedSourceField(catalogCol, schemaCol, tableCol,
          columnName, jdbcDataType, jdbcDataTypeName, columnSize, scale, radix, nullable,
          remarks, defValue, octetLength, ordinalPos, isNullable);
      // Fields are keyed on the delimited column name, so every lookup into this map must build
      // its key the same way. A repeated name keeps the last column.
      fields.put(StringFunc.idHashKey(new String[] { columnName }), field);
    }
    rsc.close();
    return fields;
  }

  /**
   * <p>
   * Creates the AnnotatedSourceKey for the primary key of a table
   * </p>
   * 
   * <xmp>
   * PROCEDURE createPrimaryKey()
   *
   * Use: public method to extract key information
   *
   * Input: catalog, schema, tableName, hashmap where Key (SQL column name)
   *        should be a key and data is field metadata.
   *        
   * Output: the primary key, or null if the key metadata cannot be read
   * </xmp>
   	 *
   */
  public AnnotatedSourceKey createPrimaryKey(String catalog, String schema,
      String tableName, HashMap<String, SourceField> fields)
      throws SQLException {
    AnnotatedSourceKey pk = null;
    ResultSet rspk = null;
    try {
      // Primary keys...
      rspk = dmd.getPrimaryKeys(catalog, schema, tableName);

      // collect the key columns and build the key name
      String pkName = "";
      String nextPKName = "";
      ArrayList<SourceField> cols = new ArrayList<SourceField>();
      while (rspk.next()) {
        String colName = rspk.getString(4).trim();
        nextPKName = rspk.getString(6);
        // getPrimaryKeys rows come ordered by COLUMN_NAME, not KEY_SEQ, so cols follows
        // column-name order. The first row with a non-null PK_NAME sets the name; otherwise the
        // first row sets "PK_<table>_". Each later row appends "_" and its column. A key "pk1" on
        // a and b gives "pk1_b"; an unnamed key on table orders gives "PK_orders__b".
        if (nextPKName != null && pkName.length() < 1) {
          pkName = nextPKName;

        } else if (pkName.equals(""))
          pkName = "PK_" + tableName + '_';
        else
          pkName += '_' + colName;

        cols.add(fields.get(StringFunc.idHashKey(new String[] { StringFunc.delimitName(colName, unitydelimitChar) })));

      }
      // A table with no primary key still gets a key object, with no columns and an empty name.
      // Null is returned only when the metadata call throws.
      pk = new AnnotatedSourceKey(cols, 1, pkName);

    } catch (SQLException ex) {
      outputMessage(UnityDriver.i18n.getString("AnnotatedExtractor.PKError")
          + ex);
      return pk;
    } finally {
      if (rspk != null)
        rspk.close();
    }
    return pk;
  }

  public ArrayList<SourceForeignKey> createForeignKeys(String dbName, String catalog,
      String schema, String tableName, HashMap<String, SourceField> fields,
      AnnotatedSourceTable thisTable) throws SQLException {
    ArrayList<SourceForeignKey> foreignKeys = new ArrayList<SourceForeignKey>();
    ResultSet rsf = null;
    try {
      // FK keys
      rsf = dmd.getImportedKeys(catalog, schema, tableName);
      ArrayList<SourceField> fkFields = new ArrayList<SourceField>();
      String fkName = "";
      String pkTable = "";
      ArrayList<String> keyFields = new ArrayList<String>();
      boolean firstRow = true;
      // JDBC returns imported keys ordered by referenced table and KEY_SEQ, so the columns of one
      // key arrive together. Rows are grouped by referenced table name alone, not by FK_NAME, and
      // a group is written out when the referenced table changes.
      while (rsf.next()) {
        // same referenced table: add the next column of the current key
        if (pkTable.equals(
            StringFunc.delimitName(rsf.getString(3), AnnotatedExtractor.unitydelimitChar))) {
          String str = rsf.getString(8);
          str = StringFunc.delimitName(str, AnnotatedExtractor.unitydelimitChar);
          fkFields.add(fields.get(StringFunc.idHashKey(new String[] { str })));
          keyFields.add(StringFunc.delimitName(rsf.getString(4),
              AnnotatedExtractor.unitydelimitChar));
          continue;
        }
        // NEW Table then create the key and zero out all the variables
        else if (!firstRow) {
          String toCatalog;
          // The target name is dbName_catalog.schema.table, e.g. "sales_c1.s1.T". A null catalog
          // or schema is concatenated as the text "null".
          toCatalog = dbName + "_" + catalog + '.' + schema + '.' + pkTable;
          SourceForeignKey fk = new AnnotatedSourceForeignKey(thisTable, fkFields, keyFields, fkName,
              toCatalog);
          foreignKeys.add(fk);
          fkFields = new ArrayList<SourceField>();
          fkName = "";
          pkTable = "";
          keyFields = new ArrayList<String>();
        }
        firstRow = false;

        String str = StringFunc.delimitName(rsf.getString(8), AnnotatedExtractor.unitydelimitChar);
        if (str != null) {
          SourceField fkField = fields.get(StringFunc.idHashKey(new String[] { str }));
          // The exception is caught below, so keys already added are still returned, but the group
          // being built and any later keys are dropped.
          if (fkField == null)
            throw new SQLException(
                UnityDriver.i18n.getString("AnnotatedExtractor.errorFindField") + str);
          fkFields.add(fkField);
          fkName = rsf.getString(12);
          if (fkName != null)
            fkName = fkName.trim();
          pkTable = StringFunc.delimitName(rsf.getString(3),
              AnnotatedExtractor.unitydelimitChar);
          str = rsf.getString(4);
          str = StringFunc.delimitName(str, AnnotatedExtractor.unitydelimitChar);
          if (str != null) {
            keyFields.add(str);
          }
        }
      }
      // The last group never meets a table change inside the loop, so it is written out here. No
      // rows means no key.
      if (fkFields.size() > 0) {
        String toCatalog;
        toCatalog = dbName + "_" + catalog + '.' + schema + '.' + pkTable;
        SourceForeignKey fk = new AnnotatedSourceForeignKey(thisTable, fkFields, keyFields, fkName,
            toCatalog);
        foreignKeys.add(fk);
      }
    } catch (SQLException ex) {
      outputMessage(
          UnityDriver.i18n.getString("AnnotatedExtractor.errorFK") + ex);
    } finally {
      if (rsf != null)
        rsf.close();
    }
    return foreignKeys;
  }

  // fill the names and join
  private void fillForeignKeysAndCreateJoins(AnnotatedSourceTable table,
      HashMap<String, SourceTable> tableMap) {
    ArrayList<SourceForeignKey> fks = table.getForeignKeys();
    if (fks == null)
      return;
    for (int k = 0; k < fks.size(); k++) {
      AnnotatedSourceForeignKey foreignKey = (AnnotatedSourceForeignKey) fks.get(k);
      // fill fks
      String pkTable = foreignKey.getToTableName();
      ArrayList<String> strKeyFields = foreignKey.getFieldNames();
      // A foreign key whose target is not in tableMap gets no target table, no key and no join.
      AnnotatedSourceTable otherTable = (AnnotatedSourceTable) tableMap.get(pkTable);
      if (otherTable != null) {
        foreignKey.setToSourceTable(otherTable);
        foreignKey.setToKey(otherTable.getPrimaryKey());
        ArrayList<SourceField> fkFields = new ArrayList<SourceField>();
        for (int i = 0; i < strKeyFields.size(); i++) {
          fkFields.add(otherTable.getField(strKeyFields.get(i)));
        }
        // build 2 joins: from/to and to/from
        String joinName1 = table.getTableName() + "->" + otherTable.getTableName();
        String joinName2 = otherTable.getTableName() + "->" + table.getTableName();
        // The two joins are linked as each other's reverse, and each table receives the one that
        // starts from it.
        AnnotatedSourceJoin join1 = new AnnotatedSourceJoin(foreignKey, otherTable.getPrimaryKey(),
            joinName1, 3);
        AnnotatedSourceJoin join2 = new AnnotatedSourceJoin(otherTable.getPrimaryKey(), foreignKey,
            joinName2, 2);
        join1.setReverseJoin(join2);
        table.addJoin(join1);
        join2.setReverseJoin(join1);
        otherTable.addJoin(join2);
      }
    }
  }

  /**
   * Creates the primary key from the unique index named "PrimaryKey".
   * 
   * @param tableName
   *          name of the table
   * @param fields
   *          the fields of the table hashed on field name
   * @return the primary key
   * @throws SQLException
   */
  public AnnotatedSourceKey createPrimaryKeyAccess(String tableName,
      HashMap<String, SourceField> fields) throws SQLException {
    ResultSet results;
    String pkName = null;
    ArrayList<SourceField> cols = new ArrayList<SourceField>();

    // unique=true limits rows to unique indexes. Rows whose INDEX_NAME (column 6) is null are
    // table statistics rows and are skipped below. Column 9 is COLUMN_NAME.
    results = dmd.getIndexInfo(null, null, tableName, true, true);
    while (results.next()) {
      String indexName = results.getString(6);

      if (indexName != null) {
        if (indexName.equalsIgnoreCase("PrimaryKey")) {
          String colName = results.getString(9).trim();

          cols.add(fields.get(StringFunc.idHashKey(new String[] { StringFunc.delimitName(colName, unitydelimitChar) })));

        }
      }
    }
    results.close();
    // pkName is never assigned before this point, so the key is always named "PK_" plus the table
    // name, e.g. "PK_orders". Without an index named PrimaryKey the key has no columns.
    if (pkName == null)
      pkName = "PK_" + tableName;

    return new AnnotatedSourceKey(cols, 1, pkName);
  }

  /**
   * Serialize this object to XML
   * 
   * @param xmlfn
   *          name of the outputfile
   * @throws IOException
   *           if the file cannot be opened
   */
  public void exportXML(File xmlfn) throws IOException {
    FileOutputStream fos = new FileOutputStream(xmlfn);

    PrintWriter pw = new PrintWriter(fos, true);

    // Writes the database from the last extract, so db is null until extract has run.
    try {
      db.exportXML(pw);
    } finally {
      pw.close();
      fos.close();
    }
  }

  /**
   * Serialize this object to XML
   * 
   * @param fos
   *          outputstream
   * @throws IOException
   *           if writing fails
   */
  public void exportXML(OutputStream fos) throws IOException {
    PrintWriter pw = new PrintWriter(fos, true);

    db.exportXML(pw);
    // Closing the PrintWriter also closes the caller's stream.
    pw.close();
  }

  /**
   * @return Returns the status.
   */
  public ExtractStatus getStatus() {
    return status;
  }
}
