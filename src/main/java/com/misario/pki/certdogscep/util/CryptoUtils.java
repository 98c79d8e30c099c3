/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, under either a given AES key or a
 * key derived from a password with PBKDF2-HMAC-SHA256. The output is Base64 text that carries its
 * random parameters ahead of the ciphertext: IV then ciphertext for key-based encryption, and
 * salt, IV, then ciphertext for password-based encryption. The string-taking decrypt methods split
 * those prefixes off again and share the byte-level cipher helpers with encryption.
 */
package com.misario.pki.certdogscep.util;

import com.misario.pki.certdogscep.exception.ServerException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    //#region Variables
    private static final int SALT_LEN = 8;
    /**
     * 16 bytes matches the AES block size, which a CBC IV must equal.
     */
    private static final int IV_LEN = 16;
    /**
     * The PBKDF2 output length is given in bits, so 256 gives a 32-byte AES key.
     */
    private static final int AES_KEY_LEN = 256;
    //#endregion

    //#region Encryption
    public static String encryptDataWithPassword(byte[] data, String password) {
        // Generate a random IV
        byte[] iv = new byte[IV_LEN];
        // A fresh random IV on each call means encrypting the same data twice gives different
        // output.
        new SecureRandom().nextBytes(iv);

        // Generate a random salt
        byte[] salt = new byte[SALT_LEN];
        new SecureRandom().nextBytes(salt);

        // Derive the key from the password and encrypt
        byte[] encrypted = encryptDataWithAesKey(data, iv, getAesKeyFromPassword(password, salt));

        // Prepend the salt and IV to the encrypted data
        byte[] encryptedWithIvAndSalt = new byte[SALT_LEN + IV_LEN + encrypted.length];
        System.arraycopy(salt, 0, encryptedWithIvAndSalt, 0, SALT_LEN);
        System.arraycopy(iv, 0, encryptedWithIvAndSalt, SALT_LEN, IV_LEN);
        // The layout is salt in bytes 0-7, IV in bytes 8-23, and ciphertext from byte 24 on. For
        // example, 32 bytes of data pad to 48 bytes of ciphertext, making a 72-byte blob and 96
        // Base64 characters.
        System.arraycopy(encrypted, 0, encryptedWithIvAndSalt, SALT_LEN + IV_LEN, encrypted.length);

        // Encode to Base64
        return Base64.getEncoder().encodeToString(encryptedWithIvAndSalt);
    }

    public static String encryptDataWithAesKey(byte[] data, SecretKey key) {
        // Generate a random IV
        byte[] iv = new byte[IV_LEN];
        new SecureRandom().nextBytes(iv);

        // Encrypt with the given key
        byte[] encrypted = encryptDataWithAesKey(data, iv, key);

        // Prepend the IV to the encrypted data
        byte[] encryptedWithIv = new byte[IV_LEN + encrypted.length];

        System.arraycopy(iv, 0, encryptedWithIv, 0, IV_LEN);
        // The layout is the IV in bytes 0-15, then the ciphertext. For example, 10 bytes of data
        // pad to one 16-byte block, giving 32 bytes and a 44-character Base64 string.
        System.arraycopy(encrypted, 0, encryptedWithIv, IV_LEN, encrypted.length);

        // Encode to Base64
        return Base64.getEncoder().encodeToString(encryptedWithIv);
    }

    private static byte[] encryptDataWithAesKey(byte[] data, byte[] iv, SecretKey key) {
        try {
            // Cipher objects hold per-operation state, so a new instance is created on each call
            // instead of sharing one between threads.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (NoSuchPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException |
                 InvalidAlgorithmParameterException | BadPaddingException | InvalidKeyException e) {
            throw new ServerException("Error encrypting data: " + e.getMessage(), e);
        }
    }
    //#endregion

    //#region Decryption

    public static byte[] decryptDataWithPassword(String b64Data, String password, boolean newVersion) {
        // Decode from Base64
        byte[] dataWithIvAndSalt = Base64.getDecoder().decode(b64Data);

        // Extract the salt, IV, and encrypted data
        byte[] salt = new byte[SALT_LEN];
        // Both layouts read the salt from the first 8 bytes.
        System.arraycopy(dataWithIvAndSalt, 0, salt, 0, SALT_LEN);

        byte[] iv = new byte[IV_LEN];

        // The new version reads the IV after the salt, the old version reads it from the start of the data
        if (newVersion) {
            System.arraycopy(dataWithIvAndSalt, SALT_LEN, iv, 0, IV_LEN);
        } else {
            // In the older layout the IV is the first 16 bytes, so it overlaps the 8 salt bytes,
            // while the ciphertext still starts at byte 24 as in the new layout.
            System.arraycopy(dataWithIvAndSalt, 0, iv, 0, IV_LEN);
        }

        // A blob shorter than 24 bytes fails with a runtime array exception on these copies,
        // before any decryption is attempted.
        byte[] data = new byte[dataWithIvAndSalt.length - SALT_LEN - IV_LEN];
        System.arraycopy(dataWithIvAndSalt, SALT_LEN + IV_LEN, data, 0, data.length);

        // Derive the key from the password
        return decryptDataWithPassword(data, iv, password, salt);
    }

    public static byte[] decryptDataWithPassword(byte[] data, byte[] iv, String password, byte[] salt) {
        // The key is derived again from the stored salt with 10000 iterations, so the password and
        // salt must match those used at encryption exactly.
        return decryptDataWithAesKey(data, iv, getAesKeyFromPassword(password, salt));
    }

    public static byte[] decryptDataWithAesKey(String b64Data, String b64Key) {
        // The key string must be Base64 of raw AES key bytes of 16, 24 or 32 bytes, or cipher init
        // rejects it with a ServerException.
        return decryptDataWithAesKey(b64Data, getAesKeyFromBase64(b64Key));
    }

    public static byte[] decryptDataWithAesKey(String b64Data, SecretKey key) {
        // Decode from Base64
        byte[] dataWithIv = Base64.getDecoder().decode(b64Data);

        // Extract the IV and encrypted data
        byte[] iv = new byte[IV_LEN];
        // Decoded data shorter than 16 bytes fails on this copy with an index exception.
        System.arraycopy(dataWithIv, 0, iv, 0, IV_LEN);

        byte[] data = new byte[dataWithIv.length - IV_LEN];
        System.arraycopy(dataWithIv, IV_LEN, data, 0, data.length);

        // Decrypt with the given key
        return decryptDataWithAesKey(data, iv, key);
    }

    public static byte[] decryptDataWithAesKey(byte[] data, byte[] iv, SecretKey key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            // A wrong key or IV usually shows up here as BadPaddingException, which is wrapped in
            // ServerException like every other cipher error. The padding is removed before the
            // plaintext is returned.
            return cipher.doFinal(data);
        } catch (NoSuchPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException |
                 InvalidAlgorithmParameterException | BadPaddingException | InvalidKeyException e) {
            throw new ServerException("Error decrypting data: " + e.getMessage(), e);
        }
    }

    //#endregion

    //#region AES Key Logic

    public static SecretKey getAesKeyFromBase64(String b64Key) {
        byte[] keyBytes = Base64.getDecoder().decode(b64Key);
        // The key length is not checked here; an invalid AES length is only detected when the key
        // reaches cipher init.
        return new SecretKeySpec(keyBytes, "AES");
    }

    public static SecretKey getAesKeyFromPassword(String password, byte[] salt) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // Uses 10000 iterations and a 256-bit output, and changing either one derives a
            // different key, so existing password-encrypted data no longer decrypts.
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, AES_KEY_LEN);
            SecretKey key = factory.generateSecret(spec);
            // The derived bytes are rewrapped under the algorithm name AES so that the AES cipher
            // accepts them as an AES key.
            return new SecretKeySpec(key.getEncoded(), "AES");
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new ServerException("Error deriving key from password: " + e.getMessage(), e);
        }
    }
    //#endregion
}
