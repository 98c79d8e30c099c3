/*
 * Maps configured algorithm names to Bouncy Castle object identifiers and decides whether a
 * message's signature and encryption algorithms are allowed by lists of configured names. Digest
 * and encryption names may be a whole family, such as "SHA2" or "AES", or a single member, and the
 * family tables are flattened at class load into name-to-OID maps for single-member lookup. A
 * signature passes either as a bare RSA key OID with a separate digest, or as a combined OID that
 * two tables split into key algorithm and digest, both then checked. Each check rebuilds the
 * accepted OID sets from the lists it is given.
 */
package com.misario.pki.certdogscep.message.pkimessage;

import com.misario.pki.certdogscep.exception.ServerException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SupportedAlgorithms {

    /**
     * Only the exact name "RSA" is recognised; acceptedSigIds matches configured names against
     * these keys case-sensitively.
     */
    public static final Map<String, ASN1ObjectIdentifier> ACCEPTED_SIGNATURE_ALGORITHMS = Map.ofEntries(
            Map.entry("RSA", PKCSObjectIdentifiers.rsaEncryption)
    );

    /**
     * Outer keys are family names and inner keys are member names, so configuring "SHA2" enables
     * all six SHA-2 digests at once.
     */
    public static final Map<String, Map<String, ASN1ObjectIdentifier>> ACCEPTED_DIGEST_FAMILIES = Map.ofEntries(
            Map.entry("SHA2", Map.ofEntries(
                    Map.entry("SHA224", NISTObjectIdentifiers.id_sha224),
                    Map.entry("SHA256", NISTObjectIdentifiers.id_sha256),
                    Map.entry("SHA384", NISTObjectIdentifiers.id_sha384),
                    Map.entry("SHA512", NISTObjectIdentifiers.id_sha512),
                    Map.entry("SHA512-224", NISTObjectIdentifiers.id_sha512_224),
                    Map.entry("SHA512-256", NISTObjectIdentifiers.id_sha512_256))),

            Map.entry("SHA3", Map.ofEntries(
                    Map.entry("SHA3-224", NISTObjectIdentifiers.id_sha3_224),
                    Map.entry("SHA3-256", NISTObjectIdentifiers.id_sha3_256),
                    Map.entry("SHA3-384", NISTObjectIdentifiers.id_sha3_384),
                    Map.entry("SHA3-512", NISTObjectIdentifiers.id_sha3_512))));

    /**
     * Must stay declared after ACCEPTED_DIGEST_FAMILIES: static fields initialise in textual
     * order, and the families map would still be null here otherwise.
     */
    public static final Map<String, ASN1ObjectIdentifier> ACCEPTED_DIGEST_MAP = flattenFamilyMap(ACCEPTED_DIGEST_FAMILIES);

    /**
     * Only the CBC variants of AES are listed, so an AES OID for any other mode is never accepted.
     */
    public static final Map<String, Map<String, ASN1ObjectIdentifier>> ACCEPTED_ENCRYPTION_FAMILIES = Map.ofEntries(
            Map.entry("AES", Map.ofEntries(
                    Map.entry("AES-128", NISTObjectIdentifiers.id_aes128_CBC),
                    Map.entry("AES-192", NISTObjectIdentifiers.id_aes192_CBC),
                    Map.entry("AES-256", NISTObjectIdentifiers.id_aes256_CBC)
            )));


    /**
     * Same ordering rule as the digest map: it must follow ACCEPTED_ENCRYPTION_FAMILIES.
     */
    public static final Map<String, ASN1ObjectIdentifier> ACCEPTED_ENCRYPTION_MAP = flattenFamilyMap(ACCEPTED_ENCRYPTION_FAMILIES);

    /**
     * Collectors.toMap throws IllegalStateException on a duplicate key, so a member name appearing
     * in two families would make class initialisation fail.
     */
    private static Map<String, ASN1ObjectIdentifier> flattenFamilyMap(Map<String, Map<String, ASN1ObjectIdentifier>> families){
        return families
                .values()
                .stream()
                .flatMap(m -> m.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }


    /**
     * Gives the key algorithm inside each combined RSA signature OID; it must hold the same keys
     * as COMBINED_SIGNATURE_TO_DIGEST_MAP, because an OID missing from either table is rejected.
     */
    public static final Map<ASN1ObjectIdentifier, ASN1ObjectIdentifier> COMBINED_SIGNATURE_TO_ENC_MAP = Map.ofEntries(

            Map.entry(PKCSObjectIdentifiers.sha224WithRSAEncryption, PKCSObjectIdentifiers.rsaEncryption),
            Map.entry(PKCSObjectIdentifiers.sha256WithRSAEncryption, PKCSObjectIdentifiers.rsaEncryption),
            Map.entry(PKCSObjectIdentifiers.sha384WithRSAEncryption, PKCSObjectIdentifiers.rsaEncryption),
            Map.entry(PKCSObjectIdentifiers.sha512WithRSAEncryption, PKCSObjectIdentifiers.rsaEncryption),
            Map.entry(PKCSObjectIdentifiers.sha512_224WithRSAEncryption, PKCSObjectIdentifiers.rsaEncryption),
            Map.entry(PKCSObjectIdentifiers.sha512_256WithRSAEncryption, PKCSObjectIdentifiers.rsaEncryption),

            // SHA3 RSA
            Map.entry(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_224, PKCSObjectIdentifiers.rsaEncryption),
            Map.entry(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_256, PKCSObjectIdentifiers.rsaEncryption),
            Map.entry(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_384, PKCSObjectIdentifiers.rsaEncryption),
            Map.entry(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_512, PKCSObjectIdentifiers.rsaEncryption));

    /**
     * Gives the digest inside each combined signature OID, checked against the configured digest
     * names.
     */
    public static final Map<ASN1ObjectIdentifier, ASN1ObjectIdentifier> COMBINED_SIGNATURE_TO_DIGEST_MAP = Map.ofEntries(
            Map.entry(PKCSObjectIdentifiers.sha224WithRSAEncryption, NISTObjectIdentifiers.id_sha224),
            Map.entry(PKCSObjectIdentifiers.sha256WithRSAEncryption, NISTObjectIdentifiers.id_sha256),
            Map.entry(PKCSObjectIdentifiers.sha384WithRSAEncryption, NISTObjectIdentifiers.id_sha384),
            Map.entry(PKCSObjectIdentifiers.sha512WithRSAEncryption, NISTObjectIdentifiers.id_sha512),
            Map.entry(PKCSObjectIdentifiers.sha512_224WithRSAEncryption, NISTObjectIdentifiers.id_sha512_224),
            Map.entry(PKCSObjectIdentifiers.sha512_256WithRSAEncryption, NISTObjectIdentifiers.id_sha512_256),

            // SHA3 RSA
            Map.entry(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_224, NISTObjectIdentifiers.id_sha3_224),
            Map.entry(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_256, NISTObjectIdentifiers.id_sha3_256),
            Map.entry(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_384, NISTObjectIdentifiers.id_sha3_384),
            Map.entry(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_512, NISTObjectIdentifiers.id_sha3_512));

    /**
     * Unknown names are ignored, so ["RSA", "DSA"] yields {rsaEncryption}, and an empty list
     * yields an empty set that matches nothing.
     */
    public static Collection<ASN1ObjectIdentifier> acceptedSigIds(List<String> acceptedSignatures) {
        return ACCEPTED_SIGNATURE_ALGORITHMS.entrySet()
                .stream()
                .filter(e -> acceptedSignatures.contains(e.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toSet());
    }

    /**
     * Each name is tried first as a family, then as a single digest, and unknown names add
     * nothing; ["SHA3", "SHA256"] gives the four SHA-3 OIDs plus id_sha256, five in all.
     */
    public static Collection<ASN1ObjectIdentifier> acceptedDigestIds(List<String> acceptedDigests) {
        return acceptedDigests.stream().map(alg -> {
            if (ACCEPTED_DIGEST_FAMILIES.containsKey(alg))
            {
                return ACCEPTED_DIGEST_FAMILIES.get(alg).values();
            }
            if (ACCEPTED_DIGEST_MAP.containsKey(alg))
            {
                return Set.of(ACCEPTED_DIGEST_MAP.get(alg));
            }
            return Collections.<ASN1ObjectIdentifier>emptySet();
        }).flatMap(Collection::stream).collect(Collectors.toSet());
    }

    /**
     * digestAlgorithm is read only on the bare-key path, so it is not touched when a combined
     * signature OID is passed.
     */
    public static boolean isSignatureAlgorithmSupported(
            @NonNull List<String> supportedSigningAlgorithms,
            @NonNull List<String> supportedDigestAlgorithms,
            @NonNull AlgorithmIdentifier signatureAlgorithm,
            AlgorithmIdentifier digestAlgorithm) {

        // A bare key OID such as rsaEncryption carries no digest, so the separately supplied
        // digest decides the result.
        if (acceptedSigIds(supportedSigningAlgorithms).contains(signatureAlgorithm.getAlgorithm())) {
            // Signature is supported independently of digest algorithm

            return acceptedDigestIds(supportedDigestAlgorithms).contains(digestAlgorithm.getAlgorithm());
        }

        // Example: sha256WithRSAEncryption splits into rsaEncryption and id_sha256, and it passes
        // when the lists contain "RSA" and either "SHA2" or "SHA256".
        var sigId = COMBINED_SIGNATURE_TO_ENC_MAP.get(signatureAlgorithm.getAlgorithm());
        var digestId = COMBINED_SIGNATURE_TO_DIGEST_MAP.get(signatureAlgorithm.getAlgorithm());
        // OIDs absent from the combined tables, which covers every non-RSA signature, are rejected
        // here.
        if (sigId == null || digestId == null) {
            return false;
        }

        if (!acceptedSigIds(supportedSigningAlgorithms).contains(sigId)) {
            return false;
        }

        return acceptedDigestIds(supportedDigestAlgorithms).contains(digestId);
    }

    /**
     * Resolved the same way as digests: ["AES"] gives all three CBC OIDs, while ["AES-128", "DES"]
     * gives only id_aes128_CBC.
     */
    public static Collection<ASN1ObjectIdentifier> acceptedEncryptionIds(List<String> acceptedEncryptions) {
        return acceptedEncryptions.stream().map(alg -> {
            if (ACCEPTED_ENCRYPTION_FAMILIES.containsKey(alg))
            {
                return ACCEPTED_ENCRYPTION_FAMILIES.get(alg).values();
            }
            if (ACCEPTED_ENCRYPTION_MAP.containsKey(alg))
            {
                return Set.of(ACCEPTED_ENCRYPTION_MAP.get(alg));
            }
            return Collections.<ASN1ObjectIdentifier>emptySet();
        }).flatMap(Collection::stream).collect(Collectors.toSet());
    }

    /**
     * Only an exact OID match against the resolved set counts.
     */
    public static boolean isEncryptionAlgorithmSupported(@NonNull List<String> supportedEncryptionAlgorithms,
                                                         @NonNull AlgorithmIdentifier encryptionAlgorithm) {

        return acceptedEncryptionIds(supportedEncryptionAlgorithms)
                .contains(encryptionAlgorithm.getAlgorithm());
    }

    /**
     * Accepts single member names only, not family names: "AES-256" returns id_aes256_CBC, while
     * "AES" throws ServerException.
     */
    public static @NonNull ASN1ObjectIdentifier getEncryptionOidFromName(String name) {
        var oid = ACCEPTED_ENCRYPTION_MAP.get(name);
        if (oid == null) {
            throw new ServerException("Unable to find encryption algorithm with name " + name);
        }
        return oid;
    }
}
