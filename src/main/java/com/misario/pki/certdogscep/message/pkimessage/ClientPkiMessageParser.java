/*
 * Turns a client's signed CMS pkiMessage into a ClientPkiMessage for one issuer's configuration.
 * parse first pulls out what any reply needs: the signer certificate, the transactionID and the
 * senderNonce. If one is missing it throws UnrespondablePkiMessageException. It then runs check,
 * which validates the messageType, the signature algorithm, the signature and the key usage, calls
 * decrypt to open the pkcsPkiEnvelope with the RA key, and decodes the content into a PkiMessage.
 * A client fault found in check becomes failInfo fields on the message, while faults in the
 * server's own setup surface as PkiParseMessageException.
 */
package com.misario.pki.certdogscep.message.pkimessage;

import com.misario.pki.certdogscep.exception.ServerException;
import com.misario.pki.certdogscep.model.mapped.ScepConfig;
import com.misario.pki.certdogscep.util.CertUtils;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collection;

import lombok.NonNull;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Reads a client's pkiMessage for one issuer. A message that can't be answered throws; anything
 * else that is wrong is recorded as a failInfo on the returned message, so that it is answered
 * with a FAILURE CertRep.
 */
public class ClientPkiMessageParser
{
    /**
     * Supplies the allowed algorithm lists, the RA certificate and key, the two enforcement
     * switches and the id used for poll requests; it is only read here.
     */
    @NonNull
    private final ScepConfig issuer;

    public ClientPkiMessageParser(@NonNull ScepConfig issuer)
    {
        this.issuer = issuer;
    }

    /**
     * Everything before the try must succeed for a reply to be built, so its failures throw; after
     * that, client faults are recorded. A returned message therefore always has its sender,
     * transactionId and senderNonce set.
     */
    public ClientPkiMessage parse(@NonNull CMSSignedData signedData) throws PkiParseMessageException, UnrespondablePkiMessageException
    {
        ClientPkiMessage message = new ClientPkiMessage(signedData);

        // The reply is encrypted to the sender and echoes its transactionID and senderNonce
        SignerInformation signer = signedData.getSignerInfos().getSigners().stream().findFirst()
                .orElseThrow(() -> new UnrespondablePkiMessageException("The pkiMessage has no signer"));
        // Only certificates carried inside the message are searched, matched by the signer's
        // identifier; if several match, the first is used.
        Collection<X509CertificateHolder> senderCerts = signedData.getCertificates().getMatches(signer.getSID());
        if (senderCerts.isEmpty())
        {
            throw new UnrespondablePkiMessageException("The pkiMessage does not hold its signer's certificate");
        }
        message.setSender(senderCerts.iterator().next());

        AttributeTable attributes = signer.getSignedAttributes();
        ASN1Encodable transactionId = attributeValue(attributes, ScepObjectId.TRANSACTION_ID);
        ASN1Encodable senderNonce = attributeValue(attributes, ScepObjectId.SENDER_NONCE);
        // A missing attribute gives null, which fails instanceof as well, so absent and wrongly
        // typed values are refused alike; a transactionID sent as an OCTET STRING, for example,
        // throws here.
        if (!(transactionId instanceof ASN1String) || !(senderNonce instanceof ASN1OctetString))
        {
            throw new UnrespondablePkiMessageException("The pkiMessage lacks a transactionID or senderNonce");
        }
        message.setTransactionId(((ASN1String) transactionId).getString());
        message.setSenderNonce(((ASN1OctetString) senderNonce).getOctets());

        try
        {
            check(message, signer);
        }
        catch (InvalidMessageException e)
        {
            // Only InvalidMessageException is caught; PkiParseMessageException passes out of
            // parse, and fields check had already set, such as messageType, stay on the message.
            message.setFailInfo(e.failInfo);
            message.setFailInfoText(e.getMessage());
            message.setFailCause(e.getCause());
        }
        return message;
    }

    private void check(ClientPkiMessage message, SignerInformation signer) throws InvalidMessageException, PkiParseMessageException
    {
        // The attribute text is compared with each type's code written in decimal, so "19" selects
        // PKCSReq, while "019", an INTEGER encoding or a missing attribute (null) matches nothing
        // and gives badRequest.
        ASN1Encodable messageType = attributeValue(signer.getSignedAttributes(), ScepObjectId.MESSAGE_TYPE);
        message.setMessageType(Arrays.stream(MessageType.values())
                .filter(type -> messageType instanceof ASN1String s && s.getString().equals(Integer.toString(type.getValue())))
                .findFirst()
                .orElseThrow(() -> new InvalidMessageException(PkiFailInfo.badRequest, "Unknown messageType: " + messageType, null)));

        // Both the signature algorithm and its digest must be on the issuer's lists, or badAlg is
        // recorded before any signature work.
        if (!SupportedAlgorithms.isSignatureAlgorithmSupported(issuer.getSupportedSigningAlgorithms(), issuer.getSupportedDigestAlgorithms(),
                signer.toASN1Structure().getDigestEncryptionAlgorithm(), signer.getDigestAlgorithmID()))
        {
            throw new InvalidMessageException(PkiFailInfo.badAlg, "Signature algorithm " + signer.getEncryptionAlgOID() + " with digest " + signer.getDigestAlgOID() + " is not supported", null);
        }

        try
        {
            // The verifier uses the certificate carried in the message; a false result and a
            // CMSException both become badMessageCheck, but failing to build the verifier is the
            // server's fault and propagates.
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(message.getSender())))
            {
                throw new InvalidMessageException(PkiFailInfo.badMessageCheck, "The pkiMessage signature does not verify", null);
            }
        }
        catch (CMSException e)
        {
            throw new InvalidMessageException(PkiFailInfo.badMessageCheck, "The pkiMessage signature does not verify", e);
        }
        catch (OperatorCreationException | CertificateException e)
        {
            throw new PkiParseMessageException("Unable to build signature verifier", e);
        }

        // fromExtensions gives null when the certificate has no KeyUsage extension, so such a
        // certificate passes even with enforcement on; only a present extension lacking
        // digitalSignature is refused.
        KeyUsage keyUsage = KeyUsage.fromExtensions(message.getSender().getExtensions());
        if (issuer.isEnforceCorrectKeyUsage() && keyUsage != null && !keyUsage.hasUsages(KeyUsage.digitalSignature))
        {
            throw new InvalidMessageException(PkiFailInfo.badRequest, "The signer certificate's key usage does not allow digitalSignature", null);
        }

        // Only servers send these; ScepService refuses them
        if (message.getMessageType() == MessageType.CertRep || message.getMessageType() == MessageType.Reserved)
        {
            // The message returns with its messageType set but no request and no failInfo.
            return;
        }

        byte[] content = decrypt(message.getSourceMessage());
        try
        {
            message.setRequest(switch (message.getMessageType())
            {
                case PKCSReq, RenewalReq -> new PkcsRenewalRequest(new PKCS10CertificationRequest(content));
                case GetCert, GetCRL -> new CertCrlRequest(IssuerAndSerialNumber.getInstance(ASN1Primitive.fromByteArray(content)));
                default ->
                {
                    // CertPoll carries IssuerAndSubject; the pending request is found by transactionID
                    ASN1Sequence issuerAndSubject = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(content));
                    // Both names are decoded only to prove the content is a well-formed
                    // IssuerAndSubject, and the results are discarded; a sequence with fewer than
                    // two elements or with non-name elements throws a runtime error, caught below
                    // as badRequest.
                    X500Name.getInstance(issuerAndSubject.getObjectAt(0));
                    X500Name.getInstance(issuerAndSubject.getObjectAt(1));
                    yield new PollRequest(issuer.getId(), message.getTransactionId());
                }
            });
        }
        catch (IOException | RuntimeException e)
        {
            throw new InvalidMessageException(PkiFailInfo.badRequest, "The " + message.getMessageType() + " content does not decode", e);
        }

        // Only PKCSReq is held to this, and only when the issuer enables it: the CSR's public key
        // must equal the signer certificate's, and RenewalReq is never compared. The cast holds
        // because PKCSReq always yields a PkcsRenewalRequest above.
        if (issuer.isEnforceMatchingCertAndP10() && message.getMessageType() == MessageType.PKCSReq
                && !((PkcsRenewalRequest) message.getRequest()).request().getSubjectPublicKeyInfo().equals(message.getSender().getSubjectPublicKeyInfo()))
        {
            throw new InvalidMessageException(PkiFailInfo.badRequest, "The PKCS#10 public key does not match the signer certificate", null);
        }
    }

    /**
     * Checks the algorithm, then finds the recipient by the RA certificate, then decrypts with the
     * RA key. A message without encapsulated content fails in getContent with a runtime error,
     * reported as badRequest.
     */
    private byte[] decrypt(CMSSignedData signedData) throws InvalidMessageException, PkiParseMessageException
    {
        CMSEnvelopedData envelope;
        try
        {
            envelope = new CMSEnvelopedData((byte[]) signedData.getSignedContent().getContent());
        }
        catch (CMSException | RuntimeException e)
        {
            throw new InvalidMessageException(PkiFailInfo.badRequest, "The pkcsPkiEnvelope does not decode", e);
        }

        if (!SupportedAlgorithms.isEncryptionAlgorithmSupported(issuer.getSupportedEncryptionAlgorithms(), envelope.getContentEncryptionAlgorithm()))
        {
            throw new InvalidMessageException(PkiFailInfo.badAlg, "Encryption algorithm " + envelope.getEncryptionAlgOID() + " is not supported", null);
        }

        RecipientInformation recipient;
        try
        {
            // A RA certificate that can't be converted is a server fault, not the client's.
            recipient = envelope.getRecipientInfos().get(new JceKeyTransRecipientId(CertUtils.x509(issuer.getRaCert())));
        }
        catch (ServerException e)
        {
            throw new PkiParseMessageException("The RA certificate can't be read", e);
        }
        if (recipient == null)
        {
            // The client encrypted to some other certificate.
            throw new InvalidMessageException(PkiFailInfo.badMessageCheck, "The pkcsPkiEnvelope is not encrypted to the RA certificate", null);
        }
        try
        {
            return recipient.getContent(new JceKeyTransEnvelopedRecipient(issuer.getRaKey()));
        }
        catch (CMSException e)
        {
            // A wrong key or corrupt ciphertext surfaces as CMSException.
            throw new InvalidMessageException(PkiFailInfo.badMessageCheck, "The pkcsPkiEnvelope can't be decrypted", e);
        }
    }

    /**
     * Gives null when there are no signed attributes, when the attribute is absent, or when its
     * value set is empty; otherwise only the first value is returned.
     */
    private static ASN1Encodable attributeValue(AttributeTable attributes, ASN1ObjectIdentifier id)
    {
        Attribute attribute = attributes == null ? null : attributes.get(id);
        return attribute == null || attribute.getAttrValues().size() == 0 ? null : attribute.getAttrValues().getObjectAt(0);
    }

    /**
     * A fault of the client's message that is answered with a FAILURE CertRep.
     */
    private static class InvalidMessageException extends Exception
    {
        /**
         * Copied onto the message by parse; this exception never leaves the class.
         */
        private final PkiFailInfo failInfo;

        InvalidMessageException(PkiFailInfo failInfo, String message, Throwable cause)
        {
            super(message, cause);
            this.failInfo = failInfo;
        }
    }

    /**
     * What the server itself can't do while reading a message.
     */
    public static class PkiParseMessageException extends Exception
    {
        public PkiParseMessageException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * A message that can't be answered with a CertRep.
     */
    public static class UnrespondablePkiMessageException extends Exception
    {
        public UnrespondablePkiMessageException(String message)
        {
            super(message);
        }
    }
}
