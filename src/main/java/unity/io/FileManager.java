/*
 * Turns a name into an input stream by trying a local file first, then a URL, then the class path,
 * and decrypts OpenSSL-style salted, password-encrypted content into memory. The name-based
 * decrypt call opens its source through getStream and passes fixed PBKDF2 and AES-CBC settings to
 * the general decrypt method. That method reads everything, always closes the source, and returns
 * a ByteArrayInputStream.
 */
package unity.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens files, URLs and class-path resources, and decrypts password-protected ones.
 */
public class FileManager {

    /**
     * Opens a file path, else a URL (a name holding "://"), else a class-path resource.
     */
    public static InputStream getStream(String name) throws IOException {
        // A regular file is tried first, so a local file shadows a class-path resource with the
        // same name.
        File f = new File(name);
        if (f.isFile())
            return new FileInputStream(f);
        if (name.contains("://"))
            return new URL(name).openStream();
        // getResourceAsStream gives null rather than throwing when nothing matches, so the check
        // below turns a miss into FileNotFoundException.
        InputStream in = FileManager.class.getClassLoader().getResourceAsStream(name);
        if (in == null)
            throw new FileNotFoundException(name);
        return in;
    }

    public static BufferedInputStream openInputFile(String name) throws IOException {
        return new BufferedInputStream(getStream(name));
    }

    /**
     * Null is ignored and close failures are swallowed, so this can run in a finally block without
     * masking an earlier exception.
     */
    public static void closeStream(InputStream in) {
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
        }
    }

    /**
     * Decrypts data in OpenSSL's salted format ("Salted__", an 8-byte salt, then the cipher
     * text). The key and the IV both come from the password and salt through keyAlgorithm, as
     * {@code openssl enc -aes-128-cbc -pbkdf2 -iter 65536 -md sha1} makes them.
     */
    public static InputStream getDecryptedStream(InputStream is, String password, String keyAlgorithm,
            String cipherAlgorithm, int iterations, int keySize, String transformation) throws IOException {
        try {
            // The layout is bytes 0-7 the magic text, 8-15 the salt, and the cipher text from 16
            // on; input shorter than 16 bytes or with other leading bytes is refused.
            byte[] data = is.readAllBytes();
            byte[] magic = "Salted__".getBytes(StandardCharsets.US_ASCII);
            if (data.length < 16 || !Arrays.equals(Arrays.copyOf(data, 8), magic))
                throw new IOException("Not an encrypted file");
            byte[] salt = Arrays.copyOfRange(data, 8, 16);
            Cipher cipher = Cipher.getInstance(transformation);
            int ivSize = cipher.getBlockSize();
            // One derivation yields key and IV together: with keySize 128 and AES's 16-byte block,
            // 128 + 16*8 = 256 bits are asked for, so bytes 0-15 become the key and bytes 16-31
            // the IV.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, keySize + ivSize * 8);
            byte[] keyIv = SecretKeyFactory.getInstance(keyAlgorithm).generateSecret(spec).getEncoded();
            SecretKeySpec key = new SecretKeySpec(keyIv, 0, keySize / 8, cipherAlgorithm);
            IvParameterSpec iv = new IvParameterSpec(keyIv, keySize / 8, ivSize);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return new ByteArrayInputStream(cipher.doFinal(data, 16, data.length - 16));
        } catch (IOException e) {
            // Rethrown unchanged so the format message stays unwrapped; other failures, such as
            // bad padding from a wrong password, become IOException.
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to decrypt: " + e.getMessage(), e);
        } finally {
            closeStream(is);
        }
    }

    /**
     * Opens an encrypted file (a sources file) as getStream does and decrypts it with password.
     */
    public static InputStream getDecryptedStream(String fileName, String password, Properties info) throws IOException {
        return getDecryptedStream(getStream(fileName), password, "PBKDF2WithHmacSHA1", "AES", 65536, 128,
                "AES/CBC/PKCS5Padding");
    }
}
