/*
 * Adds a stream form of install. It reads the whole stream into memory and installs it with the
 * manager's own notary. The stream is left open for the caller to close.
 */
package unity.util;

import java.io.InputStream;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

/**
 * A licence manager that installs a licence read from a stream (a class-path resource).
 */
public class LicenseManagerImpl extends LicenseManager {
    public LicenseManagerImpl(LicenseParam param) {
        super(param);
    }

    public LicenseContent install(InputStream in) throws Exception {
        return install(in.readAllBytes(), getLicenseNotary());
    }
}
