package pig.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;

import unity.generic.jdbc.DriverImpl;
import unity.jdbc.UnityDriver;

/**
 * JDBC driver for Apache Pig over the text files of a data folder: jdbc:pig://<data folder>, with
 * the tables' xspec named by the schema property (also given as ?schema=file in the URL).
 */
public class PigDriver extends DriverImpl {

    static {
        try {
            // Because registration happens in the static block, loading the class, for example
            // with Class.forName, is enough to make the driver available; a failure here stops
            // class loading.
            DriverManager.registerDriver(new PigDriver());
        } catch (SQLException e) {
            throw new RuntimeException("Cannot register the Pig driver: " + e);
        }
    }

    public PigDriver() {
        _MAJORVERSION = 0;
        _MINORVERSION = 1;
    }

    public boolean acceptsURL(String url) throws SQLException {
        return url.toLowerCase().startsWith("jdbc:pig://");
    }

    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for another scheme lets DriverManager try other drivers, as JDBC
        // requires.
        if (!acceptsURL(url))
            return null;
        Properties p = new Properties();
        // Copying into a new Properties leaves the caller's object unchanged when URL options are
        // added.
        if (info != null)
            p.putAll(info);

        String folder = url.substring(11);
        int i = folder.indexOf('?');
        if (i >= 0) {
            StringTokenizer st = new StringTokenizer(folder.substring(i + 1), "=&;");
            while (st.hasMoreTokens()) {
                String key = st.nextToken();
                if (st.hasMoreTokens())
                    p.put(key, st.nextToken());
            }
            folder = folder.substring(0, i);
        }
        String debug = p.getProperty("debug");
        if (debug != null && (debug.equals("1") || debug.equalsIgnoreCase("true")))
            UnityDriver.DEBUG = true;
        return new PigConnection(folder, p);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        String[] names = {"schema", "debug"};
        String[] descriptions = {"The xspec file of the data folder's tables.",
            "Prints the Pig Latin of each query."};
        DriverPropertyInfo[] ans = new DriverPropertyInfo[names.length];
        for (int k = 0; k < names.length; k++) {
            ans[k] = new DriverPropertyInfo(names[k], info == null ? null : info.getProperty(names[k]));
            ans[k].description = descriptions[k];
            // Only schema is marked required, as ServerConnection.connect refuses a connection
            // without it.
            ans[k].required = k == 0;
        }
        return ans;
    }
}
