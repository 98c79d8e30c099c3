package com.misario.pki.certdogscep.service;

import com.misario.pki.certdogscep.logging.KLogger;
import com.misario.pki.certdogscep.model.db.CertdogSettings;
import com.misario.pki.certdogscep.repository.CertdogSettingsRepository;
import com.misario.pki.certdogscep.util.CryptoUtils;

import java.io.BufferedReader;
import java.io.FileReader;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Service;

/**
 * Holds the master password and decrypts the database encryption key on demand. run() resolves the
 * password once the Spring context has started.
 */
@Service
public class SettingsService implements CommandLineRunner {
    //#region Variables
    public static final String SETTINGS_VERSION = "1.0";
    private final CertdogSettingsRepository certdogSettingsRepository;
    private CertdogSettings settings;

    /**
     * Defaults to empty, so a missing property reaches run() and stops the process instead of
     * failing at injection.
     */
    @Value("${cmmasterpassword:}")
    private String masterPassword;
    //#endregion

    //#region Core
    public SettingsService(CertdogSettingsRepository certdogSettingsRepository) {
        this.certdogSettingsRepository = certdogSettingsRepository;
    }
    //#endregion

    //#region Encryption
    public String encryptData(byte[] clearData) {
        return CryptoUtils.encryptDataWithAesKey(clearData, getClearEncryptionKey());
    }

    public byte[] decryptData(String encryptedData) {
        return CryptoUtils.decryptDataWithAesKey(encryptedData, getClearEncryptionKey());
    }

    /**
     * The key is decrypted again on every encrypt or decrypt call and is never cached. Version 2
     * or later reads the IV after the salt.
     */
    private SecretKey getClearEncryptionKey() {
        // Decrypt the encryption key for the db data using the master key
        boolean useNewVersion = getSettings().getEncryptionKeyVersion() >= CertdogSettings.ENCRYPTION_KEY_VERSION_2;

        String encryptedKey = getSettings().getEncryptionKeyUnderMaster();
        return new SecretKeySpec(CryptoUtils.decryptDataWithPassword(encryptedKey, masterPassword, useNewVersion), "AES");
    }
    //#endregion

    //#region Database Get

    private CertdogSettings getSettings() {
        // Loaded once and cached for the life of the service, so later database changes to the
        // settings are not seen.
        if (settings == null) {
            // Get settings from the database
            settings = certdogSettingsRepository.findByVersion(SETTINGS_VERSION);
            if (settings == null) {
                throw new RuntimeException("No Certdog settings found in database, please ensure the API has been started and initialized first");
            }
        }

        return settings;
    }
    //#endregion

    //#region EIC

    public void run(String... args) {
        try {
            // Check for a master password in the environment variable
            if (masterPassword == null || masterPassword.isEmpty()) {
                throw new RuntimeException("No master password provided, please pass the password in the 'cmmasterpassword' environment variable");
            }

            // If the password starts with "file:", we are to fetch the password from the given file
            if (masterPassword.startsWith("file:")) {
                // The file path follows the prefix
                String filePath = masterPassword.substring(5);
                String masterPasswordFileData;

                try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
                    // Read the master password from the first line of the file
                    masterPasswordFileData = reader.readLine();
                } catch (Exception e) {
                    throw new RuntimeException("Error reading master password from file: " + e.getMessage(), e);
                }

                if (masterPasswordFileData == null || masterPasswordFileData.isEmpty()) {
                    throw new RuntimeException("The file " + filePath + " did not contain a password. This file must contain the password on the first line");
                }
                // Replaces the field so that later key decryption uses the file contents, not the
                // "file:" value.
                masterPassword = masterPasswordFileData;
            }
        } catch (Exception e) {
            System.out.println("Misario Certdog SCEP failed to start: " + e.getMessage());
            KLogger.Write("Misario Certdog SCEP failed to start: " + e.getMessage(), KLogger.LOG_LEVEL_FATAL);
            // Any failure exits the JVM with status 1 instead of running without a usable
            // password.
            System.exit(1);
        }
    }
    //#endregion
}
