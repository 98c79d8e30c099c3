/*
 * Tests CryptoUtils' password-based and key-based AES encryption, and SettingsService.decryptData,
 * which first unwraps a data key stored in CertdogSettings under the master password and then
 * decrypts with it. The settings repository is mocked and the master password set by reflection,
 * so stored keys in both layouts, version 1 and version 2, can be built by hand and checked
 * without Spring or a database.
 */
package com.misario.pki.certdogscep.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.misario.pki.certdogscep.exception.ServerException;
import com.misario.pki.certdogscep.model.db.CertdogSettings;
import com.misario.pki.certdogscep.repository.CertdogSettingsRepository;
import com.misario.pki.certdogscep.service.SettingsService;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class CryptoUtilsTest
{
    static final byte[] DATA = "some data".getBytes();

    static byte[] random(int length)
    {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    @Test
    void wrongPasswordAndBase64KeyForm()
    {
        String underPassword = CryptoUtils.encryptDataWithPassword(DATA, "password");
        byte[] wrong;
        try
        {
            // With a wrong password, decryption may throw or, when the padding happens to check
            // out, return other bytes; either way DATA must not come back.
            wrong = CryptoUtils.decryptDataWithPassword(underPassword, "other", true);
        }
        catch (ServerException e)
        {
            wrong = null;
        }
        assertFalse(Arrays.equals(DATA, wrong));

        byte[] key = random(32);
        String underKey = CryptoUtils.encryptDataWithAesKey(DATA, new SecretKeySpec(key, "AES"));
        // Decryption takes the key as a Base64 string while encryption takes a SecretKeySpec, so
        // both forms of the same 32 bytes are exercised.
        assertArrayEquals(DATA, CryptoUtils.decryptDataWithAesKey(underKey, Base64.getEncoder().encodeToString(key)));
    }

    static SettingsService settingsService(CertdogSettings settings)
    {
        CertdogSettingsRepository repository = mock(CertdogSettingsRepository.class);
        // The mock answers only the lookup for SETTINGS_VERSION; any other call returns Mockito's
        // default of null.
        when(repository.findByVersion(SettingsService.SETTINGS_VERSION)).thenReturn(settings);
        SettingsService service = new SettingsService(repository);
        // Without Spring the master password is never injected, so it is written straight into the
        // private field.
        ReflectionTestUtils.setField(service, "masterPassword", "master");
        return service;
    }

    static CertdogSettings settings(String encryptionKeyUnderMaster, int version)
    {
        CertdogSettings settings = new CertdogSettings();
        settings.setEncryptionKeyUnderMaster(encryptionKeyUnderMaster);
        settings.setEncryptionKeyVersion(version);
        return settings;
    }

    @Test
    void settingsServiceReadsBothKeyLayouts() throws Exception
    {
        byte[] dataKey = random(32);
        String encrypted = CryptoUtils.encryptDataWithAesKey(DATA, new SecretKeySpec(dataKey, "AES"));

        // version 2: salt, IV, ciphertext, as encryptDataWithPassword writes it
        CertdogSettings version2 = settings(CryptoUtils.encryptDataWithPassword(dataKey, "master"), 2);
        assertArrayEquals(DATA, settingsService(version2).decryptData(encrypted));

        // version 1: the IV at the start, its first 8 bytes the salt, the ciphertext from byte 24
        byte[] iv = random(16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // In this layout the salt for deriving the key from the password is the IV's first 8
        // bytes, not stored separately.
        cipher.init(Cipher.ENCRYPT_MODE, CryptoUtils.getAesKeyFromPassword("master", Arrays.copyOf(iv, 8)), new IvParameterSpec(iv));
        byte[] ciphertext = cipher.doFinal(dataKey);
        // copyOf zero-fills past the 16-byte IV, so bytes 16 to 23 are zero and the ciphertext
        // starts at 24; a 32-byte key pads to 48 bytes of ciphertext, giving 72 bytes in all.
        byte[] layout = Arrays.copyOf(iv, 24 + ciphertext.length);
        System.arraycopy(ciphertext, 0, layout, 24, ciphertext.length);
        CertdogSettings version1 = settings(Base64.getEncoder().encodeToString(layout), 1);
        assertArrayEquals(DATA, settingsService(version1).decryptData(encrypted));

        // With no settings stored there is no data key to unwrap, and decryption fails with a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> settingsService(null).decryptData(encrypted));
    }
}
