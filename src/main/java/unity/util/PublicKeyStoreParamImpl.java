/*
 * Points the licence library at a key store that is read from the class path under a fixed alias,
 * with no store or key password.
 */
package unity.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import de.schlichtherle.license.KeyStoreParam;

/**
 * The key store that licences are verified against: the class-path resource publicCerts.store.
 * The project ships no key store and no key, so no licence verifies and the driver stays a trial.
 */
public class PublicKeyStoreParamImpl implements KeyStoreParam {
    public InputStream getStream() throws IOException {
        // Every call opens a new stream on the resource.
        InputStream in = PublicKeyStoreParamImpl.class.getClassLoader().getResourceAsStream("publicCerts.store");
        // A missing resource becomes FileNotFoundException rather than a null stream, so the
        // library sees an I/O failure.
        if (in == null)
            throw new FileNotFoundException("publicCerts.store");
        return in;
    }

    public String getAlias() {
        return "publiccert";
    }

    public String getStorePwd() {
        return null;
    }

    public String getKeyPwd() {
        return null;
    }
}
