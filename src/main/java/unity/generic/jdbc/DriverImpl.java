/*
 * Holds the Driver behaviour shared by its subclasses: versions come from fields a subclass sets
 * (0 until then), compliance is always false, and getParentLogger always throws; connect and URL
 * checks stay abstract for each subclass.
 */
package unity.generic.jdbc;

import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Base of the drivers that run over an IServerConnection (ServiceNow, MongoDB, Pig).
 */
public abstract class DriverImpl implements Driver {
    protected int _MAJORVERSION;
    protected int _MINORVERSION;
    protected static Locale locale = Locale.getDefault();

    public int getMajorVersion() {
        return _MAJORVERSION;
    }

    public int getMinorVersion() {
        return _MINORVERSION;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
