/*
 * Gives the licence library one constant key password, the same on every call, and holds no state.
 */
package unity.util;

import de.schlichtherle.license.CipherParam;

/**
 * The password of licence files. This build is issued no licence: the password only meets the
 * library's password policy, and without the vendor's key store no licence verifies, so the
 * driver stays a trial.
 */
public class CipherParamImpl implements CipherParam {
    public String getKeyPwd() {
        return "nolicence1";
    }
}
