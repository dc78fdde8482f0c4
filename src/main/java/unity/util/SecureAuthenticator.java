/*
 * Keeps one process-wide instance that holds credentials per lower-cased host and port. register
 * stores credentials, and the networking layer's password callback looks them up by the requesting
 * host and port. Both are synchronized on the instance.
 */
package unity.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;

/**
 * Answers authentication requests with the credentials registered for the requesting host and
 * port.
 */
public class SecureAuthenticator extends Authenticator {
    private static SecureAuthenticator instance;

    private HashMap<String, PasswordAuthentication> credentials = new HashMap<String, PasswordAuthentication>();

    public static synchronized SecureAuthenticator getInstance() {
        if (instance == null)
            instance = new SecureAuthenticator();
        return instance;
    }

    public synchronized void register(URL url, PasswordAuthentication auth) {
        // A URL without a port is keyed by its protocol's default port, so an https URL with no
        // port is stored under 443, the port that a request to it reports.
        credentials.put(key(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), auth);
    }

    @Override
    protected synchronized PasswordAuthentication getPasswordAuthentication() {
        // Gives null when nothing is registered for the host and port, which leaves the request
        // without credentials.
        return credentials.get(key(getRequestingHost(), getRequestingPort()));
    }

    private static String key(String host, int port) {
        // A null host is keyed as the empty string.
        return (host == null ? "" : host.toLowerCase()) + ':' + port;
    }
}
