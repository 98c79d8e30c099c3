/*
 * Unit tests of ClientPkiMessageParser without Spring, against one ScepConfig built in @BeforeAll
 * that has an RA key pair, allows only RSA, SHA2 and AES, and enforces key usage and the match
 * between signer certificate and CSR. Messages are built by ScepClient and parsed; faults come
 * back as failInfo on the parsed message, with its transaction ID still read so a failure reply
 * can be addressed, while a message lacking a transaction ID throws instead.
 */
package com.misario.pki.certdogscep.message.pkimessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misario.pki.certdogscep.ScepClient;
import com.misario.pki.certdogscep.model.mapped.ScepConfig;

import java.security.KeyPair;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientPkiMessageParserTest
{
    static ScepClient ra;
    static ScepConfig issuer = new ScepConfig();
    static ScepClient device;

    @BeforeAll
    static void issuer() throws Exception
    {
        // The RA certificate allows both signing and key encipherment, so devices can encrypt
        // their requests to it.
        ra = new ScepClient("RA", KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
        device = new ScepClient("device", null);
        issuer.setId("config-1");
        issuer.setRaCert(ra.cert);
        issuer.setRaKey(ra.keys.getPrivate());
        issuer.setSupportedSigningAlgorithms(List.of("RSA"));
        issuer.setSupportedDigestAlgorithms(List.of("SHA2"));
        issuer.setSupportedEncryptionAlgorithms(List.of("AES"));
        issuer.setEnforceCorrectKeyUsage(true);
        issuer.setEnforceMatchingCertAndP10(true);
    }

    static ClientPkiMessage parse(byte[] message) throws Exception
    {
        return new ClientPkiMessageParser(issuer).parse(new CMSSignedData(message));
    }

    static void assertFailure(PkiFailInfo failInfo, ScepClient sender, String type, byte[] content) throws Exception
    {
        ClientPkiMessage message = parse(sender.message(type, content, ra.cert));
        assertEquals(failInfo, message.getFailInfo(), message.getFailInfoText());
        // The transaction ID must be read even on failure, since the CertRep carrying the failInfo
        // has to echo it.
        assertEquals(sender.transactionId, message.getTransactionId());
    }

    @Test
    void decodesPkcsReqAndLeavesCertRepToTheService() throws Exception
    {
        ClientPkiMessage pkcsReq = parse(device.message(MessageType.PKCSReq, device.csr("device", "password"), ra.cert));
        assertTrue(pkcsReq.isValid());
        assertEquals(MessageType.PKCSReq, pkcsReq.getMessageType());
        assertEquals(device.cert, pkcsReq.getSender());
        assertEquals("password", ((PkcsRenewalRequest) pkcsReq.getRequest()).getChallengePassword());
        // A CSR made without a password gives a null challenge password, not an empty one.
        assertNull(((PkcsRenewalRequest) parse(device.message(MessageType.PKCSReq, device.csr("device", null), ra.cert)).getRequest()).getChallengePassword());

        // A CertRep with empty content still parses as valid; the parser does not judge it.
        ClientPkiMessage certRep = parse(device.message(MessageType.CertRep, new byte[0], ra.cert));
        assertEquals(MessageType.CertRep, certRep.getMessageType());
        assertTrue(certRep.isValid());
    }

    @Test
    void messageWithoutTransactionIdIsUnanswerable() throws Exception
    {
        ScepClient noTransaction = new ScepClient(device.keys, device.cert);
        noTransaction.transactionId = null;
        byte[] message = noTransaction.message(MessageType.PKCSReq, device.csr("device", null), ra.cert);
        // With no transaction ID no reply can be addressed, so the parser throws rather than
        // setting a failInfo.
        assertThrows(ClientPkiMessageParser.UnrespondablePkiMessageException.class, () -> parse(message));
    }

    @Test
    void faultsBecomeFailInfo() throws Exception
    {
        byte[] csr = device.csr("device", null);
        // "99" is no known message type and null is a missing one; "19" is PKCSReq, here with
        // content that is not a CSR.
        assertFailure(PkiFailInfo.badRequest, device, "99", csr);
        assertFailure(PkiFailInfo.badRequest, device, null, csr);
        assertFailure(PkiFailInfo.badRequest, device, "19", "not a CSR".getBytes());

        ScepClient sha1 = new ScepClient(device.keys, device.cert);
        sha1.signatureAlgorithm = "SHA1withRSA";
        // SHA-1 is outside the allowed SHA2 digests, so the signature algorithm is refused with
        // badAlg.
        assertFailure(PkiFailInfo.badAlg, sha1, "19", csr);

        ScepClient des = new ScepClient(device.keys, device.cert);
        // Triple-DES content encryption is outside the allowed AES, so it is also badAlg.
        des.encryption = PKCSObjectIdentifiers.des_EDE3_CBC;
        assertFailure(PkiFailInfo.badAlg, des, "19", csr);

        ScepClient other = new ScepClient("other", null);
        // The certificate carries one key while the signature is made with another, so the
        // signature fails to verify against the certificate: badMessageCheck.
        ScepClient forged = new ScepClient(new KeyPair(other.keys.getPublic(), device.keys.getPrivate()), other.cert);
        assertFailure(PkiFailInfo.badMessageCheck, forged, "19", csr);

        // Encrypted to a certificate that is not the RA's, the envelope cannot be opened with the
        // RA key, which also gives badMessageCheck.
        ClientPkiMessage toOtherRa = parse(device.message(MessageType.PKCSReq, csr, other.cert));
        assertEquals(PkiFailInfo.badMessageCheck, toOtherRa.getFailInfo());

        // The signer certificate has only keyEncipherment, and with enforceCorrectKeyUsage a
        // signer without digitalSignature is refused.
        ScepClient noSigning = new ScepClient("no-signing", KeyUsage.keyEncipherment);
        assertFailure(PkiFailInfo.badRequest, noSigning, "19", noSigning.csr("device", null));

        // The CSR is for another key pair than the signer certificate, which
        // enforceMatchingCertAndP10 refuses.
        assertFailure(PkiFailInfo.badRequest, device, "19", other.csr("device", null));
    }
}
