/*
 * Tests the static checks in SupportedAlgorithms against lists of configured names. A combined
 * signature OID such as sha256WithRSA needs both its key family and its digest to be enabled,
 * whatever the separate digest OID says; a bare rsaEncryption signature is judged by the digest
 * OID. Encryption names may be a whole family ("AES") or a single member ("AES-256"), but turning
 * a name into an OID needs a member.
 */
package com.misario.pki.certdogscep.message.pkimessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misario.pki.certdogscep.exception.ServerException;

import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.jupiter.api.Test;

class SupportedAlgorithmsTest
{
    static boolean signature(List<String> signing, List<String> digests, ASN1ObjectIdentifier signature, ASN1ObjectIdentifier digest)
    {
        return SupportedAlgorithms.isSignatureAlgorithmSupported(signing, digests, new AlgorithmIdentifier(signature), new AlgorithmIdentifier(digest));
    }

    static boolean encryption(List<String> supported, ASN1ObjectIdentifier algorithm)
    {
        return SupportedAlgorithms.isEncryptionAlgorithmSupported(supported, new AlgorithmIdentifier(algorithm));
    }

    @Test
    void combinedSignatureNeedsBothHalvesEnabled()
    {
        // Passes although the separate digest is SHA-1: the combined OID decides, and its SHA-256
        // half falls in SHA2.
        assertTrue(signature(List.of("RSA"), List.of("SHA2"), PKCSObjectIdentifiers.sha256WithRSAEncryption, OIWObjectIdentifiers.idSHA1));
        // A member name such as SHA3-256 enables just that digest.
        assertTrue(signature(List.of("RSA"), List.of("SHA3-256"), NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_256, NISTObjectIdentifiers.id_sha3_256));
        // The SHA3 family does not cover SHA-256, so the combined OID fails on its digest half.
        assertFalse(signature(List.of("RSA"), List.of("SHA3"), PKCSObjectIdentifiers.sha256WithRSAEncryption, NISTObjectIdentifiers.id_sha256));
        // An empty list of signing algorithms refuses every signature.
        assertFalse(signature(List.of(), List.of("SHA2"), PKCSObjectIdentifiers.sha256WithRSAEncryption, NISTObjectIdentifiers.id_sha256));
        // The combined OID's SHA-1 half is outside SHA2, so it fails even though RSA is enabled.
        assertFalse(signature(List.of("RSA"), List.of("SHA2"), PKCSObjectIdentifiers.sha1WithRSAEncryption, OIWObjectIdentifiers.idSHA1));
    }

    @Test
    void bareSignatureIsJudgedByItsDigest()
    {
        assertTrue(signature(List.of("RSA"), List.of("SHA256"), PKCSObjectIdentifiers.rsaEncryption, NISTObjectIdentifiers.id_sha256));
        // Only SHA256 is listed, so the same bare RSA signature with SHA-512 is refused.
        assertFalse(signature(List.of("RSA"), List.of("SHA256"), PKCSObjectIdentifiers.rsaEncryption, NISTObjectIdentifiers.id_sha512));
        assertFalse(signature(List.of("RSA"), List.of("SHA2"), PKCSObjectIdentifiers.rsaEncryption, OIWObjectIdentifiers.idSHA1));
        // The bare signature is RSA, which is not enabled when only DSA is listed, whatever the
        // digest.
        assertFalse(signature(List.of("DSA"), List.of("SHA2"), PKCSObjectIdentifiers.rsaEncryption, NISTObjectIdentifiers.id_sha256));
    }

    @Test
    void encryptionFamiliesAndMembers()
    {
        // The family name AES admits every key size, here 192.
        assertTrue(encryption(List.of("AES"), NISTObjectIdentifiers.id_aes192_CBC));
        assertTrue(encryption(List.of("AES-256"), NISTObjectIdentifiers.id_aes256_CBC));
        // A member name admits only its own key size: AES-256 does not admit AES-128.
        assertFalse(encryption(List.of("AES-256"), NISTObjectIdentifiers.id_aes128_CBC));
        assertFalse(encryption(List.of("AES", "DES3"), PKCSObjectIdentifiers.des_EDE3_CBC));
        assertEquals(NISTObjectIdentifiers.id_aes128_CBC, SupportedAlgorithms.getEncryptionOidFromName("AES-128"));
        // A family name has no single OID, so the lookup throws instead of picking a key size.
        assertThrows(ServerException.class, () -> SupportedAlgorithms.getEncryptionOidFromName("AES"));
    }
}
