package snow.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import unity.generic.jdbc.DriverImpl;
import unity.jdbc.UnityDriver;

/*
 * JDBC Driver Interface
 */
/** Implements the JDBC Driver interface for ServiceNow.
 */
public class SNowDriver extends DriverImpl {
    private static ResourceBundle resources;

    static {
        resources = ResourceBundle.getBundle("resources/snow/SNowDriver", locale);
        try {
            DriverManager.registerDriver(new SNowDriver());
        } catch (SQLException e) {
            // A registration failure aborts class initialisation with the bundle's message plus
            // the cause text.
            throw new RuntimeException(resources.getString("registerError") + e);
        }
    }

    public SNowDriver() {
        _MAJORVERSION = 0;
        _MINORVERSION = 2;
    }

    public boolean acceptsURL(String url) throws SQLException {
        String u = url.toLowerCase();

        // Matching is case-insensitive because the URL is lowercased, and the prefix may appear
        // anywhere in it.
        int i = u.indexOf("jdbc:snow://");
        if (i < 0) {
            return false;
        }
        return true;
    }

    public Connection connect(String url, Properties clientInfo) throws SQLException {
        // This function returns non-null if it is able to connect the url, else it returns
        //  null to indicate that another driver is required to complete the connection.
        if (!acceptsURL(url)) {
            return null;
        }

        Properties properties;
        if (clientInfo == null) {
            properties = new Properties();
        } else {
            properties = clientInfo;
        }

        url = url.substring(url.toLowerCase().indexOf("jdbc:snow://") + 12);
        int i = url.indexOf("?");
        String database = url;

        // i > 0 needs at least one character before the ?; with a leading ? the whole text, ?
        // included, becomes the database and no parameters are read.
        if (i > 0) {
            String tokens = url.substring(i + 1);
            // Tokens alternate key, value across =, & and ;, and the tokenizer drops empty tokens,
            // so a=&b=2 pairs key a with value b; a trailing key without a value is skipped.
            StringTokenizer st = new StringTokenizer(tokens, "=&;");
            while (st.hasMoreTokens()) {
                String key = st.nextToken();
                if (st.hasMoreTokens()) {
                    String value = st.nextToken();
                    // When clientInfo was given, properties is that same object, so URL parameters
                    // overwrite the caller's entries.
                    properties.put(key, value);
                    // Only 1 or true turns the global debug flag on; other values never turn it
                    // off.
                    if (key.equals("debug")) {
                        if (value.equals("1") || value.equalsIgnoreCase("true")) {
                            UnityDriver.DEBUG = true;
                        }
                    }
                }
            }
            database = url.substring(0, i);
        }

        // Defaults apply only when neither the URL nor the caller supplied the key: rebuildschema
        // false and schema snow_schema.xml.
        if (!properties.containsKey("rebuildschema")) {
            properties.put("rebuildschema", "false");
        }

        String schemaLoc = properties.getProperty("schema");
        if (schemaLoc == null) {
            properties.put("schema", "snow_schema.xml");
        }

        return new SNowConnection(database, properties);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        String[] names = {"debug", "user", "password", "cursor", "encoding", "schema", "rebuildschema"};
        String[] defaults = {"false", "", "", "client", "utf-8", "", "false"};
        String[][] values = {{"true", "false"}, {}, {}, {"client", "server"}, {"utf-8"}, {}, {"true", "false"}};
        String[] descriptions = {"The debug property will cause the driver to print out debug information to the console during its operation.",
            "User name for connection.",
            "Password for connection.",
            "For scrollable ResultSets, should the cursor be on the client or server.",
            "Character encoding used.",
            "Location of schema as a URI.",
            "If true, rebuilds schema for connection.  If false, uses existing cached schema if available.  Uses location provided in schema property."
        };
        boolean[] reqs = {false, true, false, false, false, false, false};

        DriverPropertyInfo[] ans = new DriverPropertyInfo[names.length];
        for (int k = 0; k < names.length; k++) {
            ans[k] = new DriverPropertyInfo(names[k], defaults[k]);
            // A value present in info replaces the listed default in the reported entry.
            if ((info != null) && (info.containsKey(names[k]))) {
                ans[k].value = info.getProperty(names[k]);
            }

            ans[k].description = descriptions[k];
            ans[k].choices = values[k];
            ans[k].required = reqs[k];
        }

        return ans;
    }
}
