/*
 * Implements a JDBC driver that registers one instance with DriverManager when the class loads.
 * Each construction reads a bundled license to set the trial and client flags and starts a usage
 * tracker. The first construction also loads a decrypted built-in database mapping, then an
 * optional user mapping, into one static DatabaseMapping. connect copies URL options after "?"
 * into the caller's Properties and resolves the rest of the URL to a sources file, or to the
 * "sources" property for the virtual name. It builds a GlobalSchema from that and wraps it in a
 * UnityConnection with the static query cache, which stays null until createCache runs.
 */
package unity.jdbc;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import unity.annotation.GlobalSchema;
import unity.cache.Cache;
import unity.io.FileManager;
import unity.mapping.DatabaseMapping;
import unity.util.CipherParamImpl;
import unity.util.LicenseManagerImpl;
import unity.util.LicenseParamImpl;
import unity.util.PublicKeyStoreParamImpl;
import unity.util.UsageTracker;

public class UnityDriver implements Driver {

	private static BufferedWriter out;

	public static final Locale locale = Locale.getDefault();
	/**
	 * Messages for exceptions and debug output are looked up here by key, using the JVM default
	 * locale captured once at class load.
	 */
	public static ResourceBundle i18n = ResourceBundle.getBundle("resources/unity", locale);

	/**
	 * Driver version
	 */
	public static final int _MAJORVERSION = 4;
	public static final int _MINORVERSION = 3;
	public static final int _BUILD = 7;

	public static final boolean NO_TRIAL_EXCEPTION = false;

	/**
	 * Stays true unless a verified license's extras say otherwise; both the constructor and
	 * getLicense overwrite it and CLIENT_VERSION.
	 */
	private static boolean TRIAL = true; // Whether it is a trial version
	private static boolean CLIENT_VERSION = false;

	private static final int CONNECTION_LIMIT = 3;
	private static final int MAX_RESULTS = 100;

	public static final String DRIVER_NAME = "PelveLin";

	public static boolean DEBUG = false; // For debugging

	/**
	 * One cache shared by every connection; connect hands it to each new UnityConnection, so
	 * connections made before createCache receive null.
	 */
	private static Cache cache = null;
	/**
	 * Loaded only by the first constructor call; later instances see it non-null and skip both
	 * mapping files.
	 */
	private static DatabaseMapping mapper = null;

	public static final String VIRTUAL_NAME = "virtual";
	public static final String SOURCES_PROPERTY = "sources";
	public static final String JDBC_URL = "jdbc:unity://";
	/**
	 * Set in the constructor only after the built-in mapping resource is found.
	 */
	public static ClassLoader classLoader;

	public static void writeLog(String log) {
	}

	/* Static block to instantiate UnityDriver and register with DriverManager */
	static {
		// Registering an instance runs the constructor at class load, so the license check,
		// mapping load and tracker start happen then; a SQLException such as a missing map file
		// becomes a RuntimeException and class initialization fails.
		try {
			DriverManager.registerDriver(new UnityDriver());
		} catch (SQLException e) {
			throw new RuntimeException("Failed to register PelveLin Driver: " + e);
		}
	}

	public UnityDriver() throws SQLException {

		PublicKeyStoreParamImpl publicKeyStore = new PublicKeyStoreParamImpl();
		CipherParamImpl cipherParam = new CipherParamImpl();
		LicenseParamImpl licenseParam = new LicenseParamImpl(publicKeyStore, cipherParam);

		LicenseManagerImpl licenseManager = new LicenseManagerImpl(licenseParam);
		InputStream lin = getClass().getClassLoader().getResourceAsStream("license.lic");
		String email = null;
		String tester = "testuser@vendor.example";
		if (lin != null) {
			// Any failure to install or verify the license is swallowed, leaving TRIAL,
			// CLIENT_VERSION and tester at their defaults.
			try {
				licenseManager.install(lin);
				LicenseContent joe = licenseManager.verify();
				Boolean[] extras = (Boolean[]) joe.getExtra();
				if (extras != null) {
					// The license extras are read positionally: index 1 is the client flag and
					// index 0 the trial flag.
					CLIENT_VERSION = extras[1].booleanValue();
					TRIAL = extras[0].booleanValue();
					String outer = joe.getHolder().toString();
					int index = outer.indexOf("EMAILADDRESS=");
					// "EMAILADDRESS=" is 13 characters, so tester becomes everything after it up
					// to the end of the holder string; a key found at position 0 is ignored
					// because the test is index > 0.
					if (index > 0) {
						tester = outer.substring(index + 13);
					}
				}
			} catch (Exception e) {
			}
			FileManager.closeStream(lin);
		}

		if (mapper == null) {
			BufferedReader in = null;
			try {
				InputStream is = getClass().getClassLoader().getResourceAsStream("unity/mapping/.mapping");
				if (is == null) {
					// The built-in mapping is mandatory; without it the driver cannot be
					// constructed.
					throw new SQLException(i18n.getString("UnityDriver.MapFileNotFound"));
				}
				classLoader = getClass().getClassLoader();
				in = new BufferedReader(
						new InputStreamReader(
								FileManager.getDecryptedStream(is, "UnityDriver.class", "PBKDF2WithHmacSHA1", "AES",
										65536, 128, "AES/CBC/PKCS5Padding"),
								Charset.forName("UTF-8")));
				// The mapper is created before loading, so if loading fails with an IOException
				// the static field is already non-null and later instances will not retry.
				mapper = new DatabaseMapping();
				mapper.load(in);
			} catch (IOException e) {
				throw new SQLException(i18n.getString("UnityDriver.ErrorLoadMapFile"));
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
				}
			}

			//READ USER MAP FILE INCASE OVER RIDE
			in = null;
			try {
				// The user mapping is loaded second into the same mapper so its entries can
				// override the built-in ones; any error here is only printed, leaving the built-in
				// mapping in use.
				InputStream is = getClass().getClassLoader().getResourceAsStream("mapping.xml");
				if (is != null) {
					in = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
					mapper.load(in);
					if (DEBUG) {
						System.out.println(i18n.getString("UnityDriver.ReadUserMapFile"));
					}
				}
			} catch (Exception e) {
				System.out.println(e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
				}
			}
		}

		// Start license tracker
		new UsageTracker(tester).start();
	}

	/**
	 * Checks whether a given url is a PelveLin URL, i.e. contains
	 * jdbc:unity:// (case-insensitive).
	 * <p/>
	 * If this driver is able to process the given URL, return true. Otherwise,
	 * return false. This method does not open a connection with the URL.
	 *
	 * @param url the URL of the database
	 * @return Returns true if this driver can connect to the given URL.
	 */
	@Override
	public boolean acceptsURL(String url) throws SQLException {

		if (url == null) {
			return false;
		}

		// The prefix may appear anywhere in the URL, not only at its start, because indexOf is
		// used rather than startsWith.
		if (url.toLowerCase().indexOf(JDBC_URL) < 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Parse the url for possible connection properties
	 *
	 * @param url  The URL
	 * @param info connection properties
	 * @return Returns the connection
	 */

	@Override
	public Connection connect(String url, Properties info) throws SQLException {

		String connProps = url;

		if (!acceptsURL(connProps)) {
			return null;
		}

		boolean newSources = false;

		// Parse options
		int ind = connProps.indexOf("?");
		// ind > 0 means a "?" at position 0 is not treated as an option separator, though such a
		// URL would already have failed acceptsURL.
		if (ind > 0) {
			String prop = connProps.substring(ind + 1);
			StringTokenizer pt = new StringTokenizer(prop, "=&;");
			while (pt.hasMoreTokens()) {
				String key = pt.nextToken();
				if (key.equalsIgnoreCase("debug")) {
					if (pt.hasMoreTokens()) {
						if (pt.nextToken().equalsIgnoreCase("true")) {
							// DEBUG is static and nothing here resets it, so one URL with
							// debug=true turns on debug output for every later connection.
							DEBUG = true; // Enable debugging
						}
					}
				} else if (key.equalsIgnoreCase("cache")) {
					if (pt.hasMoreTokens()) {
						info.setProperty("cache", pt.nextToken());
					}
				} else if (key.equalsIgnoreCase("new")) {
					// A bare "new" with no value is stored as "true"; newSources is set whenever
					// the key appears, whatever value follows.
					if (pt.hasMoreTokens()) {
						info.setProperty("new", pt.nextToken());
					} else {
						info.setProperty("new", "true");
					}
					newSources = true;
				} else if (key.equalsIgnoreCase("sort_buffer_size")) {
					if (pt.hasMoreTokens()) {
						info.setProperty("sort_buffer_size", pt.nextToken());
					}
				} else if (key.equalsIgnoreCase("join_buffer_size")) {
					if (pt.hasMoreTokens()) {
						info.setProperty("join_buffer_size", pt.nextToken());
					}
				} else {
					// Unrecognized keys are copied into info as given; a trailing key with no
					// value is dropped.
					if (pt.hasMoreTokens()) {
						info.setProperty(key, pt.nextToken());
					}
				}
			}
			// The options are cut off so the file name and the URL passed to parseSourcesFile
			// carry no query part.
			connProps = connProps.substring(0, ind);
		}

		// With the example URL above, fileName becomes "s.xml", the text between the prefix and
		// the "?".
		String fileName = connProps.substring(connProps.toLowerCase().indexOf(JDBC_URL) + JDBC_URL.length());
		BufferedReader in = null;

		if (DEBUG) {
			System.out.println("PelveLin Version " + getMajorVersion() + "." + getMinorVersion() + "." + _BUILD);
			System.out.println("Sources file: " + fileName);
		}

		GlobalSchema gs = new GlobalSchema();

		// The virtual name reads source definitions from the "sources" property instead of opening
		// a file.
		if (fileName.equals(VIRTUAL_NAME)) {
			gs.parseSources(info.getProperty(SOURCES_PROPERTY), info);
		} else {

			boolean encrypted = false;

			try {
				String password = info.getProperty("password");
				// A non-empty password selects the decrypting reader, which also receives info; an
				// empty or absent password reads the file as plain UTF-8.
				if (password != null && !password.equals("")) {
					encrypted = true;
					InputStream is = FileManager.getDecryptedStream(fileName, password, info);
					in = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
				} else {
					in = new BufferedReader(new InputStreamReader(FileManager.getStream(fileName), Charset.forName("UTF-8")));
				}
			} catch (IOException e) {
				// Without the "new" option, an unreadable sources file is fatal and the message
				// records whether decryption was attempted.
				if (!newSources) {
					throw new SQLException(
							"Unable to retrieve connection information at: " + fileName + " Encrypted: " + encrypted + " Error: " + e);
				}

				// If new, create empty sources file
				try {
					// The empty GlobalSchema is written out first so the reader opened next, and
					// the parse below, see a valid empty sources file.
					gs.exportSources(fileName);
					in = new BufferedReader(new InputStreamReader(FileManager.getStream(fileName), Charset.forName("UTF-8")));
				} catch (IOException ex) {
					throw new SQLException("Unable to create new connection information at: " + fileName);
				}
			}
			try {
				// The reader is closed in the finally block even if parsing throws, so the file
				// handle is released on errors.
				gs.parseSourcesFile(in, connProps, info);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
				}
			}
		}

		UnityConnection uc = new UnityConnection(gs, info);
		// Passes the shared static cache, which is null unless createCache has already run.
		uc.initCache(cache);

		return uc;
	}

	/**
	 * Gets the driver's major version number.
	 *
	 * @return this driver's major version number
	 */
	@Override
	public int getMajorVersion() {
		return _MAJORVERSION;
	}

	/**
	 * Gets the driver's minor version number.
	 *
	 * @return this driver's minor version number
	 */
	@Override
	public int getMinorVersion() {
		return _MINORVERSION;
	}

	/**
	 * Gets information about the possible properties for this driver.
	 * <p/>
	 * The getPropertyInfo method is intended to allow a generic GUI tool
	 * to discover what properties it should prompt a human for in order
	 * to get enough information to connect to a database. Note that
	 * depending on the values the human has supplied so far, additional
	 * values may become necessary, so it may be necessary to iterate
	 * though several calls to the getPropertyInfo method.
	 */
	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {

		// Determine how many properties we can support

		DriverPropertyInfo[] sp = new DriverPropertyInfo[6];

		String defValue = "false";
		// Each of the six entries starts from a fixed default and takes the caller's value via
		// toString when info already holds that key.
		if (info.containsKey("debug")) {
			defValue = info.get("debug").toString();
		}
		DriverPropertyInfo property = new DriverPropertyInfo("debug", defValue);
		property.choices = new String[] { "true", "false" };
		property.description = "The debug property will cause the driver to print out debug information to the console during its operation.";
		property.required = false;
		sp[0] = property;

		defValue = "false";
		if (info.containsKey("new")) {
			defValue = info.get("new").toString();
		}
		property = new DriverPropertyInfo("new", defValue);
		property.choices = new String[] { "true", "false" };
		property.description = "The new property will create a new empty sources file at location given if none exists.";
		property.required = false;
		sp[1] = property;

		defValue = "0";
		if (info.containsKey("cache")) {
			defValue = info.get("cache").toString();
		}
		property = new DriverPropertyInfo("cache", defValue);
		property.choices = new String[] { "0", "1", "2" };
		property.description = "The cache property indicates if connection will use a cache.  Values: 0 (NO_CACHE), 1 (READ/WRITE CACHE), 2 (READ-ONLY CACHE).  A cache is shared for all connections.";
		property.required = false;
		sp[2] = property;

		defValue = "0";
		if (info.containsKey("cachetime")) {
			defValue = info.get("cachetime").toString();
		}
		property = new DriverPropertyInfo("cachetime", defValue);
		property.choices = new String[] { "1", "2", "A positive integer >=0" };
		property.description = "The cachetime property is the number of milliseconds a cache entry is valid before it is expired and removed from the cache.";
		property.required = false;
		sp[3] = property;

		defValue = "20000000";
		if (info.containsKey("join_buffer_size")) {
			defValue = info.get("join_buffer_size").toString();
		}
		property = new DriverPropertyInfo("join_buffer_size", defValue);
		property.choices = new String[] { "A positive integer >= 1000000" };
		property.description = "The join buffer size is used by hash joins when buffering the build table.  The value is specified in bytes.";
		property.required = false;
		sp[4] = property;

		defValue = "20000000";
		if (info.containsKey("sort_buffer_size")) {
			defValue = info.get("sort_buffer_size").toString();
		}
		property = new DriverPropertyInfo("sort_buffer_size", defValue);
		property.choices = new String[] { "A positive integer >= 1000000" };
		property.description = "The sort buffer size is used by sorting operations.  The value is specified in bytes.";
		property.required = false;
		sp[5] = property;

		return sp;
	}

	/**
	 * Reports whether this driver is a JDBC Compliant driver.
	 * If it was compliant, this method would return true.
	 *
	 * @return false because this driver is not compliant
	 */
	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// Always throws, since the driver exposes no java.util.logging parent logger.
		throw new SQLFeatureNotSupportedException(i18n.getString("UnityDriver.NoLogging"));
	}

	public static int getConnectionLimit() {
		return CONNECTION_LIMIT;
	}

	public static boolean isClientVersion() {
		return CLIENT_VERSION;
	}

	public static int getMaxResults() {
		return MAX_RESULTS;
	}

	/**
	 * Creates the shared cache only once; repeated calls leave the existing cache and its entries
	 * in place.
	 */
	public static void createCache() {
		if (cache == null) {
			cache = new Cache(1000, 5000);
			if (DEBUG) {
				System.out.println("Created query cache.");
			}
		}
	}

	public static void clearCache() {
		if (cache != null) {
			cache.clear();
		}
	}

	public static void setExpiryTime(int time) {
		// Dereferences the cache directly, so createCache must have run first.
		cache.setExpiryTime(time);
	}

	public static String getVersion() {
		// With default flags this gives "PelveLin Trial Server 4.3.7".
		String version = DRIVER_NAME;
		if (TRIAL) {
			version += " Trial ";
		} else {
			version += " Full ";
		}
		if (CLIENT_VERSION) {
			version += "Client ";
		} else {
			version += "Server ";
		}
		version += _MAJORVERSION + "." + _MINORVERSION + "." + _BUILD;
		return version;
	}

	/**
	 * Reads and verifies the bundled license again and, as a side effect, updates TRIAL and
	 * CLIENT_VERSION just as the constructor does.
	 */
	public String getLicense() {
		String license = "No license";
		PublicKeyStoreParamImpl publicKeyStore = new PublicKeyStoreParamImpl();
		CipherParamImpl cipherParam = new CipherParamImpl();
		LicenseParamImpl licenseParam = new LicenseParamImpl(publicKeyStore, cipherParam);

		LicenseManagerImpl licenseManager = new LicenseManagerImpl(licenseParam);
		InputStream lin = getClass().getClassLoader().getResourceAsStream("license.lic");
		String email = null;
		String tester = "testuser@vendor.example";
		String type = "Trial User";
		String organization = DRIVER_NAME;
		if (lin != null) {
			try {
				licenseManager.install(lin);
				LicenseContent joe = licenseManager.verify();

				Boolean[] extras = (Boolean[]) joe.getExtra();
				if (extras != null) {
					CLIENT_VERSION = extras[1].booleanValue();
					TRIAL = extras[0].booleanValue();

					String outer = joe.getHolder().toString();
					// The holder is split on "," and "="; keys are trimmed and the following token
					// is taken as the value, so "CN=Dev, O=Example" sets type to "Dev" and
					// organization to "Example".
					StringTokenizer st = new StringTokenizer(outer, ",=");
					while (st.hasMoreTokens()) {
						String next = st.nextToken().trim();
						if (next.equals("EMAILADDRESS")) {
							tester = st.nextToken();
						} else if (next.equals("CN")) {
							type = st.nextToken();
						} else if (next.equals("O")) {
							organization = st.nextToken();
						}
					}

					// The text stays "No license" unless the license verified and carried extras.
					license = "Licensed to: \n" + type + "\n" + organization + "\n" + tester;
				}
			} catch (Exception e) {
				// Any failure, including a key being the last token so nextToken throws, returns
				// "No license"; the finally block still closes the stream.
				return license;
			} finally {
				FileManager.closeStream(lin);
			}
		}
		return license;
	}

	public static ResultSet translate(String sql) {
		return null;
	}

	public static String getURLFilePath(String url) {
		int q = url.lastIndexOf('?');
		if (q >= 0) {
			return url.substring(url.toLowerCase().indexOf(JDBC_URL) + JDBC_URL.length(), q);
		} else {
			return url.substring(url.toLowerCase().indexOf(JDBC_URL) + JDBC_URL.length());
		}
	}

	public static boolean isTrial() {
		return TRIAL;
	}
}
