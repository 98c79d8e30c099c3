/*
 * Builds the signed CMS reply a SCEP server returns to a client request, through a builder that
 * checks the mix of status, request, certificates, CRL and failure details before creating an
 * instance. generate runs three steps in order. For SUCCESS, the issued certificates or the CRL go
 * into a signed-data with no signer and no content, and that is encrypted for the requester by key
 * transport to the requester's certificate or by a password-derived key. For any other status the
 * envelope is absent content. The outer signed-data is signed with the RA key and carries the RA
 * certificate and chain plus signed attributes: the echoed transaction ID, the reply type and
 * status, optional failure details, a fresh random sender nonce, and the client's nonce echoed
 * back.
 */
package com.misario.pki.certdogscep.message.pkimessage;

import com.misario.pki.certdogscep.exception.ServerException;
import com.misario.pki.certdogscep.model.mapped.ScepConfig;
import com.misario.pki.certdogscep.util.CertUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.NonNull;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;

/**
 * Generates SCEP response data
 */
@Getter
public class ServerPkiMessageGenerator {

    /**
     * The SCEP issuer configuration
     */
    @NonNull
    private final ScepConfig issuer;

    /**
     * the request pki status to be returned to the client
     */
    @NonNull
    private final PkiStatus pkiStatus;

    /**
     * The initiating SCEP message object
     */
    @NonNull
    private final ClientPkiMessage initiator;

    /**
     * Supplies the challenge password used for password based encryption of the response
     */
    private final Supplier<String> challengePassword;

    /**
     * The certificate chain issued (for a successful single certificate certificate enrollment)
     */
    private final Store<X509CertificateHolder> certificates;

    /**
     * Set if the request was for a CRL
     */
    private final X509CRLHolder crl;

    /**
     * If pkiStatus is failed, the fail reason must be set
     */
    private final PkiFailInfo failInfo;

    /**
     * Optional free text sent with a FAILURE status as the FAIL_INFO_TEXT attribute; left out of
     * the reply when null.
     */
    private final String failInfoText;

    private ServerPkiMessageGenerator(@NonNull ScepConfig issuer, @NonNull PkiStatus pkiStatus,
                                      @NonNull ClientPkiMessage initiator, Supplier<String> challengePassword,
                                      Store<X509CertificateHolder> certificates, X509CRLHolder crl,
                                      PkiFailInfo failInfo, String failInfoText) {
        this.issuer = issuer;
        this.pkiStatus = pkiStatus;
        this.initiator = initiator;
        this.challengePassword = challengePassword;
        this.certificates = certificates;
        this.crl = crl;
        this.failInfo = failInfo;
        this.failInfoText = failInfoText;
    }

    /**
     * Generates message response.
     *
     * @return The response data for sending to the client.
     */
    public CMSSignedData generate() {
        // Order matters: the envelope encrypts the encoded inner message and the outer signature
        // covers the envelope; a null messageData for non-success flows through as absent content.
        CMSSignedData messageData = getMessageData();
        CMSTypedData pkcsPkiEnvelope = getPkcsPkiEnvelope(messageData);
        return getPkiMessage(pkcsPkiEnvelope);
    }

    private CMSSignedData getMessageData() {
        /*
         * The CMS message data must only be present and signed if the pkiStatus is SUCCESS.
         * If pkiStatus is not SUCCESS, return NULL
         */
        if (pkiStatus != PkiStatus.SUCCESS) {
            return null;
        }

        // No signer info is added to this generator, so the result only carries certificates or a
        // CRL; the signature that protects the reply comes from the outer message.
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        // Certificates take precedence: if the builder was given both certificates and a CRL, only
        // the certificates are returned.
        if (certificates != null) {
            /*
             * The certificates set indicates that the request was for a credentials certificate
             */
            try {
                gen.addCertificates(certificates);
            } catch (CMSException e) {
                throw new ServerException("Unable to add certificates to message CMS", e);
            }
        } else {
            /*
             * The request was for a CRL
             */
            gen.addCRL(crl);
        }
        try {
            // Absent content with encapsulate true yields a signed-data carrying no content
            // octets; the payload is the certificate or CRL set alone.
            return gen.generate(new CMSAbsentContent(), true);
        } catch (CMSException e) {
            throw new ServerException("Unable to generate message CMS", e);
        }
    }

    private CMSTypedData getPkcsPkiEnvelope(CMSSignedData messageData) {
        /*
         * Non-success responses must not contain any message data
         */
        if (messageData == null) {
            return new CMSAbsentContent();
        }
        CMSEnvelopedDataGenerator envelopeGen = new CMSEnvelopedDataGenerator();

        // The recipient is chosen before anything is encoded; getRecipientInfoGenerator throws
        // ServerException when neither key transport nor a challenge password can be used, so no
        // envelope is produced.
        RecipientInfoGenerator recipientInfoGen = getRecipientInfoGenerator();
        envelopeGen.addRecipientInfoGenerator(recipientInfoGen);

        byte[] messageDataBytes;
        try {
            // The encoded bytes of the whole inner signed-data become the plaintext of the
            // envelope.
            messageDataBytes = messageData.getEncoded();
        } catch (IOException e) {
            throw new ServerException("Unable to encode message CMS", e);
        }

        OutputEncryptor encryptor;
        try {
            // The configured content-encryption algorithm name is mapped to an OID by
            // SupportedAlgorithms; the built encryptor holds a fresh symmetric key, which the
            // recipient info generator then wraps for the client.
            encryptor = new JceCMSContentEncryptorBuilder(SupportedAlgorithms.getEncryptionOidFromName(issuer.getEncryptionAlgorithm())).build();
        } catch (CMSException e) {
            throw new ServerException("Unable to build message CMS encryptor", e);
        }

        CMSEnvelopedData envelopedData;
        try {
            envelopedData = envelopeGen.generate(new CMSProcessableByteArray(messageDataBytes), encryptor);
        } catch (CMSException e) {
            throw new ServerException("Unable to generate pkcsPkiEnvelope", e);
        }
        byte[] pkcsPkiEnvelopeBytes;
        try {
            // The enveloped-data is encoded and rewrapped as plain bytes so the outer signed-data
            // can encapsulate it as its content.
            pkcsPkiEnvelopeBytes = envelopedData.getEncoded();
        } catch (IOException e) {
            throw new ServerException("Unable to encode pkcsPkiEnvelope", e);
        }

        // CMSProcessableByteArray built from bytes alone carries the default data content type, so
        // the outer signed-data labels its content as data.
        return new CMSProcessableByteArray(pkcsPkiEnvelopeBytes);
    }

    /**
     * Picks how the content-encryption key reaches the client: key transport to the public key of
     * the request's sender certificate when allowed, otherwise a key-encryption key derived from
     * the challenge password.
     */
    private RecipientInfoGenerator getRecipientInfoGenerator() {
        /*
         * Add (or create) the asymmetric keys for encryption
         */
        // A certificate without a key usage extension is not restricted in its usages
        KeyUsage senderKeyUsage = issuer.isRespectKeyUsage() ? KeyUsage.fromExtensions(initiator.getSender().getExtensions()) : null;
        // Key transport is tried when respectKeyUsage is off, when the certificate has no key
        // usage extension, or when it includes keyEncipherment; a sender certificate limited to
        // digitalSignature under respectKeyUsage therefore falls through to the password path.
        if (!issuer.isRespectKeyUsage() || senderKeyUsage == null || senderKeyUsage.hasUsages(KeyUsage.keyEncipherment)) {
            try {
                // If this throws CertificateEncodingException the exception is dropped and control
                // continues to the password path below.
                return new JceKeyTransRecipientInfoGenerator(CertUtils.x509(initiator.getSender()));
            } catch (CertificateEncodingException ignored) {
                // certificate could not be encoded, fall back to password based encryption
            }
        }


        /*
         * Add (or create) the symmetric keys for encrypting the asymmetric key
         * This block is only executed if the sender certificate may not be used for key encipherment
         * or could not be encoded.
         */
        if (challengePassword == null) {
            // Reached when key transport was not used and the builder got no password supplier;
            // the whole generate call then fails.
            throw new ServerException("No challenge password available for password based encryption.");
        }

        // The supplier is only called here, so a password is fetched only when this path runs;
        // getKekEncryptionAlgorithm picks the key-wrap cipher, separate from the content cipher
        // chosen by getEncryptionAlgorithm.
        return new JcePasswordRecipientInfoGenerator(
                    SupportedAlgorithms.getEncryptionOidFromName(issuer.getKekEncryptionAlgorithm()),
                    challengePassword.get().toCharArray()
            );
    }

    /**
     * Builds the outer signed-data with a single signer using the RA key and certificate, the SCEP
     * values as signed attributes, and the RA certificates attached.
     */
    private CMSSignedData getPkiMessage(CMSTypedData pkcsPkiEnvelope) {

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        ContentSigner signer;
        try {
            // The signature algorithm name comes from configuration; a name the provider cannot
            // build surfaces as OperatorCreationException.
            signer = new JcaContentSignerBuilder(issuer.getSignatureAlgorithm()).build(issuer.getRaKey());
        } catch (OperatorCreationException e) {
            throw new ServerException("Unable to create content signer for response." +
                    "This may indicate a bad signature algorithm has been provided in the configuration.", e);
        }

        // Built once per message, which draws a new sender nonce each time generate runs.
        AttributeTable attributes = getAttributes();

        try {
            // DefaultSignedAttributeTableGenerator adds its standard attributes, such as content
            // type and message digest, on top of the supplied table, so only the SCEP-specific
            // ones are built here.
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(attributes))
                    .build(
                            signer, issuer.getRaCert()));
        } catch(OperatorCreationException e) {
            throw new ServerException("Unable to build digest calculator provider", e);
        }

        // Add SCEP issuing CA certificates to message (usually just RA or Issuing CA Certificate)
        try {
            List<X509CertificateHolder> raChain = new ArrayList<>();
            // The signer certificate goes first, then the configured chain, so the client receives
            // the certificate that verifies this signature along with its path.
            raChain.add(issuer.getRaCert());
            raChain.addAll(issuer.getRaChain());
            gen.addCertificates(new CollectionStore<>(raChain));
        } catch (CMSException e) {
            throw new ServerException("Unable to add CA certificates to response", e);
        }

        try {
            // With encapsulate true, the envelope bytes, or absent content for non-success, are
            // embedded inside the signed-data rather than detached.
            return gen.generate(pkcsPkiEnvelope, true);
        } catch (CMSException e) {
            throw new ServerException("Unable to generate pkiMessage", e);
        }
    }

    /**
     * Collects the SCEP signed attributes keyed by OID, because AttributeTable is constructed from
     * a Hashtable; each put replaces any earlier attribute with the same OID.
     */
    private AttributeTable getAttributes() {
        Hashtable<ASN1ObjectIdentifier, Attribute> attributeMap = new Hashtable<>();

        // The transaction ID is echoed from the request so the client can match this reply to it.
        addPrintableStringAttribute(attributeMap, ScepObjectId.TRANSACTION_ID, initiator.getTransactionId());
        // Integer values travel as decimal text, e.g. a status value of 2 becomes the
        // PrintableString "2".
        addIntAsPrintableStringAttribute(attributeMap, ScepObjectId.MESSAGE_TYPE, MessageType.CertRep.getValue());
        addIntAsPrintableStringAttribute(attributeMap, ScepObjectId.PKI_STATUS, pkiStatus.getValue());

        // Failure details are added only for FAILURE, and build() guarantees failInfo is non-null
        // then; other non-success statuses carry neither attribute.
        if(pkiStatus == PkiStatus.FAILURE) {
            addIntAsPrintableStringAttribute(attributeMap, ScepObjectId.FAIL_INFO, failInfo.getValue());
            if (failInfoText != null) {
                addPrintableStringAttribute(attributeMap, ScepObjectId.FAIL_INFO_TEXT, failInfoText);
            }
        }

        // Sixteen bytes from a new SecureRandom form this reply's own nonce.
        byte[] senderNonce = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(senderNonce);
        addOctetStringAttribute(attributeMap, ScepObjectId.SENDER_NONCE, senderNonce);
        // Echoing the request's sender nonce as the recipient nonce ties this reply to that
        // request.
        addOctetStringAttribute(attributeMap, ScepObjectId.RECIPIENT_NONCE, initiator.getSenderNonce());

        return new AttributeTable(attributeMap);
    }

    /**
     * Each helper wraps its value in a one-element DER set, since a CMS attribute holds a set of
     * values.
     */
    private static void addPrintableStringAttribute(Hashtable<ASN1ObjectIdentifier,Attribute> attributeMap,
                                                    ASN1ObjectIdentifier attributeId,
                                                    String attributeValue) {

        attributeMap.put(
                attributeId,
                new Attribute(
                        attributeId,
                        new DERSet(new DERPrintableString(attributeValue))
                )
        );
    }

    /**
     * Converts the int to its decimal string before wrapping it as a PrintableString.
     */
    private static void addIntAsPrintableStringAttribute(Hashtable<ASN1ObjectIdentifier,Attribute> attributeMap,
                                                         ASN1ObjectIdentifier attributeId,
                                                         int attributeValue) {

        attributeMap.put(
                attributeId,
                new Attribute(
                        attributeId,
                        new DERSet(new DERPrintableString(Integer.toString(attributeValue)))
                )
        );
    }

    /**
     * Stores raw bytes as an OCTET STRING, as used for both nonces.
     */
    private static void addOctetStringAttribute(Hashtable<ASN1ObjectIdentifier, Attribute> attributeMap,
                                                ASN1ObjectIdentifier attributeId,
                                                byte[] attributeValue) {

        attributeMap.put(
                attributeId,
                new Attribute(
                        attributeId,
                        new DERSet(new DEROctetString(attributeValue))
                )
        );
    }

    /**
     * The only way to obtain an instance, since the constructor is private.
     */
    public static PkiServerMessageGeneratorBuilder builder() {
        return new PkiServerMessageGeneratorBuilder();
    }

    /**
     * Collects values without checking combinations; every cross-field rule runs in build().
     * initiator() can overwrite pkiStatus, failInfo and failInfoText, so setters called after it
     * win and setters called before it may be replaced.
     */
    public static class PkiServerMessageGeneratorBuilder {
        private ScepConfig issuer;
        private PkiStatus pkiStatus;
        private ClientPkiMessage initiator;
        private Supplier<String> challengePassword;
        private Store<X509CertificateHolder> certificates;
        private X509CRLHolder crl;
        private PkiFailInfo failInfo;
        private String failInfoText;

        public PkiServerMessageGeneratorBuilder issuer(@NonNull ScepConfig issuer) {
            this.issuer = issuer;
            return this;
        }

        public PkiServerMessageGeneratorBuilder pkiStatus(@NonNull PkiStatus pkiStatus) {
            this.pkiStatus = pkiStatus;
            return this;
        }

        /*
         * Erroneous requests by default return a failure response
         */
        public PkiServerMessageGeneratorBuilder initiator(@NonNull ClientPkiMessage initiator) {
            this.initiator = initiator;
            // For an invalid request, status is forced to FAILURE and failure details are copied
            // from the request, replacing any set earlier; calling pkiStatus(SUCCESS) afterwards
            // makes build() throw.
            if(this.initiator.isInvalid()) {
                /*
                 * all erroneous messages get an automatic pkiStatus set to FAILURE and failInfo to the appropriate value
                 */
                this.pkiStatus = PkiStatus.FAILURE;
                this.failInfo = initiator.getFailInfo();
                this.failInfoText = initiator.getFailInfoText();
            }
            return this;
        }

        /**
         * Needed only when the reply may fall back to password-based encryption of the content
         * key.
         */
        public PkiServerMessageGeneratorBuilder challengePassword(@NonNull Supplier<String> challengePassword) {
            this.challengePassword = challengePassword;
            return this;
        }

        public PkiServerMessageGeneratorBuilder certificates(@NonNull Store<X509CertificateHolder> certificates) {
            this.certificates = certificates;
            return this;
        }

        /**
         * Convenience overload for one certificate; it replaces any store set before rather than
         * adding to it.
         */
        public PkiServerMessageGeneratorBuilder certificates(@NonNull X509CertificateHolder certificate) {
            this.certificates = new CollectionStore<>(Collections.singleton(certificate));
            return this;
        }

        public PkiServerMessageGeneratorBuilder crl(@NonNull X509CRLHolder crl) {
            this.crl = crl;
            return this;
        }

        public PkiServerMessageGeneratorBuilder failInfo(@NonNull PkiFailInfo failInfo) {
            this.failInfo = failInfo;
            return this;
        }

        public PkiServerMessageGeneratorBuilder failInfoText(@NonNull String failInfoText) {
            this.failInfoText = failInfoText;
            return this;
        }

        /**
         * Lets a caller apply conditional settings without breaking the call chain; the customizer
         * runs immediately on this builder.
         */
        public PkiServerMessageGeneratorBuilder apply(@NonNull Consumer<PkiServerMessageGeneratorBuilder> customizer) {
            customizer.accept(this);
            return this;
        }

        public ServerPkiMessageGenerator build() {
            if(this.issuer == null) {
                throw new IllegalStateException("issuer must be set");
            }

            if(this.initiator == null) {
                throw new IllegalStateException("initiator must be set");
            }

            // A missing status is allowed only for an invalid request, which defaults to FAILURE;
            // this default is written back into the builder itself.
            if(this.pkiStatus == null) {
                if(!this.initiator.isInvalid()) {
                    throw new IllegalStateException("pkiStatus must be set for non-erroneous request");
                }
                this.pkiStatus = PkiStatus.FAILURE;
            }

            if(this.pkiStatus == PkiStatus.SUCCESS && this.initiator.isInvalid()) {
                throw new IllegalStateException("successful response cannot be made with erroneous request");
            }

            // getMatches(null) returns every certificate in the store, so an empty store counts as
            // missing: SUCCESS with an empty store and no CRL is rejected.
            if(this.pkiStatus == PkiStatus.SUCCESS && this.crl == null && (this.certificates == null || this.certificates.getMatches(null).isEmpty())) {
                throw new IllegalStateException("Either certificates or crl must be set for a successful response");
            }

            // Required because getAttributes reads failInfo's value unconditionally for a FAILURE
            // status.
            if(this.pkiStatus == PkiStatus.FAILURE && this.failInfo == null) {
                throw new IllegalStateException("failInfo must be set for a failure response");
            }

            // Builder fields are passed as they stand; no copy of the certificate store is made
            // here.
            return new ServerPkiMessageGenerator(issuer, pkiStatus, initiator, challengePassword, certificates, crl, failInfo, failInfoText);
        }
    }

}
