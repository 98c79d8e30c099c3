/*
 * Maps the stored settings document: a version string, an encrypted key value and the key-version
 * number that tells readers which of the two version constants applies.
 */
package com.misario.pki.certdogscep.model.db;

import com.misario.pki.certdogscep.model.DbCollections;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.mongodb.core.mapping.Document;

@Getter
@Setter
@Document(collection = DbCollections.CERTDOG_SETTINGS)
public class CertdogSettings {
    public static int ENCRYPTION_KEY_VERSION_1 = 1;
    public static int ENCRYPTION_KEY_VERSION_2 = 2;

    private String version;
    private String encryptionKeyUnderMaster;
    /**
     * Defaults to ENCRYPTION_KEY_VERSION_1 when a document is stored without one.
     */
    private int encryptionKeyVersion = ENCRYPTION_KEY_VERSION_1;

}
