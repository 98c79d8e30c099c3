/*
 * Static helpers that move X.509 certificates and private keys between PEM, Base64 and the Bouncy
 * Castle and JCA forms, plus SHA-256 hashing for certificate fingerprints and for arbitrary bytes.
 * Errors from the underlying libraries are rethrown as ServerException, while the Base64
 * certificate and key helpers pass a null input straight through as null. Fingerprints and hashes
 * share one format, Base64 of a 32-byte digest, so stored values can be compared as plain strings.
 */
package com.misario.pki.certdogscep.util;

import com.misario.pki.certdogscep.exception.ServerException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import lombok.NonNull;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

public class CertUtils {
    //#region Conversion
    public static @NonNull X509CertificateHolder x509FromPem(@NonNull String pem) {
        try (PEMParser reader = new PEMParser(new StringReader(pem))) {
            // readObject returns whatever the first PEM block parses to, and the cast assumes a
            // certificate block. A key or request block fails with ClassCastException, and input
            // with no block at all yields null.
            X509CertificateHolder cert = (X509CertificateHolder) reader.readObject();

            if (cert == null) {
                throw new ServerException("Unable to convert PEM to X509 certificate (PEM may be empty)");
            } else {
                return cert;
            }

        } catch (IOException e) {
            throw new ServerException("Unable to convert PEM to X509 certificate", e);
        }
    }

    public static @NonNull Collection<X509CertificateHolder> x509FromPem(@NonNull Collection<String> pem) {
        // Converts each entry in order, and the first bad entry aborts the whole call.
        // Stream.toList gives an unmodifiable list.
        return pem.stream().map(CertUtils::x509FromPem).toList();
    }

    public static @NonNull String pemFromX509(@NonNull X509CertificateHolder cert) {
        try (StringWriter stringWriter = new StringWriter()) {
            try (JcaPEMWriter writer = new JcaPEMWriter(stringWriter)) {
                writer.writeObject(cert);
            } catch (IOException e) {
                throw new ServerException("Unable to encode X509 as PEM", e);
            }

            // The buffer is read only after the inner try has closed the JcaPEMWriter, because
            // that close flushes its buffered output into the StringWriter; reading earlier could
            // return partial text.
            return stringWriter.toString();
        } catch (IOException e) {
            throw new ServerException("Unable to encode X509 as PEM (string writer may be improperly used)", e);
        }
    }

    public static @NonNull Collection<String> pemFromX509(@NonNull Collection<X509CertificateHolder> certs) {
        return certs.stream().map(CertUtils::pemFromX509).toList();
    }

    /**
     * Strips only the first BEGIN marker and the first END marker, then all whitespace. For
     * example, a certificate PEM with body lines 'MIIB' and 'AB==' becomes 'MIIBAB=='. With
     * several blocks, the later markers stay in the output.
     */
    public static @NonNull String pemToBase64(@NonNull String pem) {
        return pem
                .replaceFirst("-----BEGIN[A-Z ]+-----", "")
                .replaceFirst("-----END[A-Z ]+-----", "")
                .replaceAll("\\s+", "");
    }

    /**
     * An empty list makes certs.get(0) throw IndexOutOfBoundsException.
     */
    public static @NonNull X509CertificateHolder getCertdogLeafCert(@NonNull List<X509CertificateHolder> certs) {
        // The leaf certificate is the first in the list

        return certs.get(0);
    }
    //#endregion

    //#region Misc

    public static boolean isSelfSigned(@NonNull X509CertificateHolder cert) throws OperatorCreationException, CertException {
        // Check if the issuer and subject are the same (self-signed certs are signed by themselves)
        if (!cert.getSubject().equals(cert.getIssuer())) {
            // A subject that differs from the issuer rules out self-signing before any signature
            // work is done.
            return false;
        }

        // Verify that the signature is valid using its own public key
        ContentVerifierProvider verifierProvider = new JcaContentVerifierProviderBuilder()
                .build(cert.getSubjectPublicKeyInfo());

        try {
            // Verification uses the certificate's own public key, so true needs both the name
            // match and a valid signature.
            return cert.isSignatureValid(verifierProvider);
        } catch (CertException e) {
            return false; // Return false if the signature is not valid
        }
    }
    //#endregion

    //#region Fingerprint handling

    public static @NonNull String getFingerprint(@NonNull X509CertificateHolder cert) {
        // SHA-256 fingerprint of the encoded certificate, Base64 encoded
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Will never hit this one
            throw new RuntimeException(e);
        }

        byte[] hash;
        try {
            // The digest covers the full DER encoding, signature included, so any different
            // certificate bytes give a different fingerprint.
            hash = digest.digest(cert.getEncoded());
        } catch (IOException e) {
            throw new ServerException("Could not encode certificate to compute fingerprint", e);
        }

        // The 32 digest bytes encode to a 44-character Base64 string that ends in one '='.
        return Base64.getEncoder().encodeToString(hash);
    }

    public static boolean verifyFingerprint(@NonNull X509CertificateHolder cert, @NonNull String expectedFingerprint) {
        String actualFingerprint = getFingerprint(cert);
        // This is an exact, case-sensitive string comparison, so the expected value must be in the
        // same Base64 form that getFingerprint produces.
        return actualFingerprint.equals(expectedFingerprint);
    }

    //#endregion

    //#region Other handling
    public static String getHash(byte[] input) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Will never hit this one
            throw new RuntimeException(e);
        }

        // This uses the same digest and encoding as getFingerprint but over raw bytes, so the
        // result for a text input depends on the charset used to turn it into bytes.
        byte[] hash = digest.digest(input);

        return Base64.getEncoder().encodeToString(hash);
    }


    public static X509Certificate x509(X509CertificateHolder cert) {
        try {
            // Converts through the JCA certificate factory to give a standard java.security
            // X509Certificate.
            return new JcaX509CertificateConverter().getCertificate(cert);
        } catch (CertificateException e) {
            throw new ServerException("Could not convert X509CertificateHolder to X509Certificate", e);
        }
    }

    public static X509CertificateHolder certFromBase64(String base64) {
        if (base64 == null) {
            return null;
        }

        try {
            // Expects Base64 of DER certificate bytes. Malformed Base64 raises the decoder's
            // IllegalArgumentException, which passes through unwrapped, while DER that cannot be
            // parsed becomes ServerException.
            return new X509CertificateHolder(Base64.getDecoder().decode(base64));
        } catch (IOException e) {
            throw new ServerException("Cannot decode certificate from base64 string", e);
        }
    }

    public static String certToBase64(X509CertificateHolder cert) {
        if (cert == null) {
            return null;
        }

        try {
            // Produces DER in standard Base64, the form that certFromBase64 reads back.
            return Base64.getEncoder().encodeToString(cert.getEncoded());
        } catch (IOException e) {
            throw new ServerException("Cannot encode certificate to base64 string", e);
        }
    }

    public static PrivateKey decodePrivateKey(byte[] key) {
        if (key == null) {
            return null;
        }

        // The input is Base64 text held as bytes; it is decoded here and then parsed as a PKCS#8
        // PrivateKeyInfo structure.
        PrivateKeyInfo pki = PrivateKeyInfo.getInstance(Base64.getDecoder().decode(key));

        // Convert bytes back to PrivateKey
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        try {
            // The converter picks the key algorithm from the algorithm identifier inside the
            // PrivateKeyInfo.
            return converter.getPrivateKey(pki);
        } catch (PEMException e) {
            throw new ServerException("Could not decode and decrypt private key", e);
        }
    }

    public static byte[] encodePrivateKey(PrivateKey privateKey) {
        if (privateKey == null) {
            return null;
        }

        // getEncoded returns null when the key has no encoded form, and that case becomes
        // ServerException. Otherwise the bytes are returned as they are, without Base64 encoding.
        byte[] encodedKey = privateKey.getEncoded();
        if (encodedKey == null) {
            throw new ServerException("Could not encode and encrypt private key for config");
        } else {
            return encodedKey;
        }
    }
    //#endregion
}
