package snow.conn;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceForeignKey;
import unity.annotation.SourceKey;
import unity.annotation.SourceTable;

/**
 * Fetches one table's WSDL document and adds the built table to the shared tables map. Callers
 * reserve a slot with addThread before starting the thread, and run always releases it in finally.
 */
public class RequestThread extends Thread
{
  /** The maximum number of allowed request threads. */
  private static int MAX_THREADS = 100;

  /** The number of active request threads. */
  private static int THREAD_COUNT = 0;

  /** URL of the WSDL document of the table to retrive schema information for. */
  private String url;

  /** Fields of the table. */
  private HashMap<String, SourceField> fields;

  /** Map to add this table to. */
  private LinkedHashMap<String,SourceTable> tables;

  /** The primary key of this table. */
  private SourceKey pkey;

  /** The foreign keys for this table. */
  private ArrayList<SourceForeignKey> fkeys;

  /** Name of this thread's table. */
  private String tableName;

  /** Database containing this thread's table. */
  private SourceDatabase database;

  public RequestThread(SourceDatabase database, String name, String url, HashMap<String, SourceField> fields,
    LinkedHashMap<String, SourceTable> tables, SourceKey pkey, ArrayList<SourceForeignKey> fkeys)
  {
    this.url = url;
    this.fields = fields;
    this.tables = tables;
    this.pkey = pkey;
    this.fkeys = fkeys;
    this.tableName = name;
    this.database = database;
  }

  /** Adds a thread to the thread count and returns true.  If the thread count
   * is already at the maximum, false is returned.
   * @return True if the thread can be added, false if not.
   */
  public static synchronized boolean addThread()
  {
    // The check and the increment happen in one synchronized method, so two callers cannot both
    // take the last of the 100 slots.
    if (THREAD_COUNT < MAX_THREADS)
    {
      THREAD_COUNT++;
      return true;
    }
    else
      return false;
  }

  /** Removes a thread from the thread count.
  */
  public static synchronized void removeThread()
  {
    // Must be paired with a successful addThread; nothing stops the count from going below zero.
    THREAD_COUNT--;
  }

  /** Retrives the number of active request threads.
   * @return The thread count.
   */
  public static synchronized int getThreadCount()
  {
    return THREAD_COUNT;
  }

  /** Parses the wsdl document of the table specified by the URL and create new schema information.
  */
  @Override
  public void run()
  {
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Do not resolve external entities or DTDs of the remote document.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser saxParser = factory.newSAXParser();
      WSDLParser handler = new WSDLParser(tableName);
      URL wsdlUrl = new URL(url);
      URLConnection urlConnection = wsdlUrl.openConnection();
      urlConnection.connect();
      try (InputStream in = urlConnection.getInputStream()) {
        saxParser.parse(in, handler);
      }
      // The parsed fields replace the map passed to the constructor.
      fields = handler.getFields();
      SourceTable table = new AnnotatedSourceTable(null, null, tableName, null, fields, pkey);
      table.setSourceFields(fields);
      if (pkey != null)
      {
        ArrayList pkeyFields = pkey.getFields();
        // Swaps the placeholder first key field for the parsed field with the same column name;
        // get yields null when the document lacks that column.
        pkeyFields.set(0, fields.get(((SourceField) pkeyFields.get(0)).getColumnName()));
        pkey.setTable(table);
      }
      // A null fkeys list throws here and lands in the catch below, so the table is never added.
      for (int i = 0; i < fkeys.size(); i++)
      {
        SourceForeignKey fkey = fkeys.get(i);
        ArrayList fkeyFields = fkey.getFields();
        for (int j = 0; j < fkeyFields.size(); j++)
          fkeyFields.set(j, fields.get(((SourceField) fkeyFields.get(j)).getColumnName()));

        fkey.setTable(table);
      }
      table.setParentDatabase(database);
      table.setForeignKeys(fkeys);
      // The table is added only after all keys are linked to it; on any earlier exception it stays
      // out of the map.
      tables.put(tableName, table);
    }
    catch (Exception e)
    {
      // A failure only logs a warning, and the table is simply missing from the schema.
      System.out.println("WARNING. Unable to retrieve scheam information for " + tableName + " using URL: " + url + " Exception: " + e);
      return;
    }
    finally
    {
      removeThread();
    }
  }
}
