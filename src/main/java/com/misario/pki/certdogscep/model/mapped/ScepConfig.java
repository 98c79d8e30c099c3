/*
 * Holds one SCEP service configuration as a mutable Spring Data MongoDB document, stored in the
 * collection named by DbCollections.SCEP_CONFIGS. It has no logic of its own. Lombok generates a
 * getter and setter for every field, and equals and hashCode over all fields, so two configs are
 * equal only when every flag, chain, key and algorithm list matches.
 */
package com.misario.pki.certdogscep.model.mapped;

import com.misario.pki.certdogscep.model.DbCollections;

import java.security.PrivateKey;
import java.time.Instant;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.bouncycastle.cert.X509CertificateHolder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = DbCollections.SCEP_CONFIGS)
@Getter
@Setter
@EqualsAndHashCode
public class ScepConfig {
    /**
     * Mapped to the MongoDB _id, which Spring Data generates on insert when this is null.
     */
    @Id
    private String id;
    private Instant updatedAt;
    private boolean serviceEnabled;
    private boolean enforcePostPkiOperation;
    private boolean enforceCorrectKeyUsage;
    private boolean respectKeyUsage;
    private boolean enforceMatchingCertAndP10;
    private boolean enforceCorrectContentType;
    private boolean useGlobalSharedSecret;
    private boolean useLongLifeSharedSecret;
    private boolean allowUnauthorisedRequests;
    private boolean allowAuthViaCerts;
    private boolean allowIssueWithTrustedCerts;
    private boolean allowIssueWithPastCerts;
    private String baseUrl;
    private String certdogApiUrl;
    private String certdogAuthToken;
    private String name;
    private String alias;
    private String certIssuerId;
    private String raIssuerId;
    private String raCsrGenId;
    private String teamId;
    private String userId;
    private String tokenId;
    private String workflowId;
    private int tokenLifetime;
    private boolean bypassIssuerCheck;
    /**
     * The generated equals treats a null list and an empty list as different.
     */
    private List<X509CertificateHolder> raChain;
    private String raDn;
    private String raCertId;
    private X509CertificateHolder raCert;
    private PrivateKey raKey;
    private String signatureAlgorithm;
    private List<X509CertificateHolder> certIssuerChain;
    private X509CertificateHolder nextCaCert;
    private boolean autoRenew;
    private int renewPercentBeforeExpiry;
    private String globalSharedSecret;
    private String additionalCertInfo;
    /**
     * Boxed, unlike the int fields, so maxPollCount and minPollInterval can be null when unset
     * instead of defaulting to zero.
     */
    private Integer maxPollCount;
    private Integer minPollInterval;
    private List<String> supportedSigningAlgorithms;
    private List<String> supportedDigestAlgorithms;
    private List<String> supportedEncryptionAlgorithms;
    private String encryptionAlgorithm;
    private String kekEncryptionAlgorithm;

}
