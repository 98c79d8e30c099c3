/*
 * Tests ServerPkiMessageGenerator's builder and its encryption choice. build() requires an issuer,
 * an initiator and a status; SUCCESS requires a valid initiator and at least one certificate;
 * FAILURE cannot be requested directly; and an invalid initiator forces FAILURE with its own
 * failInfo. With respectKeyUsage on, a SUCCESS for a device whose certificate forbids key
 * encipherment cannot be generated unless a challenge password is supplied, and the device then
 * opens the reply with that password.
 */
package com.misario.pki.certdogscep.message.pkimessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.misario.pki.certdogscep.ScepClient;
import com.misario.pki.certdogscep.exception.ServerException;
import com.misario.pki.certdogscep.model.mapped.ScepConfig;

import java.security.Security;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.Test;

class ServerPkiMessageGeneratorTest
{
    static ClientPkiMessage message(PkiFailInfo failInfo) throws Exception
    {
        // Wraps a CMS SignedData of one zero byte with no signers; the builder only reads the
        // failInfo, transaction ID and the 16-byte sender nonce set below.
        ClientPkiMessage message = new ClientPkiMessage(new CMSSignedDataGenerator().generate(new CMSProcessableByteArray(new byte[1]), true));
        message.setFailInfo(failInfo);
        message.setTransactionId("transaction");
        message.setSenderNonce(new byte[16]);
        return message;
    }

    static ServerPkiMessageGenerator.PkiServerMessageGeneratorBuilder builder()
    {
        return ServerPkiMessageGenerator.builder();
    }

    @Test
    void builderRules() throws Exception
    {
        ScepConfig issuer = new ScepConfig();
        ClientPkiMessage valid = message(null);
        ClientPkiMessage invalid = message(PkiFailInfo.badAlg);
        ScepClient device = new ScepClient("device", null);

        assertThrows(IllegalStateException.class, () -> builder().initiator(valid).pkiStatus(PkiStatus.PENDING).build());
        assertThrows(IllegalStateException.class, () -> builder().issuer(issuer).pkiStatus(PkiStatus.PENDING).build());
        assertThrows(IllegalStateException.class, () -> builder().issuer(issuer).initiator(valid).build());
        assertThrows(IllegalStateException.class, () -> builder().issuer(issuer).initiator(invalid).pkiStatus(PkiStatus.SUCCESS).certificates(device.cert).build());
        // An empty certificate store counts as no certificates, so SUCCESS is refused.
        assertThrows(IllegalStateException.class, () -> builder().issuer(issuer).initiator(valid).pkiStatus(PkiStatus.SUCCESS).certificates(new CollectionStore<>(List.of())).build());
        // FAILURE set explicitly with a valid initiator is refused; failure only follows from an
        // invalid initiator.
        assertThrows(IllegalStateException.class, () -> builder().issuer(issuer).initiator(valid).pkiStatus(PkiStatus.FAILURE).build());
        // PENDING needs no certificates, so this is the smallest builder call that succeeds.
        assertEquals(PkiStatus.PENDING, builder().issuer(issuer).initiator(valid).pkiStatus(PkiStatus.PENDING).build().getPkiStatus());

        // an invalid initiator makes a FAILURE with its failInfo, whatever was set before it
        ServerPkiMessageGenerator failure = builder().issuer(issuer).pkiStatus(PkiStatus.PENDING).initiator(invalid).build();
        assertEquals(PkiStatus.FAILURE, failure.getPkiStatus());
        assertEquals(PkiFailInfo.badAlg, failure.getFailInfo());
    }

    @Test
    void successEncryptedByPasswordWhereKeyUsageForbidsKeyEncipherment() throws Exception
    {
        Security.addProvider(new BouncyCastleProvider());
        ScepClient ra = new ScepClient("RA", null);
        ScepConfig issuer = new ScepConfig();
        issuer.setRaKey(ra.keys.getPrivate());
        issuer.setRaCert(ra.cert);
        issuer.setRaChain(List.of());
        // Content is encrypted with AES-128 and the key-encryption step uses AES-256.
        issuer.setEncryptionAlgorithm("AES-128");
        issuer.setKekEncryptionAlgorithm("AES-256");
        issuer.setSignatureAlgorithm("SHA256withRSA");
        issuer.setRespectKeyUsage(true);
        // The device certificate allows digitalSignature only, so its key may not be used to
        // encrypt the reply's content key.
        ScepClient device = new ScepClient("device", KeyUsage.digitalSignature);
        ClientPkiMessage request = message(null);
        request.setSender(device.cert);

        // Without a challenge password there is no allowed way to encrypt the reply to this
        // device, so generate throws ServerException.
        assertThrows(ServerException.class, () -> builder().issuer(issuer).initiator(request).pkiStatus(PkiStatus.SUCCESS).certificates(device.cert).build().generate());
        byte[] byPassword = builder().issuer(issuer).initiator(request).pkiStatus(PkiStatus.SUCCESS).certificates(device.cert)
                .challengePassword(() -> "secret").build().generate().getEncoded();
        // The device decrypts with the same password and finds its certificate as the first one in
        // the reply.
        assertEquals(device.cert, device.open(byPassword, "secret").certificates().getFirst());
    }
}
