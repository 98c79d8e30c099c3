/*
 * Maps one SCEP service configuration in the scepconfigs collection. It groups switches for
 * request checks, authentication options, connection and issuer identifiers, registration
 * authority material, renewal settings, polling limits and supported algorithm lists. Unique
 * indexes on name and alias stop two configurations from sharing either value. The auth token, RA
 * key and global shared secret sit in fields prefixed encrypted.
 */
package com.misario.pki.certdogscep.model.db;

import java.time.Instant;
import java.util.List;

import com.misario.pki.certdogscep.model.DbCollections;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Getter
@Setter
@Document(collection = DbCollections.SCEP_CONFIGS)
public class ScepConfigDb {

    @Id
    private String id;
    private Instant updatedAt;

    // General settings
    private boolean serviceEnabled;
    private boolean enforcePostPkiOperation;
    private boolean enforceCorrectKeyUsage;
    private boolean respectKeyUsage;
    private boolean enforceMatchingCertAndP10;
    private boolean enforceCorrectContentType;

    // Authentication settings
    private boolean useGlobalSharedSecret;
    private boolean useLongLifeSharedSecret;
    private boolean allowUnauthorisedRequests;
    private boolean allowAuthViaCerts;
    private boolean allowIssueWithTrustedCerts;
    private boolean allowIssueWithPastCerts;

    // Certdog configuration settings
    private String baseUrl;
    private String certdogApiUrl;
    private String encryptedCertdogAuthToken;
    /**
     * Unique index: saving a second config with the same name fails, and since documents lacking
     * the field index as null, only one may omit it.
     */
    @Indexed(unique = true)
    private String name;
    @Indexed(unique = true)
    private String alias;
    private String certIssuerId;
    private String raIssuerId;
    private String raCsrGenId;
    private String teamId;
    private String userId;
    private String tokenId;
    private String workflowId;
    /**
     * Plain int, so a document stored without it reads back as 0.
     */
    private int tokenLifetime;
    private boolean bypassIssuerCheck;
    private List<String> raChain;
    private String raDn;
    private String raCertId;
    private String raCert;
    private String encryptedRaKey;
    private String signatureAlgorithm;
    private List<String> certIssuerChain;
    private String nextCaCert;
    private boolean autoRenew;
    private int renewPercentBeforeExpiry;
    private String encryptedGlobalSharedSecret;

    private String additionalCertInfo;
    /**
     * Boxed Integer, unlike the int fields, so a missing value reads back as null rather than 0.
     */
    private Integer maxPollCount;
    private Integer minPollInterval;

    private List<String> supportedSigningAlgorithms;
    private List<String> supportedDigestAlgorithms;
    private List<String> supportedEncryptionAlgorithms;
    private String encryptionAlgorithm;
    private String kekEncryptionAlgorithm;

}
