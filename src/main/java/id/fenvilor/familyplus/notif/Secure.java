/*
 * Encrypts and decrypts short strings with one AES-256-GCM key kept in the Android Keystore under
 * a fixed alias, creating that key on first use. The IV goes in front of the ciphertext, so a
 * single base64 string holds all that decryption needs. Encryption failures throw, while
 * decryption failures quietly yield an empty string.
 */
package id.fenvilor.familyplus.notif;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM primitive backed by a non-exportable Android Keystore key. It is used
 * for both the session token and the stored secrets.
 */
final class Secure {

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "familyplus.session";
    /**
     * GCM IV length; decrypt splits the stored bytes at this offset.
     */
    private static final int IV_BYTES = 12;
    /**
     * Authentication tag size in bits (16 bytes), which doFinal appends to the ciphertext.
     */
    private static final int TAG_BITS = 128;

    private Secure() {
    }

    /**
     * Returns the existing key when the alias already exists, otherwise generates it, so encrypt
     * and decrypt always use the same key.
     */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // A Keystore must be loaded before entries can be read; the Android provider takes no
        // stream.
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    /** Returns base64(iv || ciphertext || tag); empty input stays empty. */
    static String encrypt(String plain) {
        if (plain == null || plain.isEmpty()) return "";
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the Keystore chooses a fresh random one for each encryption and
            // c.getIV() returns it.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV();
            byte[] body = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // For example, 5 plaintext bytes give 12 IV bytes plus 5 ciphertext bytes plus 16 tag
            // bytes, 33 bytes, which encode to 44 base64 characters.
            return Base64.encodeToString(
                    ByteBuffer.allocate(iv.length + body.length).put(iv).put(body).array(),
                    Base64.NO_WRAP);
        } catch (Exception e) {
            // Unchecked, so the failure reaches callers such as Store.saveConfig and
            // Store.putSecret.
            throw new IllegalStateException("enkripsi gagal", e);
        }
    }

    /** Returns an empty string on any failure. */
    static String decrypt(String stored) {
        if (stored == null || stored.isEmpty()) return "";
        try {
            byte[] all = Base64.decode(stored, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The first IV_BYTES of the decoded data are used as the IV.
            c.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(TAG_BITS, all, 0, IV_BYTES));
            // The rest, ciphertext and tag together, is authenticated and decrypted; altered data
            // fails here.
            return new String(c.doFinal(all, IV_BYTES, all.length - IV_BYTES),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad base64, a changed or missing key, or a failed tag check all come back as an
            // empty string, the same as nothing stored.
            return "";
        }
    }
}
