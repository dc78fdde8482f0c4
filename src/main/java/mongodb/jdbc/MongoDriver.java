/*
 * Parses jdbc:mongo URLs into host, port, database and properties, then opens a MongoConnection
 * with them. The class registers itself with DriverManager when it is loaded, so loading it is
 * enough for getConnection to accept these URLs. Error texts come from the
 * resources/mongo/MongoDriver bundle.
 */
package mongodb.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import unity.generic.jdbc.DriverImpl;
import unity.jdbc.UnityDriver;

/**
 * Implements the JDBC Driver interface for MongoDB: jdbc:mongo://host[:port]/database[?key=value&...]
 */
public class MongoDriver extends DriverImpl {
  private static ResourceBundle resources;

  static {
    resources = ResourceBundle.getBundle("resources/mongo/MongoDriver", locale);
    try {
      DriverManager.registerDriver(new MongoDriver());
    } catch (SQLException e) {
      // A failed registration becomes an unchecked error, so the class fails to load.
      throw new RuntimeException(resources.getString("registerError") + e);
    }
  }

  public MongoDriver() {
    _MAJORVERSION = 0;
    _MINORVERSION = 1;
  }

  public boolean acceptsURL(String url) throws SQLException {
    // The prefix test ignores case. connect relies on the prefix always being 13 characters long.
    return url.toLowerCase().startsWith("jdbc:mongo://");
  }

  public Connection connect(String url, Properties clientInfo) throws SQLException {
    if (!acceptsURL(url))
      return null;

    // Options from the URL are written into the caller's Properties object when one is given,
    // replacing keys of the same name.
    Properties properties = clientInfo == null ? new Properties() : clientInfo;
    String address = url.substring(13);
    int i = address.indexOf("?");
    if (i >= 0) {
      // =, & and ; all split tokens, and keys and values are taken in turn. A last key with no
      // value after it is dropped.
      StringTokenizer st = new StringTokenizer(address.substring(i + 1), "=&;");
      while (st.hasMoreTokens()) {
        String key = st.nextToken();
        if (st.hasMoreTokens()) {
          String value = st.nextToken();
          properties.put(key, value);
          // debug can only switch the global flag on, and that flag is shared by every connection
          // in the process.
          if (key.equals("debug") && (value.equals("1") || value.equalsIgnoreCase("true")))
            UnityDriver.DEBUG = true;
        }
      }
      address = address.substring(0, i);
    }

    // host[:port][/database]; the port defaults to 27017.
    String dbName = null;
    // For localhost:27018/shop, the slash gives dbName shop, then the colon gives port 27018 and
    // host localhost. With no slash, dbName stays null.
    i = address.indexOf("/");
    if (i >= 0) {
      dbName = address.substring(i + 1);
      address = address.substring(0, i);
    }
    int port = 27017;
    i = address.indexOf(":");
    if (i >= 0) {
      try {
        port = Integer.parseInt(address.substring(i + 1));
      } catch (NumberFormatException e) {
        // A non-numeric port fails the connect instead of falling back to the default port.
        throw new SQLException(resources.getString("invalidPort") + url);
      }
      address = address.substring(0, i);
    }
    return new MongoConnection(url, address, port, dbName, properties);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    String[] names = {"debug", "user", "password", "dbname"};
    String[] defaults = {"false", "", "", ""};
    String[] descriptions = {"Prints debug information to the console.",
        "User name for connection.",
        "Password for connection.",
        "Database name; overrides the one in the URL."};

    DriverPropertyInfo[] ans = new DriverPropertyInfo[names.length];
    for (int k = 0; k < names.length; k++) {
      // Each entry starts from its default and takes the caller's value when info has that key.
      ans[k] = new DriverPropertyInfo(names[k], defaults[k]);
      if (info != null && info.containsKey(names[k]))
        ans[k].value = info.getProperty(names[k]);
      ans[k].description = descriptions[k];
      ans[k].required = false;
    }
    return ans;
  }
}
