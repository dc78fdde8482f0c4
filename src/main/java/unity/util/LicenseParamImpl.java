/*
 * Bundles the values the licence library asks for: a constant subject, a preferences node, and the
 * key store and cipher objects passed to the constructor, which are returned as given.
 */
package unity.util;

import java.util.prefs.Preferences;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseParam;

/**
 * The licence parameters of the driver: its subject, where an installed licence is kept, the key
 * store and the cipher.
 */
public class LicenseParamImpl implements LicenseParam {
    private KeyStoreParam keyStore;
    private CipherParam cipher;

    public LicenseParamImpl(PublicKeyStoreParamImpl keyStore, CipherParamImpl cipher) {
        this.keyStore = keyStore;
        this.cipher = cipher;
    }

    public String getSubject() {
        return "PelveLin";
    }

    public Preferences getPreferences() {
        // Installed licences are kept in the current user's preferences, on the node for this
        // class's package.
        return Preferences.userNodeForPackage(LicenseParamImpl.class);
    }

    public KeyStoreParam getKeyStoreParam() {
        return keyStore;
    }

    public CipherParam getCipherParam() {
        return cipher;
    }
}
