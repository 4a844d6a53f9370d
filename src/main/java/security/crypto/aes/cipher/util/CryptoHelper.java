/*
 * Encrypts and decrypts byte arrays with AES in CBC mode and PKCS5 padding, building a new Cipher
 * on each call from the key and IV the caller passes. The static getters return the fixed keys and
 * IV as US-ASCII bytes for those calls.
 */
package security.crypto.aes.cipher.util;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with a given key and IV, and the keys and IV the badge codes are
 * stored and sent with.
 */
public class CryptoHelper {

    /**
     * Each of these four strings is 16 ASCII characters, so its bytes make a 128-bit AES key or
     * the 16-byte IV that CBC needs; a key or IV of another length makes init throw.
     */
    private static final String BADGE_KEY = "BadgeKey-16bytes";
    private static final String CUSTOM_CODE_KEY = "CustomCodeKey-01";
    private static final String OLD_CODE_KEY = "OldCodeKey-00001";
    private static final String IV = "InitVector-00001";

    public static byte[] encrypt(Context context, byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
    }

    public static byte[] decrypt(Context context, byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data);
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // PKCS5 padding rounds the output up to the next whole 16-byte block: 6 bytes in give 16
        // out, and 16 in give 32.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    public static byte[] getBadgeKey() {
        return BADGE_KEY.getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] getCustomCodeKey() {
        return CUSTOM_CODE_KEY.getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] getOldCodeKey() {
        return OLD_CODE_KEY.getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] getIv() {
        return IV.getBytes(StandardCharsets.US_ASCII);
    }
}
